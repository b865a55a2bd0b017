/*
 * Serves as the shared base for screens that talk to one connected robot. In onCreate it loads the
 * robot record from the application object. It logs in on resume and logs out on stop, unless the
 * user is only moving to another screen of the app. Between resume and pause a background polling
 * thread runs. It alternates a battery reading and an error-status request, and posts the results
 * through two main-thread handlers. Those handlers update the menu bar or open a dialog that leads
 * back to mode select. The isShowingErrorMessage flag and the cancel flag coordinate the thread
 * with those dialogs.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MenuActivity extends BaseActivity implements Runnable {
	/*
	* 定数
	*/
	/** デバッグ用TAG */
	private static final String TAG = MenuActivity.class.getName();

	/** ポーリング開始までの待ち時間inMilliseconds */
	private static final long SLEEP_START = 2000;
	/** 状態取得結果ポーリング間隔待ち時間inMilliseconds */
	private static final long SLEEP_POLLING_TIME = 25000;

	public static final String BATTERY = "BATTERY";

	/** バッテリー残量の閾値 */
	public static final int THRESHOLD_BATTERY = 10;
	/** バッテリー残量不足時のエラーコード */
	public static final int CODE_BATTERY_ERROR = 2000;

	/*
	* 変数
	*/
	/** ロボットに接続するためのURL */
	private String cgiUrl;
	/** 端末のMACアドレス */
	private String mac;
	/**
	 * Copy of ActivityLoader.isActivityChanging taken in onPause; when true, onStop skips the
	 * logout because the user is only moving to another screen of the app.
	 */
	protected boolean isActivityChanging;
	/**
	 * Set true by onResume when login returns a negative value or a failure code, and set false
	 * once login passes; while true, onStop does not log out, since login did not succeed on this
	 * screen.
	 */
	public boolean isAnyoneLogin;
	/** メニューバーのインスタンス */
	private MenuBar menuBar;

	/** 接続対象のロボット情報 */
	private COCOROBOInfo cocorobo;
	/** CGIAPIのオブジェクト */
	private CocoroboCGIApi cocoroboApi;

	/** ポーリングする時間 */
	private long pollingDuration;
	/** ポーリングするスレッド */
	private Thread thPolling;
	/** ポーリングスレッドを開始するかのフラグ */
	public boolean isAllowedStartingPollingThread;
	/** ポーリング中にエラーダイアログを表示してるかのフラグ */
	private boolean isShowingErrorMessage;

	/**
	 * Last battery percentage parsed by the polling thread, 0 until the first reading; backProcess
	 * hands it to the home screen.
	 */
	public int batteryLevel;

	/*
	* ハンドラ
	*/
	/** ハンドラ：ステータスを更新する */
	private final Handler handleUpdateStatus = new Handler() {
		// The Handler was built while the activity was constructed, so this runs on that thread;
		// msg.what carries the battery percentage. For example, a reading of 8 is below 10, so
		// polling stops, the battery dialog opens and the image still updates to 8; a reading of
		// 10 only updates the image.
		public void handleMessage(Message msg) {
			// バッテリー残量チェック
			if(msg.what < THRESHOLD_BATTERY) {
				// Polling stops while the dialog waits, so no second dialog is stacked on it.
				stopPollingThread();
				// モードセレクト画面へ
				showBackModeSelectDialog(CODE_BATTERY_ERROR);
			}

			// バッテリー残量を更新
			updateBatteryImage(msg.what);
		}
	};

	/** ハンドラ：エラーメッセージを表示する */
	private final Handler handleError = new Handler() {
		// Receives error codes from showErrorMessage(int) and robot status messages from
		// onExecuteGetErrorCode, and turns them into UI on the handler's thread.
		public void handleMessage(Message msg) {
			// Only CODE_ANY_ERROR carries a status string in msg.obj, which the robot error dialog
			// appends to its text.
			if (msg.what == CocoroboCGIApi.CODE_ANY_ERROR) {
				// ロボットのエラー状態を表示
				showCocoroboErrorDialog(msg.what, (String) msg.obj);
			} else {
				// Codes that isResFailedCode accepts only produce a toast and leave the screen
				// open; showErrorMessage(int) also leaves polling running for them.
				if (!isResFailedCode(msg.what)) {
					// モードセレクト画面へ
					showBackModeSelectDialog(msg.what);
				} else {
					// コマンド失敗のトーストを表示
					toastCommandFailed.setText(R.string.toast_command_failed);
					toastCommandFailed.show();
				}
			}
		}
	};

	/** バッテリー残量チェックするかのフラグ */
	private boolean isCheckBattery = true;
	/** ポーリングを止めるかのフラグ */
	private boolean isThreadCancelled = false;
	/**
	 * Created once in onCreate and reused for every command-failure toast; it stays null when no
	 * robot record was loaded.
	 */
	private Toast toastCommandFailed;

	/**
	 * モードセレクト画面に戻る
	 */
	protected void moveModeSelectDisplay() {
		// モードセレクト画面へ遷移
		Intent intent = new Intent(getApplicationContext(),ModeSelectActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing mode-select instance and removes the
		// screens above it; finish() also closes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アプリアイコンを押下できるようにする
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.menuBar = null;

		// CocoroboAPIインスタンス化
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		cocorobo = app.getCocorobo();
		// Without a robot record the screen leaves at once, and cocoroboApi, cgiUrl, mac and the
		// toast stay null; this is why onResume checks cocorobo before doing anything.
		if(cocorobo == null) {
			// モードセレクト画面へ遷移
			moveModeSelectDisplay();
		} else {
			cocoroboApi = new CocoroboCGIApi(this, cocorobo.uID_CocoroboMACAddress);
			cocoroboApi.setCocorobo(cocorobo);

			cgiUrl = cocorobo.getCgiUrl();
			mac = cocorobo.PhoneMACAddress;

			toastCommandFailed = Toast.makeText(this, "", Toast.LENGTH_LONG);
			toastCommandFailed.setGravity(Gravity.CENTER, 0, 0);

			// Polling is allowed by default; because the field is public, it can be cleared before
			// onResume to keep the thread from starting.
			this.isAllowedStartingPollingThread = true;
			this.isShowingErrorMessage = false;
			this.pollingDuration = SLEEP_POLLING_TIME;
		}
	}

	/**
	 * These getters and the setters below keep the latest temperature, smell and humidity strings
	 * on the application object, so every screen built on this class reads and writes the same
	 * values.
	 */
	public String getRecentTemperature(){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		return app.getRecentTemperature();
	}

	public String getRecentSmell(){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		return app.getRecentSmell();
	}

	public String getRecentHumidity(){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		return app.getRecentHumidity();
	}

	public void setRecentTemperature(String recentTemp){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		app.setRecentTemperature(recentTemp);
	}

	public void setRecentSmell(String recentSmell){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		app.setRecentSmell(recentSmell);
	}

	public void setRecentHumidity(String recentHumidity){
		CocoroboApplication app = (CocoroboApplication) this.getApplication();
		app.setRecentHumidity(recentHumidity);
	}

	/**
	 * メニューバーをセットする
	 * ・引数のメニューバーのオブジェクトをメンバ変数にセットする
	 * @param menuBar	メニューバーのオブジェクト
	 */
	public void setMenuBar(MenuBar menuBar) {
		this.menuBar = menuBar;
	}

	/**
	 * ロボットの情報を取得する
	 * @return cocorobo	ロボットの情報
	 */
	public COCOROBOInfo getCocorobo() {
		return cocorobo;
	}

	/**
	 * ロボットのAPIを取得する
	 * @return cocorobo	ロボットのAPI
	 */
	public CocoroboCGIApi getCocoroboApi() {
		return cocoroboApi;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (cocorobo != null) {
			// When the flag is set, login is skipped and the existing session is kept; the back
			// key in onKeyDown is one place that sets it.
			if (!ActivityLoader.isActivityChanging) {
				int errorCode = onExecuteLogin();
				// A negative result shows nothing and starts no polling; setting isAnyoneLogin
				// keeps onStop from logging out.
				if (errorCode < 0) {
					// 負の値の場合は何もしない
					isAnyoneLogin = true;
					return;
				}
				// Other failures go to showErrorMessage, which may stop polling and open the
				// mode-select dialog.
				if (!isSuccessCode(errorCode)) {
					showErrorMessage(errorCode);
					isAnyoneLogin = true;
					return;
				}
			}

			// The flag is consumed here, so the next resume logs in again unless a new screen
			// change sets it.
			ActivityLoader.isActivityChanging = false;
			isAnyoneLogin = false;

			// No thread starts while an error dialog is open, because both of its buttons leave
			// the screen.
			if (!isShowingErrorMessage && isAllowedStartingPollingThread) {
				startPollingThread();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Logs out only when leaving the app's screens; moving between them, or a failed login,
		// skips it.
		if (!isActivityChanging && !isAnyoneLogin) {
			onExecuteLogout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// スレッドを停止する
		stopPollingThread();
		// Taken after the thread stops, so onStop, which runs after onPause, can tell a screen
		// change from leaving the app.
		isActivityChanging = ActivityLoader.isActivityChanging;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.menuBar = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// スレッドを停止する
			stopPollingThread();
			// Marks back navigation as a screen change: onPause copies the flag so onStop skips
			// logout, and the next onResume skips login.
			ActivityLoader.isActivityChanging = true;
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * アクションバーにあるMAINMENUを押下して上の階層のActivityへ戻った場合の処理
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		String title = item.getTitle().toString();

		// Only the item titled with the app name runs backProcess; every item is reported as
		// handled because true is returned.
		if (title.equals(getString(R.string.app_name))) {
			// メニューバーの戻るボタン処理
			backProcess();
		}
		return true;
	}


	protected void backProcess() {

		// スレッドを停止する
		stopPollingThread();
		// Passes the last polled battery level on to the home screen before this screen closes.
		ActivityLoader.call(this, HomeMainActivity.class, batteryLevel);
		// 戻るボタンは戻り先に遷移後自分の画面は破棄する
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// タイトルに外接するframeを取得する
		View titleView = getWindow().findViewById(android.R.id.title);
		// Walks up from the title view to the action bar view and its container and redraws both;
		// nothing happens when the window has no title view.
		if (titleView != null) {
			// ActionBarViewのframeを取得する
			View actionBarView = (View) titleView.getParent();
			// ActionBarViewに外接するframeを取得する
			View actionBarContainer = (View) actionBarView.getParent();
			actionBarContainer.invalidate();
			// ActionBarViewを強制再描画する
			actionBarView.invalidate();
		}

		if (menuBar != null) {
			menuBar.invalidate();
		}

	}


	/** メニューバー　フォーカス表示 */
	public void changeButtonFocus(int btnId) {
		if (menuBar != null) {
			menuBar.changeButtonFocus(btnId);
		}
	}

	@Override
	public void run() {

		// The thread builds its own API object from the same robot record instead of using the one
		// created in onCreate.
		CocoroboCGIApi cocoroboApi = new CocoroboCGIApi(this, cocorobo.uID_CocoroboMACAddress);
		cocoroboApi.setCocorobo(cocorobo);

		Thread th = Thread.currentThread();
		try {
			// Catching an interrupt during this first sleep clears the interrupt status, so in
			// that case the cancel flag set by stopPollingThread is what ends the loop.
			Thread.sleep(SLEEP_START);
		} catch (InterruptedException e) {
		}
		try {
			while (!th.isInterrupted()) {
				if (isThreadCancelled) {
					return;
				}
				this.actionPolling(cocoroboApi);

				if (th.isInterrupted()) {
					throw new InterruptedException();
				}
				// With the default 25000 ms interval, a battery reading and an error request each
				// come every 50 seconds, because isCheckBattery flips after each sleep; the flag
				// keeps its value across thread restarts.
				Thread.sleep(pollingDuration);
				isCheckBattery = !isCheckBattery;
			}
			// Leaving the loop by interruption goes into the same catch, so the thread only logs
			// and ends.
			throw new InterruptedException();

		} catch (InterruptedException e) {
			Log.d(TAG, "[MenuActivity]:Get nformation thread is interrupted");
		}
	}

	/**
	 * ポーリングの間隔を変更する
	 * ・引数のsetTimeをポーリング間隔にセットする
	 * @param setTime	ポーリング間隔
	 */
	public void setPollingDuration(long setTime) {
		// Takes effect from the next sleep; a sleep already under way keeps the old interval.
		pollingDuration = setTime;
	}

	/**
	 * ポーリングの内容を実行する
	 * ・バッテリー残量の取得とエラー情報の取得を交互に行う
	 * @param cocoroboApi	CocoroboCGIApiオブジェクト
	 */
	protected void actionPolling(CocoroboCGIApi cocoroboApi) {
		if (isCheckBattery) {
			// The result is either a numeric battery level or an error string; the level is stored
			// in the public field before the handler runs.
			String result = cocoroboApi.getSensorData(cgiUrl, mac, 26);
			if(result != null) {
				try {
					batteryLevel = Integer.parseInt(result);
					handleUpdateStatus.sendEmptyMessage(batteryLevel);
				} catch (NumberFormatException e) {
					// Timeouts and failed responses are skipped without a message and retried on
					// the next battery turn; other strings go to showErrorMessage(String), which
					// ignores strings it does not recognize.
					if(!(result.equals("RES_FAILED") || result.equals("ERROR_TIME_OUT"))) {
						showErrorMessage(result);
					}
				}
			}
		}
		else {
			onExecuteGetErrorCode(cocoroboApi);
		}
	}



	/**
	 * エラー情報取得リクエスト送信のイベント処理
	 * @param cocoroboApi	CocoroboAPIクラスのオブジェクト
	 * @return 処理成否：true:成功　false:失敗
	 */
	public boolean onExecuteGetErrorCode(CocoroboCGIApi cocoroboApi) {
		boolean result = true;

		String cgiUrl = cocorobo.getCgiUrl();
		String mac = cocorobo.PhoneMACAddress;
		// A null response leaves result true and shows nothing.
		String response = cocoroboApi.getErrorCode(cgiUrl, mac);

		if (response != null) {

			// The auth status decides both whether an error is shown and whether the body is read
			// for Status.
			int errorCode = cocoroboApi.extractAuthStatus(response);

			if (!isSuccessCode(errorCode)) {

				String uid = cocorobo.uID_CocoroboMACAddress;
				String pwd = cocorobo.Password;
				switch (errorCode) {
				// The local record is deleted, and the code still reaches the error display below,
				// which ends in the mode-select dialog unless isResFailedCode accepts it.
				case CocoroboCGIApi.CODE_PASSWORD_ERROR:
					// パスワード不正の場合はローカルに保存しているロボットの情報を削除する
					cocoroboApi.deleteCocoroboInfoRecord(uid);
					break;
				case CocoroboCGIApi.CODE_NOT_LOGIN:
					// 再ログインしてみる
					if (cocorobo == null) {
						showErrorMessage("ERROR_NOT_LOGIN");
						return false;
					}
					// ログインリクエスト送信
					errorCode = cocoroboApi.RequestLogin(cgiUrl, mac, uid, pwd);
					if (isSuccessCode(errorCode)) {
						response = cocoroboApi.getErrorCode(cgiUrl, mac);
						errorCode = cocoroboApi.extractAuthStatus(response);
					}
					break;
				default:
					break;
				}
			}
			if (!isSuccessCode(errorCode)) {

				// RES_FAILED is left without a message and the method returns true, so polling
				// carries on.
				if (errorCode != CocoroboCGIApi.CODE_RES_FAILED) {
					showErrorMessage(errorCode);
					result = false;
				}
			} else {
				// エラー情報を取得
				String errorStatus;
				try {
					JSONObject json = new JSONObject(response);
					// Status FFFF means no robot error; if the key is missing, getString throws
					// and the case is reported as an other error.
					errorStatus = json.getString("Status");
				} catch (JSONException e) {
					Log.e(TAG, "onExecuteGetErrorCode: " + e.toString());
					showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
					return false;
				}

				// "FFFF"以外はロボットのエラーとして扱う
				if (errorStatus == null || !errorStatus.equals("FFFF")) {
					// Unlike showErrorMessage(int), this path does not stop the polling thread
					// before the dialog is requested.
					Message msg = Message.obtain();
					msg.what = CocoroboCGIApi.CODE_ANY_ERROR;
					msg.obj = errorStatus;
					handleError.sendMessage(msg);

					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * ログイン処理を行う
	 * ・ログイン処理を行う。<br>
	 * 呼び出しの引数にコチョロボ情報。コチョロボ通信用クラスのインスタンスを渡す。
	 */
	protected int onExecuteLogin() {
		// Uses the fields set in onCreate, so a robot record is needed; onResume checks for one
		// first.
		return super.onExecuteLogin(cocorobo, cocoroboApi);
	}

	/**
	 * ログアウト処理を行う
	 * ・ログアウト処理を行う。
	 * 呼び出しの引数にコチョロボ情報。コチョロボ通信用クラスのインスタンスを渡す。
	 */
	protected void onExecuteLogout() {
		super.onExecuteLogout(cocorobo, cocoroboApi);
	}

	protected void startPollingThread() {
		// The null check stops a second thread from starting; the cancel flag is cleared after
		// start, and the thread's first 2-second sleep leaves time for that before the loop reads
		// it.
		if (thPolling == null) {
			thPolling = new Thread(this);
			thPolling.start();
			isThreadCancelled = false;
		}
	}

	protected void stopPollingThread() {
		// The flag is set before the interrupt so a loop between its checks still stops, and the
		// reference is dropped so the next start creates a fresh thread.
		isThreadCancelled = true;

		if (thPolling != null) {
			thPolling.interrupt();
			thPolling = null;
		}
	}

	protected boolean isThreadCancelled() {
		return isThreadCancelled;
	}

	protected void setThreadCancelled(boolean isThreadCancelled) {
		this.isThreadCancelled = isThreadCancelled;
	}

	/**
	 * エラーメッセージを表示する
	 * ・引数の文字列からエラーメッセージを表示する
	 * @param jsonResult	エラーの文字列
	 * @return	処理結果：true:表示成功　false:エラー
	 */
	protected boolean showErrorMessage(String jsonResult) {
		boolean result = true;

		// Maps the server's error strings to codes; null counts as an other error, and an
		// unrecognized string shows nothing and returns false.
		if (jsonResult == null) {
			showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
		} else {
			if (jsonResult.equals("ERROR_NOT_LOGIN")) {
				showErrorMessage(CocoroboCGIApi.CODE_NOT_LOGIN);
			} else if (jsonResult.equals("ERROR_INVALID_PASSWORD")) {
				showErrorMessage(CocoroboCGIApi.CODE_PASSWORD_ERROR);
			} else if (jsonResult.equals("ERROR_UID")) {
				showErrorMessage(CocoroboCGIApi.CODE_UID_ERROR);
			} else if (jsonResult.equals("ERROR_ALREADY_LOGIN")) {
				showErrorMessage(CocoroboCGIApi.CODE_ALREADY_LOGIN);
			} else if (jsonResult.equals("ERROR_CGI_RESERVED")) {
				showErrorMessage(CocoroboCGIApi.CODE_CGI_RESERVED);
			} else if (jsonResult.equals("RES_FAILED")) {
				showErrorMessage(CocoroboCGIApi.CODE_RES_FAILED);
			} else if (jsonResult.equals("ERROR_TIME_OUT")) {
				showErrorMessage(CocoroboCGIApi.CODE_TIME_OUT);
			} else if (jsonResult.equals("ERROR_OTHER")) {
				showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * エラーメッセージを表示する
	 * ・引数の数値に応じたエラーメッセージを表示する
	 * @param errorCode	エラーコード
	 */
	protected void showErrorMessage(int errorCode) {
		// Success codes are ignored. Codes that isResFailedCode accepts keep polling alive; all
		// other codes stop polling first.
		if (!isSuccessCode(errorCode)) {
			if (!isResFailedCode(errorCode)) {
				// スレッドを停止する
				stopPollingThread();
			}

			// Sending through the handler lets this be called from the polling thread while the
			// dialog or toast is created on the handler's thread.
			handleError.sendEmptyMessage(errorCode);
		}
	}

	/**
	 * モードセレクト画面に戻るダイアログを表示する
	 * ・引数の数値に応じたメッセージを表示して、表示後モード選択画面へ戻る
	 * 画面終了中の場合はアラートを表示しない
	 * @param errorCode	エラーコード
	 */
	@SuppressWarnings("deprecation")
	private void showBackModeSelectDialog(int errorCode){
		// Skipped while the activity is finishing, so no dialog opens on a closing screen; codes
		// without a case fall back to the RES_FAILED text.
		if(!this.isFinishing()) {
			String message = null;
			int messageId = 0;
			switch (errorCode) {
			case CocoroboCGIApi.CODE_UID_ERROR:
				messageId = R.string.alert_other_error;
				break;
			case CocoroboCGIApi.CODE_PASSWORD_ERROR:
				messageId = R.string.alert_illegal_password;
				break;
			case CocoroboCGIApi.CODE_ALREADY_LOGIN:
				messageId = R.string.alert_someone_already_loggedin;
				break;
			case CocoroboCGIApi.CODE_NOT_LOGIN:
				messageId = R.string.alert_other_error;
				break;
			case CocoroboCGIApi.CODE_CGI_RESERVED:
				messageId = R.string.alert_cgi_block_mode;
				break;
			case CocoroboCGIApi.CODE_OTHER_ERROR:
				messageId = R.string.alert_other_error;
				break;
			case CocoroboCGIApi.CODE_PAIRING_FAILED:
				messageId = R.string.alert_failed_pairing;
				break;
			case CocoroboCGIApi.CODE_RES_FAILED:
				messageId = R.string.alert_res_failed;
				break;
			case CocoroboCGIApi.CODE_TIME_OUT:
				// タイムアウト
				messageId = R.string.alert_not_response;
				break;
			case CocoroboCGIApi.CODE_ANY_ERROR:
				// ロボットのエラー
				messageId = R.string.alert_check_error;
				break;
			case CODE_BATTERY_ERROR:
				messageId = R.string.alert_battery_error;
				break;
			default:
				messageId = R.string.alert_res_failed;
				break;
			}

			CustomDialogBuilder stopNotice = new CustomDialogBuilder(this);
			message = getString(messageId);

			stopNotice.setAlertMessage(message);
			CustomDialogBuilder.OnReactionListener onClick = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					// OK and cancel both leave for mode select and clear the flag that holds back
					// polling in onResume.
					callModeSelectActivity();
					isShowingErrorMessage = false;
				}
			};
			stopNotice.setPositiveButton(onClick);
			stopNotice.setOnCancelListener(onClick);

			// Set before show, so a resume while the dialog is up does not restart polling.
			isShowingErrorMessage = true;
			Dialog dialog = stopNotice.create();
			dialog.show();
		}
	}

	/**
	 * ロボットのエラーを表示してモードセレクト画面に戻るダイアログを表示する
	 * ・引数の数値に応じたメッセージにエラー内容を付けて表示して、表示後モード選択画面へ戻る
	 * 画面終了中の場合はアラートを表示しない
	 * @param errorCode	エラーコード
	 * @param error	ロボットのエラー内容
	 */
	@SuppressWarnings("deprecation")
	private void showCocoroboErrorDialog(int errorCode, String error) {
		if(!this.isFinishing()) {
			String message = null;
			int messageId = 0;
			switch (errorCode) {
			case CocoroboCGIApi.CODE_ANY_ERROR:
				// ロボットのエラー
				messageId = R.string.alert_check_error;
				break;
			default:
				messageId = R.string.alert_res_failed;
				break;
			}

			CustomDialogBuilder stopNotice = new CustomDialogBuilder(this);
			String errorMessage = getString(messageId);
			// The robot's status string is appended in parentheses after the localized text; a
			// null status prints as null.
			message = errorMessage + " (" + error + ")";

			stopNotice.setAlertMessage(message);
			CustomDialogBuilder.OnReactionListener onClick = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					callModeSelectActivity();
					isShowingErrorMessage = false;
				}
			};
			stopNotice.setPositiveButton(onClick);
			stopNotice.setOnCancelListener(onClick);

			isShowingErrorMessage = true;
			Dialog dialog = stopNotice.create();
			dialog.show();
		}
	}

	/**
	 * モードセレクト画面に戻るActivityを呼び出す
	 */
	private void callModeSelectActivity() {
		// モードセレクト画面へ遷移
		Intent intent = new Intent(getApplicationContext(),ModeSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * バッテリーの画像を変更する
	 * ・引数の残量に応じたバッテリーの画像をセットする
	 * @param batteryPercent	バッテリーの残量
	 */
	public void updateBatteryImage(int batteryPercent) {
		// Both the menu bar and the robot record are needed, or the reading is dropped; the value
		// is also saved on the shared robot record.
		if (menuBar != null && cocorobo != null) {
			menuBar.updateBattery(batteryPercent);

			cocorobo.BatteryRemainPercent = batteryPercent;
		}
	}

	@Override
	public void actionScreenOff() {
		// スレッドを停止する
		stopPollingThread();

		// ログアウト処理
		onExecuteLogout();
	}

	/**
	 * バッテリーの画像を変更する（バッテリー充電の画面の場合）
	 * ・引数の残量に応じたバッテリーの画像をセットする<br>
	 * 残量が0～100の範囲外の場合は不明な状態を示す画像にする
	 * @param batteryPercent	バッテリーの残量
	 */
	public void updateBatteryImageForBatteryScreen(int batteryPercent) {
		if (menuBar != null) {
			// Out-of-range values are drawn as -1, which MenuBar shows as unknown, but the raw
			// value is stored on the robot record; for example, 120 shows the unknown image and
			// stores 120.
			if (batteryPercent >= 0 && batteryPercent <= 100) {
				menuBar.updateBatteryForBatteryScreen(batteryPercent);
			} else {
				menuBar.updateBatteryForBatteryScreen(-1);
			}
			cocorobo.BatteryRemainPercent = batteryPercent;
		}
	}

	/**
	 * エラーメッセージを表示しているかの確認
	 * ・以下の変数の内容を返す<br>
	 * ・isShowingErrorMessage
	 * @return	isShowingErrorMessage	エラーメッセージを表示しているかのフラグ
	 */
	public boolean isShowingErrorMessage() {
		return isShowingErrorMessage;
	}


	/**
	 * 横向きになっているかの判定
	 * @return	横向きチェック結果：true:横向き　false:縦向き
	 */
	protected boolean isLandscape() {
		Display disp = getWindowManager().getDefaultDisplay();
		int x = disp.getWidth();
		int y = disp.getHeight();
		// Compares the default display's width with its height; a square display counts as
		// portrait.
		return x > y;
	}


}
