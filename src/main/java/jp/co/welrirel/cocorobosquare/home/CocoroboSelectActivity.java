/*
 * Lists the robots found by the search screen as at most five buttons, paired ones first and each
 * group ordered by name. Pairing status comes from the stored record for each robot's MAC address,
 * which also supplies the password. Tapping a paired robot runs a cancelable login task; on
 * success it stores the robot in CocoroboApplication and opens HomeMainActivity. Tapping an
 * unpaired robot stores it and opens CocoroboPairingActivity. onResume rebuilds the buttons from
 * the application's list each time and falls back to ModeSelectActivity when that list is null or
 * empty.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.BaseActivity;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.ProgressAsyncTask;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラス名　　：CocoroboSelectActivity<br>
 * 画面名　　　：自機選択画面<br>
 */
public class CocoroboSelectActivity extends BaseActivity {

    // TAG(クラスの形)
    private static final String TAG = CocoroboSelectActivity.class.getName();

    private CocoroboCGIApi cocoroboApi;
    /**
     * Latest login task; onResume calls cancel(true) on it each time the screen comes back,
     * whether it is running or not.
     */
    private ProgressAsyncTask loginTask;
    /**
     * Guards the robot buttons. The paired branch sets it back right after execute, and the
     * unpaired branch leaves it false because the screen finishes.
     */
    private boolean isClickable;

    private Toast toastFailed;
    private LinearLayout mLinearLayout;
    private LinearLayout layoutButtons;

