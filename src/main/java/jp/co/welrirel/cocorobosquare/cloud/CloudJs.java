/*
 * Serves calls made from a WebView page: listing pairable units, requesting pairing, learning and
 * sending infrared codes, and saving or reading a login encrypted with Cipher. Most calls block
 * the calling thread until a worker thread finishes. Progress dialogs are driven by string
 * messages, and error dialogs by runnables, both sent to the Handler given to setHandle.
 * canCloseWebViewByCloud is cleared while a call runs, so closeWebview does nothing until the call
 * ends. stopThread sets isThreadCancelled and interrupts the workers so that blocked calls return
 * early, and the found IP, UID and phone MAC stay in fields for reuse by later infrared calls.
 */
package jp.co.welrirel.cocorobosquare.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGICmd;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboIRCGI;
import jp.co.welrirel.cocorobosquare.cgiapi.IRData;
import jp.co.welrirel.cocorobosquare.cgiapi.LocalCocoroboGetter;
import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewのJavaScriptから呼び出される処理をまとめたクラス.
 * <p>
 * ペアリング、赤外線学習/送信、ログイン情報の保存/取得を行う.
 * </p>
 */
public class CloudJs {

    /** このクラス用TAG. */
    private static final String TAG = CloudJs.class.getName();

    /**
     * 初期化エラー用JSON文字列.
     */
    private static final String ERROR_JSON_RESULT = "{\"RES\":\"1\",\"ID\":\"\",\"PWD\":\"\"}";

    /**
     * ペアリングリスト結果文字列.
     */
    private static final String EMPTY_LIST = "[]";

    /**
     * 通常終了文字列.
     */
    private static final String RESULT_OK = "0";

    /**
     * 入力エラー文字列.
     */
    private static final String RESULT_INPUT_ERROR = "1";

    /**
     * その他エラー文字列.
     */
    private static final String RESULT_OTHER_ERROR = "2";

    /**
     * 学習キャンセル文字列.
     */
    private static final String STUDY_CANCEL = "C";

    /**
     * エラー文字列.
     */
    private static final String STUDY_ERROR = "C";

    /** 学習リモコン開始待ち時間. */
    private static final long DURATION_START_STUDYIR = 1000 * 10;

    /** ログイン時入力ログインIDサイズ上限. */
    private static final int MAX_ID_LENGTH = 50;

    /** ログイン時入力パスワードサイズ上限. */
    private static final int MAX_PASSWORD_LENGTH = 16;

    /**
     * WebViewのコンテキスト.
     */
    private Context context;

    /**
     * WebView.
     */
    private WebView webView;

    /**
     * COCOROBO CGIへのアクセスを行うクラスをまとめたクラス.
     */
    private CocoroboCGICmd cocoroboCGICmd;

    /**
     * ペアリングリストJSON文字列.
     */
    private String pairingList;

    /** WebView Controller 動作可否. */
    private boolean isEnabled;

    /** WebView Controller 操作可否. */
    public boolean canCloseWebViewByCloud;

    /**
     * ペアリングリスト取得スレッド.
     */
    private Thread threadGetPairingListJson;

    /** スレッドCANCEL フラグ. */
    private boolean isThreadCancelled;

    /** COCOROBOのIP. */
    private String cocoroboIP;

    /** COCOROBOのUID. */
    private String cocoroboUID;

    /** 端末のMacアドレス. */
    private String phoneMAC;

    /** 赤外線受信スレッド. */
    private Thread thStudyIR;

    /** IR DATA. */
    private IRData irData;

    /** IPアドレス取得成功フラグ. */
    private boolean isSucceedInGettingIP;

    /** ペアリングAsyncTask. */
    private AsyncTask<Void, Void, Integer> startPairingTask;

    /** Handler. */
    private Handler handleCloudActivity;

    /**
     * コンストラクター.
     * @param context WebViewのコンテキスト
     * @param webView WebView
     */
    public CloudJs(Context context, WebView webView) {
        // context is cast to Activity in several methods and to CloudMainActivity for error
        // dialogs, so it must be an instance of that activity.
        this.context = context;
        this.webView = webView;

        // CocoroboCGICmdの生成
        cocoroboCGICmd = new CocoroboCGICmd();

        // The WebView may close at first and no cancel is pending; isEnabled changes only through
        // setEnabled.
        pairingList = "";
        isEnabled = true;
        canCloseWebViewByCloud = true;
        isThreadCancelled = false;
        cocoroboIP = null;
        cocoroboUID = null;
        phoneMAC = null;
    }

