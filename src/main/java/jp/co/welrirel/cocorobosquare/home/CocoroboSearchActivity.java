/*
 * Searches the local network for robots and hands the usable ones to the select screen. The first
 * onResume starts a cancelable ProgressAsyncTask whose mainReaction asks LocalCocoroboGetter for
 * robot records. postReaction keeps only records with both a name and a MAC address, stores them
 * in CocoroboApplication and opens CocoroboSelectActivity. When nothing usable comes back, it
 * shows the failure dialog instead. Stop, screen-off, the back key, task cancel and both dialog
 * buttons each end in finish, so a stopped screen is never resumed with an old search.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.ArrayList;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.LocalCocoroboGetter;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.BaseActivity;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.ProgressAsyncTask;

/**
 * クラス名　　：CocoroboSearchActivity<br>
 * 画面名　　　：自機検索画面<br>
 * 処理概要　　：ローカルネットワーク上のココロボを検索する<br>
 */

public class CocoroboSearchActivity extends BaseActivity {

    // TAG(クラスの形)
    public static final String TAG = CocoroboSearchActivity.class.getName();

    /**
     * Created once in onResume and then kept; onStop and actionScreenOff cancel it.
     */
    private ProgressAsyncTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スーパークラスのonCreate
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_search);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The search starts on the first resume. A resume after a pause alone keeps the search
        // that runs; a stop finishes the screen.
        super.onResume();
        // 非同期処理でココロボ検索開始
        if (searchTask == null) {
            searchTask = createAsyncTask();
            searchTask.execute();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // WifiLockを解除してWiFiを通常のロック状態に戻す
        onWifiLock(false);
        if (searchTask != null) {
            // 検索タスクがnullでないなら、キャンセルする
            searchTask.cancel();
        }

        // Stopping finishes the screen whether the search was running, done or never started.
        finish();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // backボタンの時の処理
            finish();
            // Back finishes the screen and returns true, so super.onKeyDown never receives the
            // back key.
            res = true;
        } else {
            // それ以外のボタン
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.cocorobosquare.common.BaseActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Every id gets the same search-failure dialog; postReaction only ever asks for id 0. OK
        // and cancel both end the screen.
        CustomDialogBuilder builder = new CustomDialogBuilder(CocoroboSearchActivity.this);
        CustomDialogBuilder.OnReactionListener cancelListener = new CustomDialogBuilder.OnReactionListener() {
            @Override
            public void reaction() {
                // 終了処理
                CocoroboSearchActivity.this.finish();
            }
        };
        // OKボタンが押された時
        builder.setPositiveButton(cancelListener);
        // 非表示の時
        builder.setOnCancelListener(cancelListener);

        // アラートのメッセージ設定
        String message = getString(R.string.alert_failed_search_cocorobo);
        builder.setAlertMessage(message);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * 自機検索を行う非同期処理を作成する
     */
    private ProgressAsyncTask createAsyncTask() {
        ProgressAsyncTask task = new ProgressAsyncTask(this, R.string.home_search) {

            // Held in a field so cancelReaction can mark it canceled and close its socket while
            // getLocalCocoroboInformation may still be working.
            private LocalCocoroboGetter lcGetter;

            // Built with the no-argument Handler constructor, so it binds to the Looper of the
            // thread that creates the task, here the one running onResume. Any message sent to it
            // switches the dialog text to home_get_info, whatever the message holds.
            private Handler handleProgressDialog = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    setDialogMessage(getString(R.string.home_get_info));
                }
            };

            @Override
            public void preReaction() {
                // WakeLockをかける
                onWakeLock(true);
            }

            @Override
            public Object mainReaction() {
                lcGetter = new LocalCocoroboGetter(CocoroboSearchActivity.this);
                lcGetter.setCanceled(false);
                // 取得したココロボ達
                COCOROBOInfo[] cocorobos = lcGetter.getLocalCocoroboInformation(handleProgressDialog);
                return cocorobos;
            }

            @Override
            public void postReaction(Object obj) {
                // WakeLockを解除する
                onWakeLock(false);
                // A null array means the search failed outright; an array with no valid entries
                // gets the same dialog below.
                if (obj == null) {
                    // 検索失敗ダイアログを表示
                    showDialog(0);
                } else {
                    COCOROBOInfo[] cocorobos = (COCOROBOInfo[]) obj;
                    // 有効なココロボのリスト
                    ArrayList<COCOROBOInfo> cocoroboList = new ArrayList<COCOROBOInfo>();

                    // 必要項目の有無確認
                    int length = cocorobos.length;
                    // Example: three records where one has an empty name leave a list of two, and
                    // the third is dropped without a message.
                    for (int i=0; i < length; i++) {
                        COCOROBOInfo cocorobo = cocorobos[i];
                        String name = cocorobo.Name;
                        String uid = cocorobo.uID_CocoroboMACAddress;

                        if(isValid(name, uid)) {
                            // 有効な場合に保存するもの
                            cocoroboList.add(cocorobo);
                        } else {
                            // 無効な場合破棄
                            continue;
                        }
                    }

                    // リストにココロボが登録されているかの判定
                    if (cocoroboList.size() == 0) {
                        // 色々な問題で見つからない場合
                        showDialog(0);
                    } else {
                        CocoroboApplication application = (CocoroboApplication) getApplication();
                        // The filtered list reaches CocoroboSelectActivity through the application
                        // object, where onResume reads it back with getCocoroboList.
                        application.setCocoroboList(cocoroboList);
                        ActivityLoader.call(CocoroboSearchActivity.this,
                                CocoroboSelectActivity.class);
                        finish();
                    }
                }
            }

            @Override
            public void cancelReaction() {
                // タスク処理をキャンセル(検索開始前なら取得処理はまだない)
                if (lcGetter != null) {
                    lcGetter.setCanceled(true);
                    lcGetter.closeSocket();
                }
                // A cancel always ends the screen, whether or not the search had begun.
                finish();
            }
        };
        // 非同期処理をキャンセルできるようにする
        task.setCancelable(true, getString(R.string.alert_cancel));
        return task;
    }

    /**
     * 画面オフになった時の処理
     */
    @Override
    protected void actionScreenOff() {
        // WifiLockを解除してWiFiを通常のロック状態に戻す
        onWifiLock(false);
        if (searchTask != null) {
            // 検索タスクがnullでないなら、キャンセルする
            searchTask.cancel();
        }
        finish();
    }

    /**
     * データの有効性(名前とMACアドレスが存在)
     */
    private boolean isValid(String name, String uid) {

        // Both the name and the MAC address must be non-null and non-empty. The select screen
        // shows the name on its button and looks up the stored pairing record by the MAC address.
        if (name == null || name.equals("")) {
            return false;
        }

        if (uid == null || uid.equals("")) {
            return false;
        }
        return true;
    }
}
