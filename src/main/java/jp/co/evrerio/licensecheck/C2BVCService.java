/*
 * Background service that runs a silent license check on each start and stops itself once the
 * check reports. Each start also schedules the next run through C2Utils. It returns
 * START_NOT_STICKY, so the system does not restart it if it is killed. onDestroy unbinds any check
 * still pending.
 */
package jp.co.evrerio.licensecheck;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * バージョンチェック用サービス
 *
 */
public class C2BVCService extends Service {

    //ライセンスチェック結果受け取り用コールバックを持ってるクラス
    private C2LicenseCheck mLicenseCheck;

    @Override
    public void onDestroy() {
        if (null != mLicenseCheck) {
            mLicenseCheck.unbind();
            mLicenseCheck = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //ライセンスチェック開始
        Handler handler = new Handler();
        // A Service is a Context but not an Activity, so this selects the Context constructor,
        // which sets the mContext that bvcCheck needs.
        mLicenseCheck = new C2LicenseCheck(this, handler, new C2LicenseCheck.LicenseCheckCallBack() {
            @Override
            public void checkEnd(boolean result, Dialog dialog) {
                //ライセンスチェック終了
                stopSelf();
            }
        });
        mLicenseCheck.bvcCheck();

        // The next alarm is scheduled right after the check starts, whatever its outcome turns out
        // to be.
        C2Utils.setAlarmBackgroundCheck(getApplicationContext());

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start requests.
        return null;
    }

}