    /**
     * ペアリングリスト取得.
     * <p>
     * 動作可能なCOCOROBOが見つからないときは"[]"（空のリスト文字列）を返す.
     * </p>
     * @return ペアリングリスト.
     */
    public String getPairingListJson() {
        // Every public call starts here by sending closeDialog to the Handler.
        prepareForFollowingAction();
        Log.v(TAG, TAG + ": getPairingListJson()");

        // WebViewを閉じられないようにする
        canCloseWebViewByCloud = false;
        // Reset so a cancel left over from an earlier call does not end this one.
        isThreadCancelled = false;

        // WIFI接続 確認
        if (!isWifiConnected()) {
            Log.d(TAG, "getPairingListJson: No connected wifi.");
            showErrorDialog(R.string.alert_no_cocorobo);
            canCloseWebViewByCloud = true;
            // With no Wi-Fi network the call returns the empty list at once, without starting a
            // worker.
            return EMPTY_LIST;
        }

        // ペアリングリスト取得中のダイアログを表示させる
        sendMessageToProgress("show");

        // ペアリングリスト取得スレッドの準備
        pairingList = "";
        // The worker writes pairingList, and this thread reads it only after join returns.
        threadGetPairingListJson = new Thread(new Runnable() {
            @Override
            public void run() {
                pairingList = cocoroboCGICmd.getPairingListJson(context);
            }
        });

        threadGetPairingListJson.start();

        try {
            // Blocks the caller until the worker ends; stopThread interrupts the worker, not this
            // thread, so this catch runs only if the calling thread itself is interrupted.
            threadGetPairingListJson.join();
        } catch (InterruptedException e) {
            Log.d(TAG, "getPairingListJson: Thread Cancelled.");
            sendMessageToProgress("stop");
            canCloseWebViewByCloud = true;
            return EMPTY_LIST;
        }

        // ペアリングリスト取得中のダイアログを停止させる
        sendMessageToProgress("stop");

        // Set by stopThread; the empty list is returned with no error dialog.
        if (isThreadCancelled) {
            return EMPTY_LIST;
        }

        // 停止フラグが立っていない場合
        // ペアリングリストを返却する
        if ((threadGetPairingListJson != null) && (!threadGetPairingListJson.isInterrupted())) {
            // null, "" and "[]" all count as no units found and show the no-unit alert.
            if ((pairingList == null) || (pairingList.equals("")) || (pairingList.equals(EMPTY_LIST))) {
                // ダイアログを表示
                showErrorDialog(R.string.alert_no_cocorobo);
                canCloseWebViewByCloud = true;
                return EMPTY_LIST;
            }
            canCloseWebViewByCloud = true;
            Log.v(TAG, pairingList);
            return pairingList;
        } else {
            canCloseWebViewByCloud = true;
            return EMPTY_LIST;
        }
    }

    /**
     * ペアリング処理を開始する.
     * @param uid MACアドレス+装置ID名
     * @param sid 仮セッションID
     * @param name 使用する装置名
     * @param url 遷移するクラウドサーバのURL
     */
    public void startPairing(final String uid, final String sid, final String name, final String url) {
        prepareForFollowingAction();
        // Each argument is checked in turn, and the first null is logged and ends the call before
        // any request.
        if (uid == null) {
            Log.e(TAG, "startPairing(): uid == null");
            return;
        }
        if (sid == null) {
            Log.e(TAG, "startPairing(): sid == null");
            return;
        }
        if (name == null) {
            Log.e(TAG, "startPairing(): name == null");
            return;
        }
        if (url == null) {
            Log.e(TAG, "startPairing(): url == null");
            return;
        }

        Log.v(TAG, TAG + ": startPairing()");
        Log.d(TAG, "uid: " + uid);
        Log.d(TAG, "sid: " + sid);
        Log.d(TAG, "name: " + name);
        Log.d(TAG, "url: " + url);

        // アプリケーションが保持しているCOCOROBOを初期化しておく.
        final CocoroboApplication app = (CocoroboApplication) ((Activity) context).getApplication();
        // Clears the application's current unit before pairing starts.
        app.setCocorobo(null);
        final COCOROBOInfo[] cocoroboInfos = app.getCocoroboList();
        // With no cached unit list the call returns silently, with no dialog and no request.
        if (cocoroboInfos == null) {
            return;
        }

        // 指定されたUIDと同じMACアドレスを持つCOCOROBOのIPを保持する.
        for (COCOROBOInfo cocorobo : cocoroboInfos) {
            // Compares uid with each listed unit's MAC field and keeps the first match's IP; with
            // no match cocoroboIP keeps its previous value.
            if (cocorobo.uID_CocoroboMACAddress.equals(uid)) {
                cocoroboIP = cocorobo.HostIP;
                break;
            }
        }

        // Pairing runs on a background thread and its result is handled in onPostExecute on the
        // main thread; the task is kept in a field so stopThread can cancel it.
        startPairingTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... arg0) {
                // ペアリング要求
                return cocoroboCGICmd.startPairing(uid, sid, name);
            }

