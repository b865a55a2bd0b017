/*
 * Records a voice message of up to 30 seconds, lets the user play it back, and then uploads it and
 * registers it as a reserved message on the selected device for the month, day, hour and minute
 * passed in the launching intent. Recording and playback each run on a worker thread
 * (thRecordAndPlay) that polls every 40 ms and updates the progress bar. Every visible change is
 * posted as a message to handleChangeScreen, which applies it on the main thread. The threads and
 * the main thread share processMode, recTime, isStopRecord and isAllowingChangeActivity.
 * stopRecordAndPlay ends a worker by setting isStopRecord and interrupting it. The upload runs on
 * a separate thread: it streams the WAV file, then calls substitutionSpeech, and on success shows
 * a toast and opens ReservationActivity.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.cgiapi.RecordingAPI;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.common.WavRecorder;

/**
 * The activity itself is the click and touch listener for its four action buttons; the menu bar
 * buttons get their own click listener plus this touch listener. At most one recording or playback
 * thread is referenced at a time.
 */
public class ReservationRecordActivity extends MenuActivity implements Runnable, View.OnClickListener, View.OnTouchListener {

	/* 録音時間 */
	/** 録音最短時間 */
	private static final long MIN_RECORD_TIME = 100;
	/** 録音最長時間 */
	private static final long MAX_RECORD_TIME = 30000;
	
	/* 待機時間 */
	/** 待機時間 */
	private static final long SLEEP_RECORD_DURATION = 40;

	/* 処理モード */
	/** 処理モード：処理なし */
	private static final int MODE_NONE		= 0;
	/** 処理モード：録音 */
	private static final int MODE_RECORD	= 1;
	/** 処理モード：再生 */
	private static final int MODE_PLAY		= 2;
	
	/* レイアウト種別 */
	/** 初期表示 */
	private static final int LAYOUT_FIRST		= 0;
	/** 録音再生中*/
	private static final int LAYOUT_PLAYING = 1;
	/** 録音後 */
	private static final int LAYOUT_LAST = 2;
	/** 送信中 */
	private static final int LAYOUT_SENDING = 3;
	
	/* 各種ID定数定義 */
	/** ID:ボタン登録ボタン表示 */
	private static final int BUTTON_REGIST_VISIBLE = 0;
	/** ID:ボタン登録ボタン非表示 */
	private static final int BUTTON_REGIST_INVISIBLE = 1;
	/** ID:ボタン録音ボタン表示 */
	private static final int BUTTON_RECORD_VISIBLE = 2;
	/** ID:ボタン録音ボタン非表示 */
	private static final int BUTTON_RECORD_INVISIBLE = 3;
	/** ID:ボタン録音停止ボタン表示 */
	private static final int BUTTON_STOP_VISIBLE = 4;
	/** ID:ボタン録音停止ボタン非表示 */
	private static final int BUTTON_STOP_INVISIBLE = 5;
	/** ID:ボタン再生ボタン表示 */
	private static final int BUTTON_PLAY_VISIBLE = 6;
	/** ID:ボタン再生ボタン非表示 */
	private static final int BUTTON_PLAY_INVISIBLE = 7;
	/** ID:プログレスバー */
	private static final int PROGRESS_BAR = 8;
	/** ID:登録完了トースト表示 */
	private static final int TOAST_REGIST_SUCCEED = 11;
	/** ID:録音データ破棄ダイアログ表示 */
	private static final int ALERT_DISCARD_VOICE = 13;
	/** ID:登録ボタン有効化 */
	private static final int BUTTON_REGISTER_ENABLE = 14;
	/** ID:登録ボタン無効化 */
	private static final int BUTTON_REGISTER_DISABLE = 15;
	/** ID:全ボタン有効化 */
	private static final int BUTTON_ENABLED_TRUE = 16;
	/** ID:全ボタン無効化 */
	private static final int BUTTON_ENABLED_FALSE = 17;

	/* View宣言 */
	/** 更新ボタン */
	private Button btnUpdate;
	/** 録音ボタン */
	private Button btnRecord;
	/** 録音停止ボタン */
	private Button btnStop;
	/** 再生ボタン */
	private Button btnPlay;
	/** プログレスバー */
	private ProgressBar progressBar;
	