    /**
     * Shows the failure toast and the layout that preReaction hid. postReaction reaches it through
     * sendEmptyMessage, and the message content is ignored.
     */
    private Handler handleShowToast = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mLinearLayout.setVisibility(View.VISIBLE);
            toastFailed.setText(R.string.toast_command_failed);
            toastFailed.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スーパークラスのonCreate
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_select);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        cocoroboApi = new CocoroboCGIApi(this);
        layoutButtons = (LinearLayout) findViewById(R.id.home_select_buttons);
        mLinearLayout = (LinearLayout) findViewById(R.id.home_select_main_layout);
        // One Toast is reused; its text is set each time just before it is shown.
        toastFailed = Toast.makeText(this, "", Toast.LENGTH_LONG);
        toastFailed.setGravity(Gravity.CENTER, 0, 0);

        // タッチ入力を可能にする
        isClickable = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();
        // Only the item titled app_name closes this screen, though every item counts as handled.
        if (title.equals(getString(R.string.app_name))) {
            // 自機選択画面終了
            finish();
        }
        return true;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // ログインタスクがあれば、キャンセルする
        if (loginTask != null) {
            loginTask.cancel(true);
        }

        // Buttons are removed and rebuilt on every resume, so the pairing state read from the
        // database is fresh each time the screen shows.
        layoutButtons.removeAllViews();

        CocoroboApplication application = (CocoroboApplication) this.getApplication();
        COCOROBOInfo[] cocoroboInfo = application.getCocoroboList();

        if (cocoroboInfo != null && cocoroboInfo.length > 0) {
            // ボタンの動的生成
            createButtons(cocoroboInfo);

        } else {
            // ココロボリストが無いならモード選択画面へ戻す
            ActivityLoader.call(CocoroboSelectActivity.this, ModeSelectActivity.class);
            finish();
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.cocorobosquare.common.BaseActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The login task's status code serves directly as the dialog id.
        return new CustomDialogBuilder(this).createBackModeSelectDialog(id);
    }

    /**
     * 動的ボタンの生成
     */
    public void createButtons(COCOROBOInfo[] cocorobos) {
        if (cocorobos != null) {
            int listCount = cocorobos.length;
            if (listCount != 0) {
                // The cap counts buttons, not robots. The whole array is still sorted first.
                // Example: seven robots with two paired give the two paired names followed by the
                // first three unpaired names in name order.
                if (listCount > 5) {
                    listCount = 5;
                }

                // ココロボのソート
                sortCocorobo(cocorobos);
                for (int count = 0; count < listCount; count++) {
                    Button btn = new Button(this);
                    final COCOROBOInfo cocorobo = cocorobos[count];
                    btn.setGravity(Gravity.CENTER);
                    // ボタンのテキストサイズ
                    btn.setTextSize(22.0f);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (isClickable) {
                                isClickable = false;
                                // isPaired was refreshed by sortCocorobo just before the buttons
                                // were built.
                                if (cocorobo.isPaired) {
                                    // ペアリング情報がある場合
                                    loginTask = createLoginTask(cocorobo);
                                    loginTask.execute();
                                    isClickable = true;
                                } else {
                                    // ペアリングがない場合
                                    callPairingActivity(cocorobo);
                                }
                            }
                        }
                    });

                    if (cocorobo.isPaired) {
                        // ペアリング済みなら登録名設定
                        btn.setText(cocorobo.Name);
                    } else {
                        // 未ペアリングなのでペアリング未の旨表示
                        StringBuilder name = new StringBuilder(cocorobo.Name);
                        // Unpaired robots show their name followed by the home_not_paired text.
                        name.append(getString(R.string.home_not_paired));
                        btn.setText(name.toString());
                    }

                    // レイアウト作成
                    layoutButtons
                            .addView(btn, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Pairingテーブルに存在するかの判別<br>
     * ペアリング済みかの判別にも使う
     * @param cocorobo 判別するココロボ
     */
    private boolean isPairedWithCocorobo(COCOROBOInfo cocorobo) {
        // A null result, an empty JSON object or a record without a readable password leaves the
        // robot unpaired. Otherwise the stored password is copied onto the robot and it is marked
        // paired, so this method changes the object it checks.
        DatabaseMainSQL dbAccess = new DatabaseMainSQL();
        JSONObject obj = dbAccess.qrySelectAllCOCOROBORecord(this, "uid",
                cocorobo.uID_CocoroboMACAddress);
        String password = null;
        if (obj != null && !obj.toString().equals("{}")) {
            try {
                password = obj.getString("password");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        if (password == null) {
            cocorobo.isPaired = false;
            return false;
        } else {
            cocorobo.Password = password;
            cocorobo.isPaired = true;
            return true;
        }
    }

    /**
     * ログイン処理を行う非同期処理の生成<br>
     * @param cocorobo ログインするココロボ
     */
    private ProgressAsyncTask createLoginTask(final COCOROBOInfo cocorobo) {
        ProgressAsyncTask task = new ProgressAsyncTask(CocoroboSelectActivity.this,
                R.string.alert_please_wait) {

            @Override
            public void preReaction() {
                mLinearLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public Object mainReaction() {
                // ログイン処理
                int authStatus = onExecuteLogin(cocorobo, cocoroboApi);

                Integer resultCode;

                // When the task was cancelled during login, a successful login is undone with a
                // logout. The move to CocoroboSearchActivity happens here rather than in
                // cancelReaction, and -1 is returned.
                if (isCancelled()) {
                    // 認証が成功していたら
                    if (isSuccessCode(authStatus)) {
                        onExecuteLogout(cocorobo, cocoroboApi);
                    }
                    // CocoroboSearchActivityに遷移
                    ActivityLoader.call(CocoroboSelectActivity.this, CocoroboSearchActivity.class);
                    finish();
                    // 特に意味のないリザルトコード
                    resultCode = -1;
                } else {
                    // ステータスコードを返す
                    resultCode = authStatus;
                }
                return resultCode;
            }

            @Override
            public void postReaction(Object obj) {
                // A cancelled task's result is ignored, which covers the -1 from mainReaction.
                if (!isCancelled()) {
                    // 認証処理結果
                    int authStatus = (Integer) obj;
                    // Success stores the chosen robot, clears the found list with
                    // setCocoroboList(null) and moves to the home screen.
                    if (isSuccessCode(authStatus)) {
                        // 選択したココロボを保存してホーム画面へ遷移
                        CocoroboApplication application = (CocoroboApplication) getApplication();
                        application.setCocorobo(cocorobo);
                        application.setCocoroboList(null);

                        ActivityLoader.call(CocoroboSelectActivity.this, HomeMainActivity.class);
                        finish();
                    } else if (isResFailedCode(authStatus)) {
                        // 応答コードエラー時
                        // toastで通知のみ
                        handleShowToast.sendEmptyMessage(0);
                    } else {
                        // エラーダイアログ表示
                        showDialog(authStatus);
                    }

                }
            }

            // Nothing to do here, because mainReaction handles cancellation once isCancelled is
            // true.
            @Override
            public void cancelReaction() {
                // タスクのキャンセル時の処理

            }
        };
        // 非同期処理をキャンセルできるようにする
        task.setCancelable(true, getString(R.string.alert_cancel));
        return task;
    }

    /**
     * 自機選択画面からペアリング画面へ移動
     *
     * @param cocorobo 選択された自機
     */
    private void callPairingActivity(COCOROBOInfo cocorobo) {
        CocoroboApplication application = (CocoroboApplication) getApplication();
        // CocoroboPairingActivity.onCreate reads this robot back with getCocorobo and returns to
        // ModeSelectActivity if it is missing.
        application.setCocorobo(cocorobo);
        ActivityLoader.call(CocoroboSelectActivity.this, CocoroboPairingActivity.class);
        finish();
    }

    /**
     * Reorders the array in place in three steps. First it refreshes each robot's isPaired flag
     * from the database, then it splits the robots into paired and unpaired arrays sized by that
     * count, then it sorts each array by Name and copies them back, paired first. Example: C
     * paired, A unpaired, B paired becomes B, C, A.
     */
    private void sortCocorobo(COCOROBOInfo[] cocorobos) {
        // ステップ1:すべてのココロボに対するペアリング情報の有無を確認
        int listCount = cocorobos.length;
        int pairingCount = 0;
        // ペアリング済み名前ぐみ(2段階ソート用)
        COCOROBOInfo[] pc;
        // 未ペアリング用名前ぐみ(2段階ソート用)
        COCOROBOInfo[] nc;
        for (int count = 0; count < listCount; count++) {
            // The return value is unused; the isPaired flag set on the element drives both the
            // count and the split.
            isPairedWithCocorobo(cocorobos[count]);
            if (cocorobos[count].isPaired) {
                pairingCount++;
            }
        }

        // ステップ2:配列に振り分け
        pc = new COCOROBOInfo[pairingCount];
        nc = new COCOROBOInfo[listCount - pairingCount];
        int pCount = 0;
        int nCount = 0;
        for (int count = 0; count < listCount; count++) {
            if (cocorobos[count].isPaired) {
                pc[pCount] = cocorobos[count];
                pCount++;
            } else {
                nc[nCount] = cocorobos[count];
                nCount++;
            }
        }

        // ステップ3:名前による二段階ソート
        Comparator<COCOROBOInfo> nameComp = new Comparator<COCOROBOInfo>() {
            @Override
            public int compare(COCOROBOInfo lhs, COCOROBOInfo rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        };
        // ペアリング済みの配列を先にソート
        Arrays.sort(pc, nameComp);
        // Arrays.sort on objects is stable, so robots with equal names keep their relative order
        // from the search.
        Arrays.sort(nc, nameComp);
        // 元に戻す
        pCount = pc.length;
        for (int count = 0; count < pCount; count++) {
            cocorobos[count] = pc[count];
        }
        nCount = nc.length;
        for (int count = 0; count < nCount; count++) {
            // Unpaired robots start right after the pCount paired ones, filling the array to its
            // original length.
            cocorobos[count + pCount] = nc[count];
        }
    }
}
