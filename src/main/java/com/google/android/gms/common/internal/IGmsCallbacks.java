/*
 * Defines a Binder interface with three callbacks, plus both ends of its transport. Stub decodes
 * incoming transactions and calls the matching method on the local implementation. Proxy encodes a
 * call into a Parcel and sends it to a remote binder. Transaction codes tie the two together: 1
 * carries an int, a binder and a Bundle; 2 carries an int and a Bundle; 3 carries an int, a binder
 * and a ConnectionInfo. Stub.a returns the local object when queryLocalInterface finds one, and
 * otherwise a Proxy.
 */
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.internal.stable.zza;
import com.google.android.gms.internal.stable.zzb;
import com.google.android.gms.internal.stable.zzc;

public interface IGmsCallbacks extends IInterface {
  public void h(int status, Bundle params) throws RemoteException;

  public void a(int serviceBrokerType, IBinder service, Bundle params) throws RemoteException;

  public void a(int status, IBinder service, ConnectionInfo params) throws RemoteException;

  public static abstract class Stub extends zzb implements IGmsCallbacks {
    public Stub() {
      // The same descriptor string is repeated in Stub.a and in Proxy, and all copies must stay
      // identical for lookup and transactions to line up.
      super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    public static IGmsCallbacks a(final IBinder binder) {
      // A null binder yields null rather than a proxy.
      if (binder == null) {
        return null;
      }
      final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGmsCallbacks");
      if (queryLocalInterface instanceof IGmsCallbacks) {
        return (IGmsCallbacks)queryLocalInterface;
      }
      return new Proxy(binder);
    }

    @Override
    protected boolean dispatchTransaction(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
      switch (code) {
        default: {
          // Unknown codes return false, which reports the transaction as not handled.
          return false;
        }
        case 1: {
          // Reads the arguments in the same order Proxy.call writes them: the int, then the
          // binder, then the parcelable.
          this.a(data.readInt(), data.readStrongBinder(), zzc.zza(data, Bundle.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 2: {
          // Code 2 carries no binder, matching Proxy.h, which passes withBinder as false.
          this.h(data.readInt(), zzc.zza(data, Bundle.CREATOR));
          reply.writeNoException();
          return true;
        }
        case 3: {
          this.a(data.readInt(), data.readStrongBinder(), zzc.zza(data, ConnectionInfo.CREATOR));
          reply.writeNoException();
          return true;
        }
      }
    }

    public static class Proxy extends zza implements IGmsCallbacks {
      private final IBinder remote;

      Proxy(final IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.IGmsCallbacks");
        this.remote = binder;
      }

      public void a(final int serviceBrokerType, final IBinder service, final Bundle params) throws RemoteException {
        this.call(1, serviceBrokerType, service, true, params);
      }

      public void h(final int status, final Bundle params) throws RemoteException {
        this.call(2, status, null, false, params);
      }

      public void a(final int status, final IBinder service, final ConnectionInfo params) throws RemoteException {
        this.call(3, status, service, true, params);
      }

      /** Writes the arguments in the order dispatchTransaction reads them (a parcelable as 0, or 1 and its fields). */
      private void call(final int code, final int value, final IBinder service, final boolean withBinder, final Parcelable params) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
          // The interface token is written ahead of all arguments.
          data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
          data.writeInt(value);
          if (withBinder) {
            data.writeStrongBinder(service);
          }
          if (params == null) {
            data.writeInt(0);
          } else {
            data.writeInt(1);
            params.writeToParcel(data, 0);
          }
          // The call is synchronous with flags 0. readException rethrows any exception the remote
          // side wrote into the reply.
          this.remote.transact(code, data, reply, 0);
          reply.readException();
        } finally {
          // Both parcels are recycled in finally, so they are released even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