	/**
	 * Kept as the root so onConfigurationChanged can clear it and inflate the other layout into it
	 * without calling setContentView again.
	 */
	private LinearLayout mainLayout;
	
	/**
	 * Looked up again after every inflation, because the old views are discarded on rotation.
	 */
	private MenuBar menuBar;

	//フィールド変数
	/** 録音経過時間 */
	private long recTime;
	/** プログレスバー位置 */
	private int progressTime;
	/** 処理モード */
	private int processMode;
	/** アクティビティ遷移フラグ */
	private boolean isAllowingChangeActivity;
	
	/** 現在選択しているCOCOROBOの情報 */
	private COCOROBOInfo cocorobo;
	
	/** 再生/録音スレッド */
	private Thread thRecordAndPlay;
	/**
	 * Written on the main thread by stopRecordAndPlay and read by the worker loops; each start
	 * resets it to false.
	 */
	private boolean isStopRecord;
	
	/**
	 * Created once in init; the same recorder holds the file that is recorded, played back and
	 * uploaded.
	 */
	private WavRecorder wavRecorder;
	
	/**
	 * Last touch action seen by onTouch; only read there.
	 */
	private int action;
	/** 録音データ削除ダイアログ */
	private AlertDialog dialogDiscardRecData;
	/** Toast宣言 */
	private Toast toast;
	/** 予約更新に必要なCOCOROBO情報 */
	private String cgiUrl;
	/**
	 * Taken from the selected device info and passed to both APIs.
	 */
	private String phoneMacAddress;
	/**
	 * The date and time fields hold the decimal text of the intent ints; an absent extra leaves
	 * the text of NOT_SET_VALUE.
	 */
	private String reserveMonth;
	private String reserveDay;
	private String reserveHour;
	private String reserveMinute;
	
	/** CGI API関連 */
	private RecordingAPI recordingApi;
	/**
	 * Used for the second upload step, which registers the reserved message.
	 */
	private CocoroboCGIApi cocoroboApi;
	
	/** 音声メッセージ更新/登録ボタン表示判定 */
	private boolean isShowingUpdateButton;
	
