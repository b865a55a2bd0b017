/*
 * Pairs the app with the robot held in CocoroboApplication. A button starts a cancelable
 * ProgressAsyncTask that requests pairing through CocoroboCGIApi, retries once on some short
 * result codes, and registers the paired record. The task's result is either an Integer shown
 * through showDialog and onCreateDialog, or null, which leads to CocoroboSearchActivity. The
 * lifecycle methods and the task callbacks share three flags that decide where the screen goes
 * when it is left. isTaskExecute marks exits the screen makes itself, and isActivityStop sends the
 * user to ModeSelectActivity instead of the search screen.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.BaseActivity;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.ProgressAsyncTask;

public class CocoroboPairingActivity extends BaseActivity implements View.OnClickListener {
    private Button btnStartPairing;
    private TextView textName;
    /**
     * Robot chosen on the select screen. mainReaction reads its Password field after each
     * RequestPairing call and sets it back to empty when it holds a short result code.
     */
    private COCOROBOInfo cocorobo;

    private CocoroboCGIApi cocoroboApi;
    private boolean isClickable;
    /**
     * True only while the screen is being left for ModeSelectActivity; it blocks both task
     * callbacks from opening the search screen, and onResume sets it back to false.
     */
    private boolean isActivityStop;
    private LinearLayout mLinearLayout;
    /**
     * Set by exits that navigate on their own, so onStop skips its redirect; onResume sets it back
     * to false.
     */
    private boolean isTaskExecute;
    /**
     * Null until the first click; each click replaces it with a new task, and the lifecycle
     * methods cancel whichever task was created last.
     */
    ProgressAsyncTask pairingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_pairing);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        cocoroboApi = new CocoroboCGIApi(this);

        textName = (TextView) findViewById(R.id.home_pairing_cocorobo_name);
        btnStartPairing = (Button) findViewById(R.id.home_start_pairing);

        // The robot picked in CocoroboSelectActivity.callPairingActivity arrives through the
        // application object, not through the intent.
        CocoroboApplication application = (CocoroboApplication) getApplication();
        cocorobo = application.getCocorobo();
        if (null == cocorobo) {
            // ココロボ情報がない場合、モード選択画面に戻る。
            ActivityLoader.call(this, ModeSelectActivity.class);
            finish();
        } else {
            textName.setText(cocorobo.Name);
            btnStartPairing.setOnClickListener(this);
            mLinearLayout = (LinearLayout) findViewById(R.id.home_pairing_main_layout);
        }
        isClickable = true;
        isActivityStop = false;
        isTaskExecute = false;
    }

    /**
     * 画面オフになった時に実行される処理
     */
    @Override
    protected void actionScreenOff() {
        if (pairingTask != null) {
            // isActivityStop is set only when a task exists. It makes callModeSelectActivity go to
            // ModeSelectActivity and keeps postReaction and cancelReaction from opening the search
            // screen, so it is set before the cancel runs cancelReaction.
            isActivityStop = true;
            // ASyncTaskがnullでないなら、処理をキャンセルする
            pairingTask.cancel();
        }
        callModeSelectActivity();
    }

    @Override
    protected void onResume() {
        // Coming back clears all three flags and shows again the layout that preReaction hid, so a
        // new pairing can start.
        super.onResume();
        // 画面に戻ってきた時の処置
        isClickable = true;
        isActivityStop = false;
        isTaskExecute = false;
        mLinearLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 画面がOFFになった時の処置
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Only the screen-off case is handled here; leaving by other means reaches onStop instead.
        if (!pm.isScreenOn()) {
            actionScreenOff();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isTaskExecute is set by the back key, the app_name menu item, the success dialog and
        // cancelReaction, so those exits skip this redirect. callModeSelectActivity only navigates
        // when isActivityStop is true, which it is when a running pairing is left (home key).
        if (!isTaskExecute) {
            // Example: the home key pressed while pairing runs gives not finishing plus a RUNNING
            // task, so isActivityStop becomes true and the user lands on ModeSelectActivity. With
            // no task or a finished one, the task is only cancelled and nothing navigates.
            isActivityStop = !isFinishing() && pairingTask != null
                    && pairingTask.getStatus() == AsyncTask.Status.RUNNING;
            callModeSelectActivity();
        }
    }

    @Override
    public void onClick(View v) {
        if (isClickable) {
            // 非同期処理を行う
            isClickable = false;
            // ペアリング処理の実行
            pairingTask = createPairingTask();
            pairingTask.execute();
            // isClickable is set back as soon as execute returns, so it guards only against
            // re-entry within this handler.
            isClickable = true;
        }
    }

    /**
     * 非同期処理の作成
     */
    private ProgressAsyncTask createPairingTask() {
        ProgressAsyncTask task = new ProgressAsyncTask(this, R.string.alert_please_wait) {

            @Override
            public void preReaction() {
                // Hides the screen content while the task runs; onResume and no other method makes
                // it visible again.
                mLinearLayout.setVisibility(View.INVISIBLE);

            }

            @Override
            public Object mainReaction() {
                // ペアリング情報(Password)を取得する
                COCOROBOInfo pairedCocorobo = cocoroboApi.RequestPairing(cocorobo,
                        CocoroboPairingActivity.this);

                // The password is read from the selected robot, not from pairedCocorobo. A null or
                // empty value ends with 6, and a value shorter than 4 characters is taken as a
                // numeric result code.
                String password = cocorobo.Password;

                Integer resultCode;
                if (null == password || password.equals("")) {
                    // ペアリング失敗
                    return 6;
                } else if (password.length() < 4) {
                    // ペアリング情報取得失敗
                    int code = Integer.valueOf(password);
                    cocorobo.Password = "";
                    // A code that isResFailedCode rejects is returned as is, and only a code it
                    // accepts earns one more request. Example: "12" gives code 12 and an empty
                    // Password, and 12 is returned unless isResFailedCode(12) holds.
                    if (!isResFailedCode(code)) {
                        return code;
                    }
                    // 再度ペアリング情報を取得する
                    pairedCocorobo = cocoroboApi.RequestPairing(cocorobo, CocoroboPairingActivity.this);
                    password = cocorobo.Password;
                    if (null == password || password.equals("")) {
                        // ペアリング失敗
                        return 6;
                    }
                    if (password.length() < 4) {
                        code = Integer.valueOf(password);
                        cocorobo.Password = "";
                        return code;
                    }
                }
                // A cancel that comes after the password arrived skips registration and yields
                // null.
                if (isCancelled()) {
                    resultCode = null;
                } else {
                    // タスクが未キャンセルの場合
                    boolean isSucceedRegist = cocoroboApi.insertCOCOROBOdata(pairedCocorobo,
                            CocoroboPairingActivity.this);

                    // res値( 成功or処理失敗)を送る
                    if (isSucceedRegist == false) {
                        // 登録失敗
                        resultCode = 6;
                    } else {
                        // 登録成功(ペアリング完了)
                        resultCode = 0;
                    }
                }
                // The result is therefore 0 after registration, 6 on a pairing or registration
                // failure, a short code from the robot, or null when cancelled.
                return resultCode;
            }

            @Override
            public void postReaction(Object obj) {
                if (obj == null) {
                    if (!isActivityStop) {
                        // CocoroboSearchAcitivityに行く
                        callSearchActivity();
                    }
                } else {
                    // 結果ダイアログを表示する
                    int status = (Integer) obj;
                    // Every code isResFailedCode accepts is shown under the one dialog id 98;
                    // other codes keep their own id.
                    if (isResFailedCode(status)) {
                        status = 98;
                    }
                    showDialog(status);
                }
            }

            @Override
            public void cancelReaction() {
                // 非同期処理をキャンセルされた時の処理
                if (!isActivityStop) {
                    // Marks this exit as the screen's own, so the onStop that follows finish
                    // neither cancels again nor redirects.
                    isTaskExecute = true;
                    callSearchActivity();
                }

            }
        };
        // 非同期処理をキャンセルできるようにする
        task.setCancelable(true, getString(R.string.alert_cancel));
        return task;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // この処理でタスクがキャンセルされる系
            isTaskExecute = true;
            res = super.onKeyDown(keyCode, event);
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();
        // Items are matched by title text, not by id; only app_name navigates, yet every item is
        // reported as handled.
        if (title.equals(getString(R.string.app_name))) {
            // この処理でタスクがキャンセルされる系
            isTaskExecute = true;
            callSearchActivity();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // isSuccessCode chooses between the success dialog and the shared error dialog that
        // createBackModeSelectDialog builds for the same id.
        if (isSuccessCode(id)) {
            // 成功ダイアログの作成
            dialog = createSucceedDialog();
        } else {
            // 共通エラーダイアログの作成
            dialog = new CustomDialogBuilder(this).createBackModeSelectDialog(id);
        }
        return dialog;
    }

    /**
     * 成功ダイアログの作成
     */
    public AlertDialog createSucceedDialog() {
        String message = getString(R.string.alert_succeed_pairing);

        CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);
        // One listener serves both the OK button and dismissal by cancel, so either way the user
        // goes to the search screen with isTaskExecute set.
        CustomDialogBuilder.OnReactionListener cancelListener = new CustomDialogBuilder.OnReactionListener() {
            @Override
            public void reaction() {
                isTaskExecute = true;
                callSearchActivity();
            }
        };
        // OKボタンが押された時
        alertDialog.setPositiveButton(cancelListener);
        // 非表示の時
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.setMessage(message);
        return alertDialog.create();
    }

    /**
     * CocoroboSearchActivityに遷移
     */
    private void callSearchActivity() {
        ActivityLoader.call(this, CocoroboSearchActivity.class);
        // finish after starting the search screen removes this screen, so back does not return to
        // it.
        finish();
    }

    private void callModeSelectActivity() {
        // Cancels whatever task exists, even a finished one. The navigation below depends only on
        // isActivityStop.
        if (pairingTask != null) {
            // タスクキャンセル
            pairingTask.cancel(true);
        }
        if (isActivityStop) {
            ActivityLoader.call(this, ModeSelectActivity.class);
            finish();
        }
    }
}
