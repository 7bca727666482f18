/*
 * Runs a license check through ALMLClient in two modes and reports the outcome to a
 * LicenseCheckCallBack. initCheck, used with the Activity constructor, binds and requests
 * authorization. On failure it builds an AlertDialog that finishes the activity and hands it to
 * the callback to show. bvcCheck, used with the Context constructor, follows the same steps
 * silently and never supplies a dialog. Authorization results arrive on an ALMLClient callback and
 * are reposted to the given Handler before being judged. The client is unbound once a result or a
 * bind failure is handled.
 */
package jp.co.evrerio.licensecheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.kddi.market.alml.lib.ALMLClient;

import java.util.Map;

public class C2LicenseCheck {
    /**
     * Only one of mActivity and mContext is set, depending on the constructor. initCheck and
     * mAlmlCallback read mActivity, while bvcCheck and mBVCCallback read mContext.
     */
    private Activity mActivity;
    private Context mContext;
    private Handler mHandler;
    private LicenseCheckCallBack mCallBack;

    //au one Marketからのダウンロードアドレス
    private static final String au_mkt_app_url = "http://market.kddi.com/update_info/";

    /**
     * SEED and CACHE_TIME are passed unchanged to every authorizeLicense call in both modes.
     */
    private static final String SEED = "YOUR_SEED";
    private static final long CACHE_TIME = 2592000L;

    /**
     * Replaced by each bvcCheck or initCheck call. unbind and both result callbacks act on the
     * latest instance.
     */
    private ALMLClient mAlmlClient;

    /**
     * ライセンスチェック結果受け取り用コールバック
     *
     */
    public interface LicenseCheckCallBack {
        /**
         * ライセンスチェック終了
         *
         * @param result ライセンスチェック結果
         * @param dialog result = false時、表示すべきダイアログ
         */
        void checkEnd(boolean result, Dialog dialog);
    }



    /**
     * Activity constructor, for initCheck; it leaves mContext null.
     */
    public C2LicenseCheck(Activity activity, Handler handler, LicenseCheckCallBack callBack) {
        mActivity = activity;
        mHandler = handler;
        mCallBack = callBack;
    }
    /**
     * Context constructor, for bvcCheck; it leaves mActivity null, so the dialog-building paths do
     * not fit this instance.
     */
    public C2LicenseCheck(Context context, Handler handler, LicenseCheckCallBack callBack) {
        mContext = context;
        mHandler = handler;
        mCallBack = callBack;

    }

    /**
     * Silent mode: a bind result of 0 starts authorization with mBVCCallback. Any other result
     * unbinds at once and reports false with no dialog, directly on the calling thread.
     */
    void bvcCheck() {
        mAlmlClient = new ALMLClient();

        int bindResult = mAlmlClient.bind(mContext);
        if (bindResult == 0) {
            // 認証の要求を行う。
            mAlmlClient.authorizeLicense(mContext.getPackageName(), mBVCCallback, CACHE_TIME, SEED);
        } else {
            mAlmlClient.unbind();
            if (null != mCallBack) mCallBack.checkEnd(false, null);
        }
    }