	/**
	 * True from clickUpdateButton until the upload thread ends; onConfigurationChanged uses it to
	 * put the sending layout back after rotation.
	 */
	private boolean isSendingData;
	/**
	 * Gate for onClick. Record, stop and play reopen it at once; the update button leaves it
	 * closed until the upload thread reports a failure.
	 */
	private boolean isClickable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The first layout is chosen from the current orientation; later changes are handled by
		// onConfigurationChanged.
		if (isLandscape()) {
			// 選択された画面向きが横だった場合
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_reserve_record_land, null);
		} else {
			// 縦だった場合
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_reserve_record, null);
		}
		setContentView(mainLayout);
		
		// 選択されたCOCOROBOの情報を取得
		cocorobo = getCocorobo();
		
		// With no selected device the activity leaves through moveModeSelectDisplay and returns
		// before any view is looked up or init runs.
		if (cocorobo == null) {
			moveModeSelectDisplay();
			return;
		} 
		else {
			
			// 選択されたCOCOROBOの情報を取得
			cocoroboApi = getCocoroboApi();
			cgiUrl = cocorobo.getCgiUrl();
			phoneMacAddress = cocorobo.PhoneMACAddress;
			recordingApi = new RecordingAPI(this, cgiUrl, phoneMacAddress);
		}
		
		//初期処理実施
		Intent intentReserveMessage = getIntent();
		// Chooses the update or register label that getLayoutViews applies to btnUpdate.
		isShowingUpdateButton = intentReserveMessage.getBooleanExtra(ReserveMessageActivity.KEY_REGISTER_FLAG, false);
		reserveMonth = String.valueOf(intentReserveMessage.getIntExtra(ReserveMessageActivity.KEY_RESERVE_MONTH, ReserveMessageActivity.NOT_SET_VALUE));
		reserveDay = String.valueOf(intentReserveMessage.getIntExtra(ReserveMessageActivity.KEY_RESERVE_DAY, ReserveMessageActivity.NOT_SET_VALUE));
		reserveHour = String.valueOf(intentReserveMessage.getIntExtra(ReserveMessageActivity.KEY_RESERVE_HOUR, ReserveMessageActivity.NOT_SET_VALUE));
		reserveMinute = String.valueOf(intentReserveMessage.getIntExtra(ReserveMessageActivity.KEY_RESERVE_MINUTE, ReserveMessageActivity.NOT_SET_VALUE));
		// Must run before init, which sets the progress bar maximum on the view found here.
		getLayoutViews();
		init();

		//電池残量数画像の表示
		batteryLevel = getIntent().getIntExtra("BATTERY", -1);
		// batteryLevel falls back to -1 when the extra is missing.
		updateBatteryImage(batteryLevel);
		//レイアウト表示
		showLayout(LAYOUT_FIRST);

		// Applied directly so the button is hidden at once, before the handler processes the
		// queued layout messages.
		btnUpdate.setVisibility(View.INVISIBLE);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//少し待ってから録音・再生を停止
		try {
			// A 100 ms pause on the main thread lets recTime of a just-started recording pass
			// MIN_RECORD_TIME, so the stop below is not skipped.
			Thread.sleep(100);
			stopRecordAndPlay();
		} catch(InterruptedException e) {}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//少し待ってから録音・再生を停止
		try {
			// Same pause and stop as in onPause, for when onStop is reached without it.
			Thread.sleep(100);
			stopRecordAndPlay();
		} catch(InterruptedException e) {}
	}
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event) {
		// The back key is always consumed here; other keys go to the superclass.
		boolean processed = false;
		
		// BackKeyが押された場合
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 処理を実施
			backProcess();
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		
		return processed;
	}
	
	@Override
	protected void backProcess() {
		// While recording or playing, back only stops the worker; navigation happens on the next
		// press.
		if (processMode == MODE_RECORD) {
			stopRecordAndPlay();
		} else if (processMode == MODE_PLAY) {
			stopRecordAndPlay();
		} else {
			//遷移可能ならReserveMessageActivityに戻る
			if (isAllowingChangeActivity) {
				callReservationMessageActivity();
			} else {
				//録音データ破棄ダイアログを表示
				changeUI(ALERT_DISCARD_VOICE);
			}
		}
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// A tap is handled only while isClickable is true, which keeps the update button from
		// starting a second upload.
		if(isClickable) {
		
			isClickable = false;
			
			//更新ボタン
			if (v.equals(btnUpdate)) {
				// The button stays disabled and isClickable stays false; only a failure path in
				// the upload thread sets isClickable back.
				btnUpdate.setEnabled(false);
				clickUpdateButton();
			}
			//録音ボタン
			else if (v.equals(btnRecord)) {
				startRecording();
				isClickable = true;
			}
			//録音停止ボタン
			else if (v.equals(btnStop)) {
				clickStop();
				isClickable = true;
			}
			//再生ボタン
			else if (v.equals(btnPlay)) {
				startPlaying();
				isClickable = true;
			}
				
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Orientation values other than portrait or landscape fall back to the portrait layout.
		int orientation = newConfig.orientation;

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mainLayout.removeAllViews();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			inflater.inflate(R.layout.home_reserve_record, mainLayout);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inflater.inflate(R.layout.home_reserve_record_land, mainLayout);
		} else {
			inflater.inflate(R.layout.home_reserve_record ,mainLayout);
		}
		// Rebinds the fields and listeners to the newly inflated views; the old references are
		// stale after removeAllViews.
		getLayoutViews();

		updateBatteryImage(batteryLevel);
		// 現在の状態に応じたレイアウトを表示
		if( processMode == MODE_RECORD || processMode == MODE_PLAY ) {
			showLayout(LAYOUT_PLAYING);
		} else if( isAllowingChangeActivity ) {
			showLayout(LAYOUT_FIRST);			
		} else {
			showLayout(LAYOUT_LAST);
		}
		// progressTime is the last value the handler applied, so the new bar shows the same
		// second.
		updateProgressBar(progressTime);
		// Posted after the layout above, so its queued messages are applied later and take
		// precedence.
		if (isSendingData) {
			showLayout(LAYOUT_SENDING);
		}
	}

	
	//初期処理
	/**
	 * <pre>
	 *  初期処理
	 * </pre>
	 */
	private void init() {

		wavRecorder = new WavRecorder(getApplicationContext());

		// Stays true until a recording succeeds; while it is true, back and menu taps navigate
		// without the discard dialog.
		isAllowingChangeActivity = true;
		isSendingData = false;

		//録音経過時間の初期値
		recTime = MAX_RECORD_TIME;
		
		isClickable = true;
		

		// Toast生成とレイアウト設定
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		//ProgressBar設定 
		progressBar.setMax((int)MAX_RECORD_TIME/1000);
	}
	
	
	/**
	 * MenuBar用リスナーを設定する
	 */
	private void setMenuBarClickListener() {
		// One listener serves all five menu buttons, and the tapped view tells them apart.
		View.OnClickListener clickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAllowingChangeActivity) {
					if (v.equals(menuBar.btnYoyaku)) {
						menuBar.clickYoyaku();
					} else if (v.equals(menuBar.btnCharge)) {
						menuBar.clickCharge();
					} else if (v.equals(menuBar.btnHome)) {
						menuBar.clickHome();
					} else if (v.equals(menuBar.btnSettings)) {
						menuBar.clickSettings();
					} else if (v.equals(menuBar.btnHelp)) {
						menuBar.clickHelp();
					}
				} else {
					// When a recording is kept, the tapped button travels in msg.obj so the
					// dialog's confirm action can repeat that menu action.
					Message msg = handleChangeScreen.obtainMessage(ALERT_DISCARD_VOICE, v);
					handleChangeScreen.sendMessage(msg);
				}
			}
		};
		
		menuBar.btnYoyaku.setOnClickListener(clickedListener);
		menuBar.btnCharge.setOnClickListener(clickedListener);
		menuBar.btnHome.setOnClickListener(clickedListener);
		menuBar.btnSettings.setOnClickListener(clickedListener);
		menuBar.btnHelp.setOnClickListener(clickedListener);
	}
	
	
	/**
	 * XMLからViewの情報の取得を実施
	 */
	private void getLayoutViews() {
		btnUpdate = (Button)mainLayout.findViewById(R.id.home_reserve_rec_update);
		btnRecord = (Button)mainLayout.findViewById(R.id.home_reserve_rec_record);
		btnStop = (Button)mainLayout.findViewById(R.id.home_reserve_rec_stop);
		btnPlay = (Button)mainLayout.findViewById(R.id.home_reserve_rec_play);
		progressBar= (ProgressBar)mainLayout.findViewById(R.id.home_reserve_rec_progress);
		btnUpdate.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		// The touch listener disables the other buttons while one is pressed.
		btnUpdate.setOnTouchListener(this);
		btnRecord.setOnTouchListener(this);
		btnStop.setOnTouchListener(this);
		btnPlay.setOnTouchListener(this);
		menuBar = (MenuBar) mainLayout.findViewById(R.id.home_reserve_rec_menu);
		// Passes the bar to the superclass and marks the reservation tab as focused.
		super.setMenuBar(menuBar);
		super.changeButtonFocus(MenuBar.BTN_YOYAKU);
		setMenuBarClickListener();
		menuBar.btnYoyaku.setOnTouchListener(this);
		menuBar.btnCharge.setOnTouchListener(this);
		menuBar.btnHome.setOnTouchListener(this);
		menuBar.btnSettings.setOnTouchListener(this);
		menuBar.btnHelp.setOnTouchListener(this);
		if (isShowingUpdateButton) {
			btnUpdate.setText(R.string.home_reserve_walk_update);
		} else {
			btnUpdate.setText(R.string.home_reserve_walk_regist);
		}
		progressBar.setMax((int)MAX_RECORD_TIME/1000);
	}
	
	/**
	 * 録音破棄ダイアログ生成
	 * @return AlertDialog 生成したアラートダイアログ
	 */
	public AlertDialog createDiscardDialog(final View button) {
		// button is null when the dialog comes from the back key: changeUI sends an empty message,
		// so msg.obj is null.
		CustomDialogBuilder cDialog = new CustomDialogBuilder(this);

		String message = getString(R.string.home_setting_voice_cancel);
		cDialog.setAlertMessage(message);
		
		// 確認クリック
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null button means the dialog came from the back key, so confirming returns to
				// the message screen.
				if (button == null) {
					callReservationMessageActivity();
				
				} else if (button.equals(menuBar.btnYoyaku)) {
					menuBar.clickYoyaku();
				} else if (button.equals(menuBar.btnCharge)) {
					menuBar.clickCharge();
				} else if (button.equals(menuBar.btnHome)) {
					menuBar.clickHome();
				} else if (button.equals(menuBar.btnSettings)) {
					menuBar.clickSettings();
				} else if (button.equals(menuBar.btnHelp)) {
					menuBar.clickHelp();
				}
			}
		};
		// 取り消しクリック
		DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		String positive = getString(R.string.alert_yes);
		String negative = getString(R.string.alert_no);
		
		cDialog.setPositiveButton(positive, okClickListener);
		cDialog.setNegativeButton(negative, cancelClickListener);
		// The cancel listener is cleared with a typed null.
		cDialog.setOnCancelListener((CustomDialogBuilder.OnReactionListener)null);
		
		return cDialog.create();
	}
	
	/**
	 * <pre>
	 *  更新ボタンをクリック
	 * </pre>
	 */
	public void clickUpdateButton() {
		
		// Set before the sending layout is shown, so a rotation during the upload restores that
		// layout.
		isSendingData = true;
		
		showLayout(LAYOUT_SENDING);

		onExecuteRecAudioStreaming();
	}
	
	/**
	 * <pre>
	 * 録音データ送信処理を起動
	 * </pre>
	 */
	private void onExecuteRecAudioStreaming() {
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Checks whether the last recording succeeded; the upload itself runs off the main
				// thread.
				boolean isRecSuccess = wavRecorder.getRecordingResult();
				// Error 99 is shown only when the recorder reports failure and no recording is
				// marked as kept; otherwise the upload proceeds.
				if (!isRecSuccess && isAllowingChangeActivity) {
					//更新失敗時
					showErrorMessage(99);
					isClickable = true;
					
				} else {
					
					int result;
					boolean isSuccess;

					result = recordingApi.startAudioStreaming(wavRecorder.getWavFilePath());
					// A result that isResFailedCode accepts gets one retry; the second result is
					// final.
					if (isResFailedCode(result)) {
						result = recordingApi.startAudioStreaming(wavRecorder.getWavFilePath());
					}
					isSuccess = isSuccessCode(result);

					if (isSuccess) {
						
						//音声送信成功時
						result = cocoroboApi.substitutionSpeech(cgiUrl, phoneMacAddress, ReserveMessageActivity.RECORDING_MESSAGE_CODE, ReserveMessageActivity.MOTION_ID_NO_REACTION, reserveMonth, reserveDay, reserveHour, reserveMinute);
						if (isResFailedCode(result)) {
							result = cocoroboApi.substitutionSpeech(cgiUrl, phoneMacAddress, ReserveMessageActivity.RECORDING_MESSAGE_CODE, ReserveMessageActivity.MOTION_ID_NO_REACTION, reserveMonth, reserveDay, reserveHour, reserveMinute);
						}
						isSuccess = isSuccessCode(result);
						
						if (isSuccess) {
							// 通知成功のポップアップを表示し、遷移
							showToast();
							callReservationActivity();
						} else {
							showErrorMessage(result);
							isClickable = true;
						}
						
					} else {

						//更新失敗時
						showErrorMessage(result);
						isClickable = true;
					}

				}
				
				// Reached on every path, including success, where the activity is already
				// finishing.
				showLayout(LAYOUT_LAST);
				isSendingData = false;
				
			}
		});

		thread.start();
	}

	/**
	 * <pre>
	 * 録音開始
	 * </pre>
	 */
	private void startRecording() {
		
		
		// Interrupting any previous worker ends its loop at its next sleep.
		if (thRecordAndPlay != null) {
			thRecordAndPlay.interrupt();
			thRecordAndPlay = null;
		}
		
		// Taken on the main thread, so elapsed time also counts the worker's start-up.
		final long startTime = System.currentTimeMillis();
		
		processMode = MODE_NONE;
		
		// Zero here makes stopRecordAndPlay ignore stop taps until the worker has measured more
		// than 100 ms.
		recTime = 0;
		
		isStopRecord = false;
		
		thRecordAndPlay = new Thread(new Runnable() {
			public void run() {

				//録音,再生ボタンを非表示
				showLayout(LAYOUT_PLAYING);
				
				//録音停止ボタンを一旦非表示
				changeUI(BUTTON_STOP_INVISIBLE);

				//プログレスバーの表示をリセット
				updateProgressBar(0);

				processMode = MODE_RECORD;

				wavRecorder.startRecording();


				while (true) {

					// Viewが揃うまで待つ
					if (isAnyViewNull()) continue;

					recTime = System.currentTimeMillis() - startTime;

					//録音ボタン押下後100msを超えたら録音停止ボタンを表示
					if (recTime > MIN_RECORD_TIME && 
							btnStop.getVisibility() != View.VISIBLE) {
						changeUI(BUTTON_STOP_VISIBLE);
					}

					//録音停止ボタンが押された場合は録音終了
					if (isStopRecord) {
						break;
					} else {
						//録音時間が30秒を超えてたら録音を強制終了させる
						if (recTime > MAX_RECORD_TIME) {
							updateProgressBar(30);
							recTime = MAX_RECORD_TIME;
							break;
						}

						//経過秒数をProgressBarに反映
						updateProgressBar((int)(recTime / 1000));

						try {
							//40msec待機
							Thread.sleep(SLEEP_RECORD_DURATION);
						} catch (InterruptedException e) {
							// The interrupt from stopRecordAndPlay usually lands during this sleep
							// and ends the loop here.
							break;
						}
					}
				}
				
				//録音停止
				changeUI(BUTTON_STOP_INVISIBLE);
			    wavRecorder.requestStopRecord();
			    // A successful recording sets the flag to false, so leaving the screen then asks
			    // through the discard dialog.
			    isAllowingChangeActivity = wavRecorder.getRecordingResult() ? false : true;
			    if( isAllowingChangeActivity ) {
					//録音失敗時はエラー表示して初期表示に戻す
					showErrorMessage(99);
					showLayout(LAYOUT_FIRST);
				} else {
					showLayout(LAYOUT_LAST);
				}
				
				// Cleared last, so back stays a plain stop until the layout has been posted.
				processMode = MODE_NONE;

			}
		});
		thRecordAndPlay.start();
	}
	
	/**
	 * <pre>
	 * 再生開始
	 * </pre>
	 */
	private void startPlaying() {
		
		// recTime is not reset here; it still holds the length of the last recording.
		if (thRecordAndPlay != null) {
			thRecordAndPlay.interrupt();
			thRecordAndPlay = null;
		}
		
		final long startTime = System.currentTimeMillis();
		
		processMode = MODE_NONE;
		
		isStopRecord = false;
		
		thRecordAndPlay = new Thread(new Runnable() {
			public void run() {

				//再生中レイアウト表示
				showLayout(LAYOUT_PLAYING);
				//プログレスバーの表示をリセット
				updateProgressBar(0);
				
				// From here, back and rotation treat the screen as busy.
				processMode = MODE_PLAY;

				long now = 0;
				wavRecorder.playVoiceData();
				do {
					now = System.currentTimeMillis();
					if (isStopRecord) break;
					//再生開始からの経過時間が録音時間を超えていたら再生終了
					if((now - startTime) > recTime){
						updateProgressBar(30);
						break;
					//経過秒数をProgressBarに反映
						}else{
							updateProgressBar((int)((now - startTime) / 1000));
						}
			        	try {
			        		//40msec待機
					        Thread.sleep(SLEEP_RECORD_DURATION);
					    } catch (InterruptedException e) {
					    	break;
					    }
			    }while(true);
				
				// Playback is stopped whether the loop ended by timeout, stop flag or interrupt.
				wavRecorder.stopVoicePlaying();
				
				showLayout(LAYOUT_LAST);
				
				processMode = MODE_NONE;

			}
		});
		thRecordAndPlay.start();
	}

	
	/**
	 * <pre>
	 *  停止ボタンをクリック
	 * </pre>
	 */
	public void clickStop() {
		//録音、再生停止
		stopRecordAndPlay();
	}
	
	
	/**
	 * <pre>
	 * 録音、再生停止
	 * </pre>
	 */
	private void stopRecordAndPlay() {
		// 録音時間が100ms未満の場合は停止しない
		if (recTime >= MIN_RECORD_TIME) {
			isStopRecord = true;

			// The interrupt wakes the worker from its 40 ms sleep, so it exits without a further
			// poll.
			if (thRecordAndPlay != null) {
				thRecordAndPlay.interrupt();
				thRecordAndPlay = null;
			}
		}
		
	}
	
	
	/**
	 * <pre>
	 * ReservationActivity呼び出し
	 * </pre>
	 */
	private void callReservationActivity() {
		// The battery level is passed on, and this activity finishes so it is not returned to.
		ActivityLoader.call(this, ReservationActivity.class, batteryLevel);
		this.finish();

	}
	
	/**
	 * <pre>
	 * ReservationMessageActivity呼び出し
	 * </pre>
	 */
	private void callReservationMessageActivity() {
		ActivityLoader.call(this, ReserveMessageActivity.class, batteryLevel);
		this.finish();

	}
	
	/**
	 * <pre>
	 * UI変更
	 * </pre>
	 * @param UIId メッセージID
	 */
	private void changeUI(int UIId){
		// Every UI change from worker threads goes through this handler, created at field
		// initialisation on the main thread, so views are touched only on the main thread.
		handleChangeScreen.sendEmptyMessage(UIId);
	}
	
	/**
	 * <pre>
	 * プログレスバー変更
	 * </pre>
	 * @param progress プログレス値(秒)
	 */
	private void updateProgressBar(int progress){
		// The value in whole seconds goes in arg1; the handler also stores it in progressTime.
		Message msg = handleChangeScreen.obtainMessage(PROGRESS_BAR, progress, 0);
		handleChangeScreen.sendMessage(msg);
	}
	
	
	/**
	 * <pre>
	 * Toast表示
	 * </pre>
	 */
	private void showToast(){
		handleChangeScreen.sendEmptyMessage(TOAST_REGIST_SUCCEED);
	}
	
	/**
	 * <pre>
	 * レイアウト変更
	 * </pre>
	 * @param layoutKind レイアウト識別ID
	 */
	private void showLayout(int layoutKind) {

		// Each case posts several messages that the handler applies in order, so later messages
		// override earlier ones.
		switch (layoutKind) {
		case LAYOUT_FIRST:
			
			//録音、コンテンツUI表示
			changeUI(BUTTON_REGIST_INVISIBLE);
			changeUI(BUTTON_RECORD_VISIBLE);
			changeUI(BUTTON_STOP_INVISIBLE);
			changeUI(BUTTON_PLAY_INVISIBLE);
			
			changeUI(BUTTON_ENABLED_TRUE);
			break;
			
		// Unlike the other layouts, this one leaves the enabled state of the buttons unchanged.
		case LAYOUT_PLAYING:

			changeUI(BUTTON_REGIST_INVISIBLE);
			changeUI(BUTTON_RECORD_INVISIBLE);
			changeUI(BUTTON_STOP_VISIBLE);
			changeUI(BUTTON_PLAY_INVISIBLE);

			break;
			
		case LAYOUT_LAST:
			
			//登録、再録音
			changeUI(BUTTON_REGIST_VISIBLE);
			changeUI(BUTTON_RECORD_VISIBLE);
			changeUI(BUTTON_STOP_INVISIBLE);
			changeUI(BUTTON_PLAY_VISIBLE);
			
			changeUI(BUTTON_ENABLED_TRUE);
			break;
			
		case LAYOUT_SENDING:
			
			changeUI(BUTTON_REGIST_VISIBLE);
			changeUI(BUTTON_RECORD_INVISIBLE);
			changeUI(BUTTON_STOP_INVISIBLE);
			changeUI(BUTTON_PLAY_INVISIBLE);
			
			// Disables every action and menu button while the upload runs.
			changeUI(BUTTON_ENABLED_FALSE);
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * ハンドラ
	 */
	private Handler handleChangeScreen = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped while any view is missing, for example after onCreate returned
			// early.
			if(isAnyViewNull()) return;
			View clickedButton = null;
			switch (msg.what) {
			
			case BUTTON_REGIST_VISIBLE:
				btnUpdate.setVisibility(View.VISIBLE);
				break;
			case BUTTON_REGIST_INVISIBLE:
				btnUpdate.setVisibility(View.INVISIBLE);
				break;
			case BUTTON_RECORD_VISIBLE:
				btnRecord.setVisibility(View.VISIBLE);
				break;
			case BUTTON_RECORD_INVISIBLE:
				btnRecord.setVisibility(View.INVISIBLE);
				break;
			case BUTTON_STOP_VISIBLE:
				btnStop.setVisibility(View.VISIBLE);
				break;
			case BUTTON_STOP_INVISIBLE:
				btnStop.setVisibility(View.INVISIBLE);
				break;
			case BUTTON_PLAY_VISIBLE:
				btnPlay.setVisibility(View.VISIBLE);
				break;
			case BUTTON_PLAY_INVISIBLE:
				btnPlay.setVisibility(View.INVISIBLE);
				break;
			case PROGRESS_BAR:
				// Saved so onConfigurationChanged can restore the bar after reinflation.
				progressTime = msg.arg1;
				progressBar.setProgress(msg.arg1);
				break;
			case TOAST_REGIST_SUCCEED:
				if( isShowingUpdateButton ){
					toast.setText(R.string.home_reserve_walk_edit_did_update);
				} else {
					toast.setText(R.string.home_reserve_walk_edit_did_regist);
				}
				toast.show();
				break;
			case ALERT_DISCARD_VOICE:
				// Null when posted through changeUI, which means the back key; otherwise it is the
				// menu button that was tapped.
				clickedButton = (View)msg.obj;
				dialogDiscardRecData = createDiscardDialog(clickedButton);
				dialogDiscardRecData.show();
				break;
			case BUTTON_REGISTER_ENABLE:
				btnUpdate.setEnabled(true);
				break;
			case BUTTON_REGISTER_DISABLE:
				btnUpdate.setEnabled(false);
				break;
			case BUTTON_ENABLED_TRUE:
				setAllButtonsEnabled(true);
				break;
			case BUTTON_ENABLED_FALSE:
				setAllButtonsEnabled(false);
				break;
			default:
				break;
			}
		}
	};
	
	/* (非 Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On press every button except the touched one is disabled, so two buttons cannot be
		// pressed at once; release or cancel enables them all again.
		action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// ボタンが複数同時押しされないようにするため
			setAllButtonsEnabled(false);
			v.setEnabled(true);
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setAllButtonsEnabled(true);
		}
		
		// Returning false lets the normal click still be delivered.
		return false;
	}
	
	/**
	 * ボタンの有効無効をまとめて設定する
	 * 
	 * @param isEnable 有効ならtrue
	 */
	private void setAllButtonsEnabled(boolean isEnable) {
		// Covers the four action buttons and the five menu bar buttons.
		btnUpdate.setEnabled(isEnable);
		btnRecord.setEnabled(isEnable);
		btnStop.setEnabled(isEnable);
		btnPlay.setEnabled(isEnable);
		
		menuBar.btnYoyaku.setEnabled(isEnable);
		menuBar.btnCharge.setEnabled(isEnable);
		menuBar.btnHome.setEnabled(isEnable);
		menuBar.btnSettings.setEnabled(isEnable);
		menuBar.btnHelp.setEnabled(isEnable);
	}
	
	
	/**
	 * The menu bar is not checked; only the four buttons and the progress bar are.
	 */
	private boolean isAnyViewNull() {
		if (btnUpdate == null ||
			btnRecord == null ||
			btnStop == null ||
			btnPlay == null ||
			progressBar == null) {
			return true;
		}
		return false;
	}
	
}
