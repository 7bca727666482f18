/*
 * Entry activity that gates the app on a license check each time it resumes. It shows a
 * non-cancelable progress dialog, schedules the background recheck and starts
 * C2LicenseCheck.initCheck. On success it sets up GreeAdsReward and launches main before
 * finishing. On failure it shows the dialog supplied by the check, or finishes if there is none.
 * The check object is unbound after either result.
 */
package jp.co.evrerio.licensecheck;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import net.gree.reward.sdk.GreeAdsReward;

import game.mythdefdf.main;

/**
 * ライセンスチェック用Activity
 * ライセンスチェックアプリの最初に出てくる（プロジェクトにより変更必要）
 *
 */
public class LicenseCheckActivity extends AppCompatActivity {

    // Grob Ads ADNWアプリ開発者 管理画面からの情報取得
    private final String SITE_ID = "YOUR_SITE_ID";
    private final String SITE_KEY = "YOUR_SITE_KEY";
    private final String CAMPAIGN_ID = "YOUR_CAMPAIGN_ID";
    // インストールアドバタイズメント識別子 ，（固定）
    private final String ADVERTISEMENT = "install";
    // 実装するアプリのスキーム
    private final String URL_SCHEME = "mythdefdf.au.reward://";

    //ライセンスチェック結果受け取り用コールバックを持ってるクラス
    private C2LicenseCheck mLicenseCheck;
    //通信用ProgressDialog
    private ProgressDialog mProgressDialog;

    @Override
    protected void onResume() {
        super.onResume();

        //ライセンスチェック開始
        final Handler handler = new Handler(Looper.getMainLooper());

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("通信中です");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        C2Utils.setAlarmBackgroundCheck(this);

        mLicenseCheck = new C2LicenseCheck(this, handler, new C2LicenseCheck.LicenseCheckCallBack() {
            @Override
            public void checkEnd(final boolean check, final Dialog dialog) {
                //ライセンスチェック終了
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (check) {
                            mProgressDialog.dismiss();

                            // The ad SDK calls happen only after a passing check, just before main
                            // starts.
                            GreeAdsReward.a(SITE_ID, SITE_KEY, false);

                            GreeAdsReward.a(LicenseCheckActivity.this, CAMPAIGN_ID, ADVERTISEMENT, URL_SCHEME, null);

                            Intent intent = new Intent(LicenseCheckActivity.this, main.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // A supplied dialog is shown before the progress dialog goes away. A
                            // null dialog, as with resultCode -4, ends the activity instead.
                            if (null != dialog) {
                                dialog.show();
                            } else {
                                finish();
                            }
                            mProgressDialog.dismiss();
                        }
                        // The null check and reset keep a repeated result from unbinding the same
                        // instance twice.
                        if (null != mLicenseCheck) {
                            mLicenseCheck.unbind();
                            mLicenseCheck = null;
                        }
                    }
                });
            }
        });
        mLicenseCheck.initCheck();
    }
}
