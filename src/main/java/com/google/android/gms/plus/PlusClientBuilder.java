/*
 * Builds the Plus API client. Null options are replaced by a default Plus.PlusOptions. Then the
 * account name, the scopes, the options' collection c and the package name are packed into a zzn,
 * which is passed together with both callbacks into a zzh.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.util.ScopeUtil;
import com.google.android.gms.plus.internal.PlusCommonExtras;
import com.google.android.gms.plus.internal.zzh;
import com.google.android.gms.plus.internal.zzn;

final class PlusClientBuilder extends Api.AbstractClientBuilder {
  @Override
  public final int a() {
    return 2;
  }

  @Override
  public final Api.Client a(final Context context, final Looper looper, final ClientSettings clientSettings, Object options, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
    // Replacing null guarantees that the cast and the read of c below have an object to work on.
    if (options == null) {
      options = new Plus.PlusOptions();
    }
    // The package name fills two slots of zzn, the second String array is empty, and one slot is
    // null.
    return new zzh(context, looper, clientSettings, new zzn(clientSettings.b().name, ScopeUtil.a(clientSettings.c()), ((Plus.PlusOptions)options).c.toArray(new String[0]), new String[0], context.getPackageName(), context.getPackageName(), null, new PlusCommonExtras()), connectionCallbacks, onConnectionFailedListener);
  }
}