    /**
     * ライセンスチェック実行、
     * 結果によって、au Marketインストール図る
     */
    public void initCheck() {
        // Each call creates a fresh client, replacing the one from any earlier check.
        mAlmlClient = new ALMLClient();

        int bindResult = mAlmlClient.bind(mActivity);
        AlertDialog dialog;

        // A bind result of 0 starts authorization, and the answer arrives later through
        // mAlmlCallback. -1 gets a dialog with a download button. Any other nonzero value gets a
        // dialog with only a close button.
        if (bindResult == 0) {
            // 認証の要求を行う。
            mAlmlClient.authorizeLicense(mActivity.getPackageName(), mAlmlCallback, CACHE_TIME, SEED);
        } else {
            if (-1 == bindResult) {
                //au Marketアプリがインストールされていない。
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("ライセンス認証");
                builder.setMessage("au Marketアプリがインストールされていません。");
                builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });
                builder.setNegativeButton("ダウンロード", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download button opens the market page through an ACTION_VIEW intent
                        // and then finishes this activity.
                        Uri uri = Uri.parse(au_mkt_app_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });
                // Cancelling the dialog also finishes the activity, so every way out of it ends
                // the activity.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mActivity.finish();
                    }
                });
                // The dialog is only created here; showing it is left to the callback.
                dialog = builder.create();
            } else {
                //初期処理に失敗
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("ライセンス認証");
                builder.setMessage("au Marketアプリとの接続が正常に処理できませんでした。");
                builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mActivity.finish();
                    }
                });
                dialog = builder.create();
            }
            // Bind failures unbind and report synchronously, unlike the authorization path, which
            // reports through mHandler.
            mAlmlClient.unbind();
            if (null != mCallBack) mCallBack.checkEnd(false, dialog);
        }
    }

    /**
     * onDestroy()へ書いて下さい
     */
    public void unbind() {
        // mCallBack is cleared first, so a result still in flight finishes its own work but no
        // longer calls back.
        mCallBack = null;
        mAlmlClient.unbind();
    }

    /**
     * Callback
     */
    private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
        @Override
        public void onAuthorizeLicenseResult(int resultCode, String nonce, String signature, Map<String, Object> resultInfo) {
            // The result is reposted to mHandler, so dialog building and the callback run on that
            // Handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean checkOK = false;
                    AlertDialog dialog = null;
                    // resultCode 0 with apassStatus 1 is the only pass. Code 0 with any other
                    // status clears the cache and shows both values, for example "ERROR_CODE:0&2"
                    // for status 2.
                    if (resultCode == 0) {
                        // The unboxing expects resultInfo to hold an Integer under "apassStatus"
                        // whenever resultCode is 0.
                        int apassStatus = (Integer) resultInfo.get("apassStatus");
                        if (1 == apassStatus) {
                            checkOK = true;
                        } else {
                            // 認証に失敗。
                            // キャッシュをクリアする。
                            mAlmlClient.clearCache(mActivity.getBaseContext());
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle("ライセンス認証");
                            builder.setMessage("ライセンス認証に失敗しました。\nERROR_CODE:" + resultCode + "&" + apassStatus);
                            builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mActivity.finish();
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mActivity.finish();
                                }
                            });
                            dialog = builder.create();
                        }
                    } else if (-4 == resultCode) {
                        //アプリ強制終了
                        mActivity.finish();
                    } else if (-1 == resultCode) {
                        //エラーアラート表示（インターネットに接続できない為）
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        // resultCode -1 gets a network-failure message. -4, handled just above,
                        // finishes the activity without building a dialog, so the callback
                        // receives false and null.
                        builder.setTitle("ライセンス認証");
                        builder.setMessage("通信に失敗しました。通信環境を確認し、再度実行してください。\nERROR_CODE:" + resultCode);
                        builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        });
                        dialog = builder.create();
                    } else if (-2 == resultCode || -3 == resultCode) {
                        //エラーアラート表示（サーバからエラとか）
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        // -2 and -3 share one server-failure message. Every other nonzero code
                        // falls through to the generic message below, with the code appended.
                        builder.setTitle("ライセンス認証");
                        builder.setMessage("au one Marketサーバとの通信に失敗しました。時間をおいて再度実行してください。\nERROR_CODE:" + resultCode);
                        builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        });
                        dialog = builder.create();
                    } else {
                        //その他エラー
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("ライセンス認証");
                        builder.setMessage("ライセンス認証に失敗しました。\nERROR_CODE:" + resultCode);
                        builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mActivity.finish();
                            }
                        });
                        dialog = builder.create();
                    }
                    // Every branch ends here: the client is unbound, and checkOK is true only in
                    // the pass case. The dialog is null both for a pass and for -4.
                    mAlmlClient.unbind();
                    if (null != mCallBack) mCallBack.checkEnd(checkOK, dialog);
                }
            });
        }
    };

    /**
     * BVC Callback
     */
    private ALMLClient.IALMLClientCallback mBVCCallback = new ALMLClient.IALMLClientCallback() {
        @Override
        public void onAuthorizeLicenseResult(int resultCode, String nonce, String signature, Map<String, Object> resultInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // checkOK starts as true and is cleared for any nonzero resultCode or for a
                    // status other than 1, which matches the pass rule of mAlmlCallback without
                    // building dialogs.
                    boolean checkOK = true;
                    if (resultCode == 0) {
                        int apassStatus = (Integer) resultInfo.get("apassStatus");
                        // On a failed status the cache is cleared through mContext, the only
                        // context a Context-constructed instance has.
                        if (1 != apassStatus) {
                            // 認証に失敗。
                            // キャッシュをクリアする。
                            mAlmlClient.clearCache(mContext);
                            checkOK = false;
                        }
                    } else {
                        checkOK = false;
                    }
                    mAlmlClient.unbind();
                    // Always passes a null dialog, since this mode shows no UI.
                    if (null != mCallBack) mCallBack.checkEnd(checkOK, null);
                }
            });
        }
    };
}