            @Override
            protected void onPostExecute(Integer retCode) {

                // Skips all UI work once the activity is finishing.
                if (!((Activity)context).isFinishing()) {
                    // The pairing and polling error codes show the same alert; any other code
                    // loads the server URL.
                    if (retCode == CocoroboCGICmd.ERROR_PAIRING) {
                        showErrorDialog(R.string.alert_false_pairing);
                        Log.e(TAG, "REQUEST_PARING:PAIRING failed.");
                    } else if (retCode == CocoroboCGICmd.ERROR_POLLING) {
                        showErrorDialog(R.string.alert_false_pairing);
                        Log.e(TAG, "REQUEST_PARING:POLLING failed.");
                    } else if ((webView != null) && (url != null)) {
                        // 遷移するクラウドサーバのURLを読み込む
                        webView.loadUrl(url);
                    } else {
                        Log.e(TAG, "startPairing: no webview error.");
                    }
                }
            }
        };
        // 非同期処理スタート
        startPairingTask.execute();
    }

    /**
     * WebViewを閉じるJavaScript用処理.
     */
    public void closeWebview() {
        // Ignored while a running call has cleared the flag, so the page cannot finish the
        // activity mid-operation.
        if (canCloseWebViewByCloud) {
            prepareForFollowingAction();
            Log.v(TAG, TAG + ": closeWebview()");
            ((Activity)context).finish();
        }
    }

    /**
     * IR学習処理.
     * @param cocoroboUID String COCOROBOのUID
     * @return
     * 処理に成功はIR学習結果(XML String)
     * 処理に失敗したら"C"
     */
    public String startStudyIR(final String cocoroboUID) {

        // 赤外線学習
        prepareForFollowingAction();
        Log.v(TAG, "Call startStudyIR\nUID: " + cocoroboUID);
        // Blocks closeWebview until one of the return paths below sets the flag again.
        canCloseWebViewByCloud = false;

        // Findダイアログ表示
        sendMessageToProgress("startFindCOCOROBO");

        isThreadCancelled = false;

        // This first worker only resolves IP and phone MAC through getIP, and its result comes
        // back through the field after join.
        isSucceedInGettingIP = false;
        thStudyIR = new Thread(new Runnable() {
            @Override
            public void run() {
                isSucceedInGettingIP = getIP(cocoroboUID);
            }
        });

        thStudyIR.start();

        try {
            // An interrupt of the caller is ignored; cancellation is detected through
            // isThreadCancelled below.
            thStudyIR.join();
        } catch (InterruptedException e) {
            // nop
        }

        if (isThreadCancelled) {
            Log.d(TAG, "irStudy cancelled.");
            canCloseWebViewByCloud = true;
            // A cancel during lookup clears the cached IP, UID and MAC so the next call searches
            // again.
            initPairingCocoroboData();
            return STUDY_CANCEL;
        }

        // getIP can return true from cached values, so the fields are checked as well.
        if ((!isSucceedInGettingIP) || (cocoroboIP == null)
                || (cocoroboIP.equals("")) || (phoneMAC == null)
                || (phoneMAC.equals(""))) {
            Log.d(TAG, "Failed to find COCOROBO(" + cocoroboUID + ").");
            sendMessageToProgress("stop");
            showErrorDialog(R.string.alert_other_error);
            canCloseWebViewByCloud = true;
            return STUDY_ERROR;
        }

        // 赤外線学習スレッドの準備
        sendMessageToProgress("startStudyIR");
        // Reset so the polling loop below waits for this run's result.
        irData = null;
        // The field is reused so stopThread can interrupt the study worker as well.
        thStudyIR = new Thread(new Runnable() {
            @Override
            public void run() {
                CocoroboIRCGI cgi = new CocoroboIRCGI(
                        COCOROBOInfo.getIRCgiUrl(cocoroboIP),
                        phoneMAC);
                irData = cgi.irStudy();
            }
        });

        // 赤外線学習開始
        boolean isPushDialogShowed = false;
        long startTime = System.currentTimeMillis();

        thStudyIR.start();
        // Checks every 10 ms until the worker sets irData or a cancel arrives; stopThread nulls
        // thStudyIR, which also ends the loop.
        while (true) {
            try {
                if ((irData != null) || (isThreadCancelled) || (thStudyIR == null) ||
                        (thStudyIR.isInterrupted())) {
                    break;
                }

                // 10秒経ったら、ダイアログ表示
                if (!isPushDialogShowed &&
                        ((System.currentTimeMillis() - startTime) > DURATION_START_STUDYIR)) {
                    sendMessageToProgress("studyIR");
                    isPushDialogShowed = true;
                }

                Thread.sleep(10);
            } catch (InterruptedException e) {
                // nop
            }
        }

        // プログレスダイアログを消す
        sendMessageToProgress("stop");

        // Checked before irData is read, because a cancelled run can leave irData null.
        if (isThreadCancelled) {
            Log.d(TAG, "irStudy cancelled.");
            canCloseWebViewByCloud = true;
            return STUDY_CANCEL;
        }

        // Response text containing "404 Error" gets the update alert instead of the generic one.
        if ((irData.data != null) && (irData.data.contains("404 Error"))) {
            // Show COCOROBO update alert
            Log.d(TAG, "Show COCOROBO update alert");
            showErrorDialog(R.string.alert_update_cocorobo);
            canCloseWebViewByCloud = true;
            return STUDY_ERROR;
        } else if (irData.authStatus != CocoroboCGIApi.CODE_SUCCESS) {
            // その他のエラー
            if (irData.authStatus == CocoroboCGIApi.CODE_TIME_OUT) {
                // Only a timeout shows a dialog; other failed statuses return the error code
                // without one.
                showErrorDialog(R.string.alert_other_error);
            }
            canCloseWebViewByCloud = true;
            return STUDY_ERROR;
        }

        // On success the learned data string goes back to the page unchanged.
        canCloseWebViewByCloud = true;
        Log.i(TAG, "IRSTUDY return data: " + irData.data);
        return irData.data;
    }

    /**
     * IR送信処理.
     * @param cocoroboUID String COCOROBOのUID
     * @param repeat String 繰り返し回数
     * @param data String 送信するIRデータ
     */
    public void startSendIR(String cocoroboUID, String repeat, String data) {

        // 赤外線送信
        prepareForFollowingAction();
        Log.v(TAG, "Call startSendIR: \nUID: " + cocoroboUID
                + "\nrepeat: " + repeat
                + "\nIRDATA: " + data);
        canCloseWebViewByCloud = false;

        // Runs on the calling thread, unlike startStudyIR; this local hides the field of the same
        // name.
        boolean isSucceedInGettingIP = getIP(cocoroboUID);
        if (!isSucceedInGettingIP) {
            canCloseWebViewByCloud = true;
            showErrorDialog(R.string.alert_other_error);
            return;
        }

        // getIP can succeed from the cache, so the IP and MAC are checked separately.
        if ((cocoroboIP == null) || (cocoroboIP.equals(""))
                || (phoneMAC == null) || (phoneMAC.equals(""))) {
            canCloseWebViewByCloud = true;
            showErrorDialog(R.string.alert_other_error);
            return;
        }

        CocoroboIRCGI cgi = new CocoroboIRCGI(
                COCOROBOInfo.getIRCgiUrl(cocoroboIP),
                phoneMAC);
        // Sends with the page's repeat string and a fixed 3 as the second argument.
        IRData irData = cgi.irSend(repeat, 3, data);

        // Only the "404 Error" text or a timeout shows a dialog, and nothing is returned to the
        // page in any case.
        if ((irData.data != null) && (irData.data.contains("404 Error"))) {
            // Show COCOROBO update alert
            Log.d(TAG, "Show COCOROBO update alert");
            showErrorDialog(R.string.alert_update_cocorobo);
            canCloseWebViewByCloud = true;
        } else if (irData.authStatus == CocoroboCGIApi.CODE_TIME_OUT) {
            // その他のエラー
            showErrorDialog(R.string.alert_other_error);
            canCloseWebViewByCloud = true;
        } else {
            canCloseWebViewByCloud = true;
        }
    }

    /**
     * ログイン情報登録処理.
     * @param input String ログイン情報 / ログインエラー判定用
     * @return
     * 成功で"0"、入力失敗で"1"、その他失敗で"2"が返る
     */
    public String storeCredential(String input) {
        prepareForFollowingAction();
        // A null or empty input is an input error, "1".
        if ((input == null) || (input.equals(""))) {
            Log.d(TAG, "storeCredential: No INPUT");
            return RESULT_INPUT_ERROR;
        }

        if (context == null) {
            Log.d(TAG, "storeCredential: No Context");
            return RESULT_OTHER_ERROR;
        }

        String id = "";
        String password = "";

        try {
            // Input must be a JSON object with ID and PWD keys; malformed JSON or a missing key
            // returns "1".
            JSONObject jsInput = new JSONObject(input);
            id = jsInput.getString("ID");
            password = jsInput.getString("PWD");
        } catch (JSONException e) {
            Log.d(TAG, "storeCredential: INPUT ERROR");
            return RESULT_INPUT_ERROR;
        }

        Log.v(TAG, "storeCredential: id:" + id);
        // Limits apply to the plain text before encryption: the ID may have up to 50 chars and the
        // password up to 16, so a 17-char password returns "1".
        if (id.length() > MAX_ID_LENGTH) {
            Log.d(TAG, "storeCredential: Invalid ID");
            return RESULT_INPUT_ERROR;
        }

        if (password.length() > MAX_PASSWORD_LENGTH) {
            Log.d(TAG, "storeCredential: Invalid password");
            return RESULT_INPUT_ERROR;
        }

        // エンコード
        id = Cipher.encode(id);
        password = Cipher.encode(password);

        // Cipher returns null on any crypto failure, and that is reported as "2".
        if ((id == null) || (password == null)) {
            Log.d(TAG, "storeCredential: Failed to encode");
            return RESULT_OTHER_ERROR;
        }

        // 暗号化した文字列を端末に保存
        SharedPreferences pref = context.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
        // Saved in the private "cocorobo" preferences under ID and PWD, the keys getCredential
        // reads.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ID", id);
        editor.putString("PWD", password);
        // commit writes synchronously, so the values are saved before "0" is returned.
        editor.commit();
        return RESULT_OK;
    }

    /**
     * ログイン情報取得.
     * @return
     * 処理に成功時ログイン情報 / ログイン画面を表示させるための判定用3種
     * 処理に失敗時ログイン画面を表示させるための判定用3種
     */
    public String getCredential() {
        prepareForFollowingAction();
        Log.v(TAG, "getCredential");
        if (context == null) {
            Log.d(TAG, "getCredential: No Context");
            return ERROR_JSON_RESULT;
        }

        // RES is "0" only on the success path; each failure returns the fixed JSON with RES "1"
        // and empty ID and PWD.
        String res = RESULT_OK;

        // 暗号化した文字列を端末から読み出す
        SharedPreferences pref = context.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
        String id = pref.getString("ID", "");
        String password = pref.getString("PWD", "");
        // An empty stored string counts as missing.
        if (id.equals("") || password.equals("")) {
            // 保存されたログインデータが無い、もしくは取りだしに失敗
            Log.d(TAG, "getCredential: Failed to get encoded data");
            return ERROR_JSON_RESULT;
        }

        // デコード
        id = Cipher.decode(id);
        password = Cipher.decode(password);
        // A value that fails to decrypt, such as one saved under a different key, gives the error
        // JSON.
        if ((id == null) || (password == null)) {
            Log.d(TAG, "getCredential: Failed to decode");
            return ERROR_JSON_RESULT;
        }

        Log.i(TAG, "ID: " + id);

        // JSON文字列に編集
        String output;
        try {
            JSONObject jsOutput = new JSONObject();
            jsOutput.put("RES", res);
            // Double quotes in the ID become &quot; before JSON encoding, while the password is
            // unchanged; e.g. ID a"b is output as a&quot;b.
            jsOutput.put("ID", id.replace("\"", "&quot;"));
            jsOutput.put("PWD", password);
            output = jsOutput.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getCredential: " + e.toString());
            return ERROR_JSON_RESULT;
        }

        return output;
    }


    /**
     * IP取得.
     * @param cocoroboUID COCOROBOのUID
     * @return 成功/失敗
     */
    private boolean getIP(String cocoroboUID) {

        //
        // 保持済みのIPが使えない場合はLAN内のCOCOROBOを検索し、
        // 最初に見つかったIPを使う。
        //
        boolean rtn = false;

        // Cached values are reused unless no UID is cached, a different non-empty UID is asked
        // for, or no IP is cached; an empty UID with a full cache reuses the cache.
        if ((this.cocoroboUID == null)
                || (!("".equals(cocoroboUID)) && (!this.cocoroboUID.equals(cocoroboUID)))
                || (cocoroboIP == null)) {
            // Only the UID is cleared before searching, so a failed search forces the next call to
            // search again; cocoroboIP and phoneMAC keep older values.
            this.cocoroboUID = null;
            if ((cocoroboUID == null) || (cocoroboUID.equals(""))) {
                Log.i(TAG, "cocoroboUID is not defined.");
                return rtn;
            }

            LocalCocoroboGetter lcg = new LocalCocoroboGetter(context);
            // Searches the LAN for units matching the UID and takes the first IP found.
            ArrayList<String> ips = lcg.searchCocoroboIPAddress(cocoroboUID);
            if (ips == null || ips.size() == 0) {
                Log.i(TAG, "COCOROBO(" + cocoroboUID + ") is not found.");
                return rtn;
            }

            cocoroboIP = ips.get(0);
            this.cocoroboUID = cocoroboUID;
            // The phone MAC is refreshed only when a search succeeds.
            phoneMAC = lcg.getPhoneMACAddress();
        }

        rtn = true;
        return rtn;
    }

    /**
     * JavaScriptデバッグ用.
     * @return UID.
     */
    public String debugGetUID() {
        // Always returns an empty string.
        return "";
    }

    /**
     * JavaScriptとのメッセージの受け渡し用Handlerオブジェクトを設定する.
     * @param handle JavaScript処理クラスのHandlerオブジェクト
     */
    public void setHandle(Handler handle) {
        this.handleCloudActivity = handle;
    }

    /**
     * プログレスダイアログの表示/非表示について処理中UIスレッドへメッセージを送る.
     * @param msg プログレスダイアログの表示/非表示
     */
    private void sendMessageToProgress(String msg) {
        // Without a Handler, progress messages are dropped.
        if ((handleCloudActivity != null)) {
            Message message = Message.obtain();
            message.obj = msg;
            handleCloudActivity.sendMessage(message);
        }
    }

    /**
     * 赤外線学習用パラメータ初期化.
     */
    private void initPairingCocoroboData() {
        this.cocoroboIP = null;
        this.cocoroboUID = null;
        this.phoneMAC = null;
    }

    /**
     * エラーダイアログを表示させる.
     * @param stringId int エラーを指定する文字列ID
     */
    private void showErrorDialog(int stringId) {
        // ダイアログに表示する内容を指定
        Resources resource = context.getResources();
        // The text is resolved on the calling thread and the dialog is shown from the Handler's
        // thread, so setHandle must have been called first.
        final String error = resource.getString(stringId);
        handleCloudActivity.post(new Runnable() {
            @Override
            public void run() {
                ((CloudMainActivity)context).showAlertDialog(error, null);
            }
        });
    }

    /**
     * 各JavaScriptインターフェースに対する動作停止処理.
     */
    public void stopThread() {
        // The flag is set first, so blocked calls see the cancel even after the thread fields
        // below are nulled.
        isThreadCancelled = true;
        if (threadGetPairingListJson != null) {
            threadGetPairingListJson.interrupt();
            threadGetPairingListJson = null;
        }

        if (startPairingTask != null) {
            // cancel(true) also asks for the background thread running the pairing request to be
            // interrupted.
            startPairingTask.cancel(true);
            startPairingTask = null;
        }

        if (thStudyIR != null) {
            thStudyIR.interrupt();
            thStudyIR = null;
        }
    }

    /**
    * Wifi接続があるかどうかを調べる.
    * @return
    * true 接続されたAccess Pointが存在する.
    * false 接続されたAccess Pointが存在しない
    */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts; mobile data or no network returns false.
        return (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * JavaScript呼び出し中の操作可否状態取得.
     * @return 操作可否
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * JavaScript呼び出し中の操作可否状態セット.
     * @param isEnabled 操作可否
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
    * JavaScript各command呼出し直後の処理.
    */
    public void prepareForFollowingAction() {
        // Closes any open dialog before each JavaScript command continues.
        sendMessageToProgress("closeDialog");
    }
}
