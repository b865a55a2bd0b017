/*
 * Hosts a full-screen WebView that loads the cloud address from resources and connects its page
 * scripts to a CloudJs object exposed under the name "jsif". Progress and alert dialogs are driven
 * by a Handler whose messages carry a string command in obj. That handler is given to CloudJs and
 * is also posted to when an alert closes, so every dialog change runs on the main thread. The
 * start page loads on the first gain of window focus rather than in onCreate. A partial wake lock
 * is acquired in onCreate and released in onDestroy, and the back key either finishes the activity
 * or sends the page to the home path.
 */
package jp.co.welrirel.cocorobosquare.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.debug.Log;

public class CloudMainActivity extends android.app.Activity implements
		android.view.View.OnTouchListener, View.OnLongClickListener {
	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	private final String TAG = CloudMainActivity.class.getName();
	/**
	 * Search dialog shown on the "show" command; cancelling it or pressing its button stops the
	 * CloudJs thread and finishes the activity.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt for each IR or search step and set to null by dismissIRProgress, so null means no IR
	 * dialog exists.
	 */
	private ProgressDialog irProgressDialog;
	/**
	 * Holds at most one alert, because showAlertDialog dismisses any previous one before building
	 * a new one.
	 */
	private android.app.AlertDialog alertDialog;
	private CloudJs cloudObj;
	/**
	 * URL loaded when an alert raised by page script closes, so the page's alertdialogdefault
	 * function runs as its callback.
	 */
	public static final String JSDefaultCallback = "javascript:alertdialogdefault()";
	private Handler handle;

	/**
	 * Guards the startup load so that later focus changes do not reload the page.
	 */
	private boolean didLoadStartupURL;
	private PowerManager.WakeLock wakeLock;

	private WebView cloudMainWebView;
	private CustomWebViewClient customWebViewClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_main);

		// Initialize
		didLoadStartupURL = false;

		// WebViewClient変数の初期化
		this.customWebViewClient = new CustomWebViewClient(this);

		// UI(WebView)設定
		this.cloudMainWebView = this
				.findViewById(R.id.cloud_main_webview);
		// This same client instance also builds the headers for the startup and back-key loads,
		// and it receives cloudObj once the handler exists.
		this.cloudMainWebView.setWebViewClient(this.customWebViewClient);

		this.cloudMainWebView.setHorizontalScrollBarEnabled(false);
		this.cloudMainWebView.setVerticalScrollBarEnabled(false);
		this.cloudMainWebView.setOnTouchListener(this);
		this.cloudMainWebView.setOnLongClickListener(this);

		android.webkit.WebSettings webkitSettings = this.cloudMainWebView
				.getSettings();
		webkitSettings.setJavaScriptEnabled(true);
		webkitSettings.setBuiltInZoomControls(true);
		webkitSettings.setSupportZoom(true);
		webkitSettings.setSavePassword(false);

		webkitSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// With caching off, every page load is fetched again from the network.
		webkitSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webkitSettings.setLightTouchEnabled(true);
		webkitSettings.setDisplayZoomControls(false);
		webkitSettings.setMinimumFontSize(1);
		webkitSettings.setMinimumLogicalFontSize(1);

		// Js呼び出し用クラスのインスタンス作成
		this.cloudObj = new CloudJs(this, this.cloudMainWebView);
		// Js連携設定
		this.cloudMainWebView.addJavascriptInterface(this.cloudObj, "jsif");

		this.cloudMainWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.v(TAG, "onJsAlert: url::" + url + ", message:: " + message);
				// A script alert() is shown as a native dialog instead, and the JS result is
				// confirmed at once so the page script is not left waiting. Returning true stops
				// the WebView from showing its own dialog.
				showAlertDialog(message, JSDefaultCallback);
				result.confirm();
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("OsotoWebApplication", cm.message()
						+ " - line: " + cm.lineNumber() + " of "
						+ cm.sourceId());
				// Returning true marks the console message as handled after it has been logged.
				return true;
			}
		});

		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.home_search));

		// Cancelling the search dialog ends the whole activity, unlike the IR dialogs below, which
		// only close themselves.
		this.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// progressdialogの外側をクリックしても検索中を停止
					@Override
					public void onCancel(DialogInterface dialog) {
						cloudObj.stopThread();
						finish();
					}
				});

		String cancel = this.getString(R.string.alert_cancel);

		this.progressDialog.setButton(
				android.content.DialogInterface.BUTTON_NEGATIVE, cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// CoCoroboの検索処理を停止
						cloudObj.stopThread();

						// Activityを終了
						finish();
					}
				});

		// Created on the main thread in onCreate, so messages posted from CloudJs run their UI
		// work here. msg.obj must not be null, because toString() is called on it, and strings
		// that match no branch are ignored.
		handle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj.toString().equals("show")) {
					progressDialog.show();
				} else if (msg.obj.toString().equals("startFindCOCOROBO")) {
					// Each step dismisses the IR dialog before it, so only one is ever shown.
					dismissIRProgress();
					irProgressDialog = new ProgressDialog(
							CloudMainActivity.this);
					irProgressDialog
							.setMessage(getString(R.string.alert_please_wait));
					irProgressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								// progressdialogの外側をクリックしても検索中を停止
								@Override
								public void onCancel(DialogInterface dialog) {
									// CoCoroboの検索処理を停止
									cloudObj.stopThread();
									irProgressDialog.dismiss();
								}
							});

					String cancel = getString(R.string.alert_cancel);

					irProgressDialog.setButton(
							android.content.DialogInterface.BUTTON_NEGATIVE,
							cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// CoCoroboの検索処理を停止
									cloudObj.stopThread();

									// ダイアログを閉じる
									irProgressDialog.dismiss();
								}
							});
					irProgressDialog.show();
				} else if (msg.obj.toString().equals("startStudyIR")) {

					Log.v(TAG, "ProgressDialog is Showed(Plase wait)");
					dismissIRProgress();
					irProgressDialog = new ProgressDialog(
							CloudMainActivity.this);
					irProgressDialog
							.setMessage(getString(R.string.alert_please_wait));
					// Has no cancel path, so it stays up until a later "studyIR" or "stop" command
					// replaces or dismisses it.
					irProgressDialog.setCancelable(false);
					irProgressDialog.show();
				} else if (msg.obj.toString().equals("studyIR")) {
					Log.v(TAG, "ProgressDialog is Showed(Plase push button)");
					dismissIRProgress();
					irProgressDialog = new ProgressDialog(
							CloudMainActivity.this);
					irProgressDialog
							.setMessage(getString(R.string.alert_please_push));
					irProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cloudObj.stopThread();
							dismissIRProgress();
						}
					});
					String cancel = getString(R.string.alert_cancel);
					irProgressDialog.setButton(
							DialogInterface.BUTTON_NEGATIVE, cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cloudObj.stopThread();
									dismissIRProgress();
								}
							});
					// Here both cancel routes also clear the field through dismissIRProgress.
					irProgressDialog.setCancelable(true);
					irProgressDialog.show();
				} else if (msg.obj.toString().equals("stop")) {
					// "stop" closes the search and IR dialogs but leaves any alert dialog open.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					dismissIRProgress();
				} else if (msg.obj.toString().equals("closeDialog")) {
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
						alertDialog = null;
					}
					// Reverses the setEnabled(false) done in showAlertDialog, even when no alert
					// was showing.
					cloudObj.setEnabled(true);
				}
			}
		};
		// CloudJs gets the handler only after the handler is built, and the WebView client gets
		// cloudObj last.
		this.cloudObj.setHandle(handle);
		this.customWebViewClient.setCloudJS(cloudObj);

		// PartialWakeLockの設定(有効)
		this.setPartialWakeLockEnabled(true);
	}

	/**
	 * 赤外線送受信中ダイアログが表示中の場合、表示を解除する.
	 */
	private void dismissIRProgress() {
		// The field is cleared even when the dialog is not showing, so the next check always
		// starts from null.
		if (irProgressDialog != null && irProgressDialog.isShowing()) {
			irProgressDialog.dismiss();
		}
		irProgressDialog = null;
	}

	/**
	 * アラートダイアログを表示する
	 * 
	 * @param message
	 *            アラートに表示するメッセージ
	 * @param callback
	 *            Jsコールバック(nullの場合は、特定のメッセージを除きActivityを終了する)
	 */
	public void showAlertDialog(String message, final String callback) {
		Log.v(TAG, "Show alert dialog");
		Log.i(this.TAG, "message : " + message);
		Log.i(this.TAG, "callback: " + callback);

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = null;

		final CustomDialogBuilder builder = new CustomDialogBuilder(
				this);

		// One listener serves both the positive button and cancel, so closing the alert either way
		// takes the same path.
		CustomDialogBuilder.OnReactionListener closeAlertListener = new CustomDialogBuilder.OnReactionListener() {
			@Override
			public void reaction() {
				cloudObj.setEnabled(true);
				if (alertDialog != null
						&& alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog = null;
				// コールバックが無い場合finishする or コールバックの処理を実行させる
				if (callback == null) {
					// With a null callback, the update and other-error messages leave the activity
					// open. Any other message flags the close, posts "stop" and finishes. Alerts
					// from page script always pass JSDefaultCallback and so take the loadUrl
					// branch instead.
					if (!message
							.equals(getString(R.string.alert_update_cocorobo))
							&& !message
									.equals(getString(R.string.alert_other_error))) {
						cloudObj.canCloseWebViewByCloud = true;
						Message msg = new Message();
						msg.obj = "stop";
						// メッセージキューへの登録をhandlerで行う
						handle.sendMessage(msg);
						finish();
					}
				} else {
					cloudMainWebView.loadUrl(callback);
				}
			}
		};

		builder.setPositiveButton(closeAlertListener);
		builder.setOnCancelListener(closeAlertListener);

		builder.setAlertMessage(message);

		// CloudJs stays disabled while the alert is up, until the listener or a "closeDialog"
		// command enables it again.
		cloudObj.setEnabled(false);

		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// 戻るキー: トップレベルの画面ではActivityを終了し、それ以外の画面ではホーム画面をロードする
		boolean result;
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;
			String cloudAddress = null;
			if (cloudAddress == null || cloudAddress.equals("")) {
				cloudAddress = this.getString(R.string.cloud_address);
			}
			String cloudPath = this.cloudMainWebView.getUrl();
			// If no page has loaded yet, there is nothing to go back to, so the activity finishes.
			if (cloudPath == null) {
				finish();
			} else {
				Log.d(this.TAG, "onKeyDown(Back): Current URL = " + cloudPath);
				// Top-level pages are the exact cloud address or URLs under home/,
				// licenseagreement/, setting/pairing/, setting/pairingcancel/complete and error/.
				// For example, the address followed by "home/list" finishes, while the address
				// followed by "setting/other" loads home.
				if (cloudPath.equals(cloudAddress)
						|| cloudPath.startsWith(cloudAddress + "home/")
						|| cloudPath.startsWith(cloudAddress
								+ "licenseagreement/")
						|| cloudPath.startsWith(cloudAddress + "setting/pairing/")
						|| cloudPath.startsWith(cloudAddress + "setting/pairingcancel/complete")
						|| cloudPath.startsWith(cloudAddress + "error/")) {
					finish();
				} else {

					// Home is loaded with the same headers as the startup load.
					cloudMainWebView.loadUrl(cloudAddress + "home/",
							this.customWebViewClient
									.createHTTPHeader(this.cloudMainWebView));
				}
			}
			break;
		default:
			// All other keys keep the default behaviour.
			result = super.onKeyDown(keycode, event);
		}
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The page loads only once the window has focus and the WebView exists. The flag set
		// afterwards stops refocusing from reloading it.
		if (hasFocus && cloudMainWebView != null && !didLoadStartupURL) {

			String cloudAddress = null;
			if (cloudAddress == null || cloudAddress.equals("")) {
				cloudAddress = this.getString(R.string.cloud_address);
			}
			cloudMainWebView.loadUrl(cloudAddress,
					this.customWebViewClient
							.createHTTPHeader(this.cloudMainWebView));
			Log.d(TAG, "Cloud Address : " + cloudAddress);
			didLoadStartupURL = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped and both clients are detached before destroy, so no callbacks reach
		// the finishing activity. The field is then nulled.
		this.cloudMainWebView.stopLoading();
		this.cloudMainWebView.setWebChromeClient(null);
		this.cloudMainWebView.setWebViewClient(null);
		this.cloudMainWebView.destroy();
		this.cloudMainWebView = null;

		// PartialWakeLockの設定(無効)
		this.setPartialWakeLockEnabled(false);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Scrollbars are turned off again on every touch. Returning false lets the WebView still
		// handle scrolling and zoom.
		if (v.equals(cloudMainWebView)) {
			cloudMainWebView.setHorizontalScrollBarEnabled(false);
			cloudMainWebView.setVerticalScrollBarEnabled(false);
		}
		return false;
	}

	/**
	 * Returning true consumes the long press, so the WebView's own long-press handling does not
	 * run.
	 */
	public boolean onLongClick(View v) {
		// WebViewのlongクリックを禁止
		return true;
	}

	/**
	 * 引数のフラグに対応したWakeLockの設定を行います。 本メソッドではWakeLock.PARTIAL_WAKE_LOCKの設定のみ、
	 * 「有効」「無効」の切り替えを行います。
	 * 
	 * @param enabled
	 *            有効性。
	 */
	private void setPartialWakeLockEnabled(boolean enabled) {
		// The lock is created once and reused. It is acquired with no timeout, so the CPU stays
		// awake even with the screen off until release is called.
		if (this.wakeLock == null) {
			PowerManager powerManager = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}
		if (enabled) {
			Log.v(TAG, "Set PartialWakeLock enabled.");
			this.wakeLock.acquire();
		} else {
			Log.v(TAG, "Set PartialWakeLock disabled.");
			// Called from onDestroy to balance the acquire done in onCreate.
			this.wakeLock.release();
		}
	}
}
