/*
 * Provides a shared Activity base that listens for screen-off broadcasts from onResume until
 * onStop and passes each one to the actionScreenOff hook, which subclasses can override. It also
 * wraps the CGI API login, which retries once on the request-failed status, and a logout that runs
 * on a background thread with one retry. Further helpers hold or release a Wi-Fi lock and the
 * keep-screen-on window flag. The isRegisteredReceiver flag links registering and unregistering,
 * so onStop only removes a receiver that onResume actually registered.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.WindowManager;

import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * BaseActivity
 * 
 *
 */
public abstract class BaseActivity extends Activity {
    /** ログ用タグ. */
    private static final String TAG = BaseActivity.class.getName();
    
    /** 画面のオフを取得するフィルタ. **/
    private IntentFilter screenOffFilter;
    
    /** 画面のオフを取得するレシーバー. **/
    private BroadcastReceiver screenOffReceiver;
    
    /** レシーバーの登録状態. **/
    private boolean isRegisteredReceiver;
    
    /** WIFI 接続を有効にするインスタンス. **/ 
    private WifiManager.WifiLock mWifiLock;
    
    /** WIFI 接続を有効にするインスタンス. **/
    private WifiManager mWifiManager;
    
    /**
     * Create
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts unregistered, so an onStop reached without a preceding onResume skips
        // unregisterReceiver, which throws for a receiver that was never registered.
        this.isRegisteredReceiver = false;
    }
    
    /**
     * Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onStop means screen-off events reach actionScreenOff
        // from resume until stop, which includes the paused state.
        this.registerScreenOffReceiver();
    }
    
    /**
     * Stop
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterScreenOffReceiver();
    }
    
    /**
     * CGI レスポンス Success.
     * @param errorCode CGIのエラーコード
     * @return ステータスがSuccessか Success=true、Success以外=false.
     */
    protected boolean isSuccessCode(int errorCode) {
        // This is a plain equality test against the success constant. Any other code, including
        // the -1 that onExecuteLogin returns for null arguments, counts as not successful.
        if (errorCode == CocoroboCGIApi.CODE_SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * CGI レスポンス Login Error.
     * @param errorCode CGIのエラーコード
     * @return ステータスがLogin Errorか Login Error=true、それ以外=false.
     */
    protected boolean isLoginErrorCode(int errorCode) {
        if (errorCode == CocoroboCGIApi.CODE_NOT_LOGIN) {
            return true;
        }
        return false;
    }

    /**
     * CGI レスポンス請求送信失敗.
     * 
     * @param errorCode CGIのエラーコード
     * @return ステータスが請求送信失敗か 失敗=true、それ以外=false.
     */
    protected boolean isResFailedCode(int errorCode) {
        if (errorCode == CocoroboCGIApi.CODE_RES_FAILED) {
            return true;
        }
        return false;
    }

    /**
     * 認証を行う.
     * @param coco COCOROBOInfo
     * @param cgiapi 認証APIコンテキスト
     * @return Success=0、それ以外=失敗.
     */
    protected int onExecuteLogin(COCOROBOInfo coco, CocoroboCGIApi cgiapi) {
        // The -1 is returned unchanged when coco or cgiapi is null, so callers get a non-success
        // code without any request being made.
        int resCode = -1;
        
        if (coco != null && cgiapi != null) {
            String url = COCOROBOInfo.getCgiLocalUrl(coco.HostIP);
            String pMac = coco.PhoneMACAddress;
            String cMac = coco.uID_CocoroboMACAddress;
            String password = coco.Password;

            // 初回接続.
            resCode = cgiapi.RequestLogin(url, pMac, cMac, password);
            // Status99の場合は再接続を試行する.
            if (isResFailedCode(resCode)) {
                // 2回目を試行.
                resCode = cgiapi.RequestLogin(url, pMac, cMac, password);
            }
        }
        // Holds the second attempt's code if the first one failed to send, and otherwise the first
        // attempt's code. No further retry is made, and other error codes such as a password error
        // are never retried.
        return resCode;
    }

    /**
     * ログアウト.
     * @param coco COCOROBOInfo
     * @param cgiapi CocoroboCGIApi
     */
    protected void onExecuteLogout(final COCOROBOInfo coco, final CocoroboCGIApi cgiapi) {
        // Returns at once. The two 500 ms pauses and the requests run on a new thread, so the
        // caller is not blocked by them.
        if (coco != null && cgiapi != null) {
            Thread logout_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = COCOROBOInfo.getCgiLocalUrl(coco.HostIP);
                    String pMac = coco.PhoneMACAddress;
                    String cMac = coco.uID_CocoroboMACAddress;
                    boolean isLogoutSuccess = false;
                    try {
                        // If this sleep is interrupted, the first request is skipped and
                        // isLogoutSuccess stays false, so the retry path below still runs.
                        Thread.sleep(500L);
                        // ログアウトを試行.
                        isLogoutSuccess = cgiapi.requestLogout(url, pMac, cMac);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Logout thread:" + e.toString());
                    }
                    // Allows at most one retry after another 500 ms pause, and the retry's result
                    // is not checked.
                    if (!isLogoutSuccess) {
                        try {
                            Log.i(TAG, "Retry logout.");
                            Thread.sleep(500L);
                            // 失敗したら再度ログアウトを試行.
                            cgiapi.requestLogout(url, pMac, cMac);
                        } catch (InterruptedException e) {
                            Log.i(TAG, "Logout thread:" + e.toString());
                        }
                    }
                }
            });
            logout_thread.start();
        }
    }
    
    
    /**
     * WIFI wakelockを取得または開放する.
     * @param isKeepOn Trueの場合は、WIFI接続の取得を行う.
     */
    protected final void onWifiLock(boolean isKeepOn) {
        // The manager and lock are created lazily on the first call and then reused, so every
        // later call acts on the same lock.
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiLock = mWifiManager.createWifiLock("cocoroboWifiTag");
            Log.d(TAG, "Wifilock manager created.");
        }
        if (isKeepOn) {
            // A WifiLock is reference counted by default. The isHeld checks therefore keep at most
            // one acquire outstanding, and a release with no lock held does nothing.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
                Log.d(TAG, "Wifilock acquired");
            }
        } else {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
                Log.d(TAG, "Wifilock release");
            }
        }
    }

    /**
     * UIWakeLockを保持する.
     * @param isKeepOn Trueの場合は、wakelockの取得を行う.
     */
    protected final void onWakeLock(boolean isKeepOn) {
        // Uses the window's keep-screen-on flag rather than a system wake lock, so it only has
        // effect while this activity's window is shown.
        if (isKeepOn) {
            // WakeLock取得.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(TAG, "Wakelock acquired");
        } else {
            // WakeLock解放.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d(TAG, "Wakelock release");
        }
    }
    
    /**
     * モニターオフ監視のレシーバーを登録する.
     */
    private final void registerScreenOffReceiver() {
        // The filter and receiver are built once and reused, so each resume registers the same
        // receiver object that unregisterScreenOffReceiver later removes.
        if (this.screenOffFilter == null) {
            this.screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        }
        if (this.screenOffReceiver == null) {
            this.screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.v(TAG, MenuActivity.class.getSimpleName() + ": ACTION_SCREEN_OFF");
                        // 画面をOFFにする時にこのアプリが表示されている場合、処理を委譲.
                        actionScreenOff();
                    }
                }
            };
        }
        registerReceiver(this.screenOffReceiver, this.screenOffFilter);
        // Set only after registering, so unregisterScreenOffReceiver knows there is a receiver to
        // remove.
        this.isRegisteredReceiver = true;
    }

    /**
     * モニターオフ監視のレシーバーを解除する.
     */
    private final void unregisterScreenOffReceiver() {
        // Skips the call when nothing is registered, and resets the flag so a second stop in a row
        // does nothing.
        if (this.isRegisteredReceiver) {
            unregisterReceiver(screenOffReceiver);
            this.isRegisteredReceiver = false;
        }
    }
    
    /**
     * 画面が消灯時に、レシーバー傍受.
     * 子クラスで必要に応じ処理を行う.
     */
    protected void actionScreenOff() {
        // 画面消灯時の処理が必要な場合に処理実装.
    }
}
