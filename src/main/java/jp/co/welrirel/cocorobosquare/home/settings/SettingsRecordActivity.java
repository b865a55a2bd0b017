/*
 * Drives a screen that records a short voice clip to a WAV file, plays it back, and either uploads
 * it to the robot or resets the stored voice through CGI requests. Button taps start worker
 * threads: one times recording or playback and moves the progress bar, and short-lived ones finish
 * a stop or send a request. None of these threads touch views; every visual change is posted as a
 * message code to the handleChangeScreen Handler, which applies the messages in the order they
 * were posted. Shared fields carry the state between threads: processMode says whether recording
 * or playback runs, isStopRecord asks the timing loop to end, recTime holds the recorded length,
 * and isAllowingChangeActivity stays false while an unsaved recording exists, so back and menu
 * taps ask before leaving. The first button acts as reset or save depending on
 * isShowingInitButton, and getLayoutViews must run before init and again after each rotation
 * because init and the Handler use the views it finds.
 */
package jp.co.welrirel.cocorobosquare.home.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import jp.co.welrirel.cocorobosquare.home.SettingMainActivity;

/**
 * 音声設定画面.
 *
 */
public class SettingsRecordActivity extends MenuActivity
implements Runnable, View.OnClickListener, View.OnTouchListener {

    /** ボタン・ProgressBarを表示. */
    private static final int LAYOUT_FIRST = 0;
    /** ボタン・ProgressBarを再生の停止のみに表示. */
    private static final int LAYOUT_PLAYING = 1;
    /** 保存,再生ボタンのみを表示. */
    private static final int LAYOUT_LAST = 2;
    /** 送信中（初期化ボタンのみ表示・全ボタン無効）. */
    private static final int LAYOUT_SENDING = 3;

    // Toast・ダイアログに設定する文字列IDのクラス定数
    /** クラス定数. */
    private static final int TOAST_REGISTER_NAME = 11;

    /** クラス定数. */
    private static final int TOAST_RESET_NAME = 12;

    /** クラス定数. */
    private static final int ALERT_DISCARD_VOICE = 13;

    // ButtonのsetEnabled()を呼び出すときのクラス定数
    /** クラス定数. */
    private static final int BUTTON_INIT_ENABLED_TRUE = 14;

    /** クラス定数. */
    private static final int BUTTON_INIT_ENABLED_FALSE = 15;

    /** クラス定数. */
    private static final int BUTTON_ENABLED_TRUE = 16;

    /** クラス定数. */
    private static final int BUTTON_ENABLED_FALSE = 17;

    // 各ボタンの表示・非表示を設定するクラス定数＠レイアウト処理のメッセージ用
    /** ボタン初期化のクラス定数. */
    private static final int BUTTON_INIT_VISIBLE = 0;

    /** ボタン初期化のクラス定数. */
    private static final int BUTTON_INIT_INVISIBLE = 1;

    /** ボタン録音のクラス定数. */
    private static final int BUTTON_RECORD_VISIBLE = 2;

    /** ボタン録音のクラス定数. */
    private static final int BUTTON_RECORD_INVISIBLE = 3;

    /** ボタンストップのクラス定数. */
    private static final int BUTTON_STOP_VISIBLE = 4;

    /** ボタンストップのクラス定数. */
    private static final int BUTTON_STOP_INVISIBLE = 5;

    /** ボタン再生のクラス定数. */
    private static final int BUTTON_PLAY_VISIBLE = 6;

    /** ボタン再生のクラス定数. */
    private static final int BUTTON_PLAY_INVISIBLE = 7;

    /** プログレスバーのクラス定数. */
    private static final int PROGRESS_BAR = 8;

    // ButtonをinitVoiceからsaveに変更するときのクラス定数
    /** クラス定数. */
    private static final int BUTTON_INIT_INITIALISE = 9;

    /** クラス定数. */
    private static final int BUTTON_INIT_SAVE = 10;

    /** このActivityの処理モード１（録音中）を設定するクラス定数. */
    private static final int MODE_RECORD = 1;

    /** このActivityの処理モード２（再生中）を設定するクラス定数. */
    private static final int MODE_PLAY = 2;

    /** このActivityの処理モード（何もしていない）を設定するクラス定数. */
    private static final int MODE_NONE = 0;

    /** 録音の最大時間を設定するクラス定数（ミリ秒）. */
    private static final long MAX_RECORD_TIME = 10000L;

    /** 録音の最小時間を設定するクラス定数（ミリ秒）. */
    private static final long MIN_RECORD_TIME = 100L;

    /** 録音開始時、録音停止及び再生リクエスト実行、プログレスバーの進捗時間追加の処理間隔を設定するクラス定数（ミリ秒）. */
    private static final long SLEEP_RECORD_DURATION = 40L;

    /** COCOROBOインフォメーションオブジェクト. */
    private COCOROBOInfo cocorobo;

    /** CocoroboCGIApiオブジェクト. */
    private CocoroboCGIApi cocoroboApi;

    /** 初期化ボタンを表示しているか(レイアウト処理用). */
    private boolean isShowingInitButton;

    /** 画面遷移を許可する(録音後の未保存時はfalse, 初期状態・保存後はtrue). */
    private boolean isAllowingChangeActivity;

    /** ボタンのクリック可能を制御する(処理中にfalse, 処理終了時にtrue). */
    private boolean isClickable;

    /** CGIリクエストを発行しているかを判定する(発行中にtrue). */
    private boolean isSendingData;

    /** toastを表示させる.*/
    private Toast toast;

    /** VIEW全体の親レイアウト. */
    private LinearLayout mainLayout;

    // VIEWの各ボタン

    /** 音声初期化. */
    private Button btnInitVoice;

    /** 録音. */
    private Button btnRecord;

    /** 停止. */
    private Button btnStop;

    /** 再生. */
    private Button btnPlay;

    /** メニューバー. */
    private MenuBar menuBar;

    // VIEWのプログレスバー

    /** プログレスバー. */
    private ProgressBar progressBar;

    /** プログレスの現在値. */
    private int progressTime;

    // WAVメディアレコーダ
    /** WAVレコーダ*/
    private WavRecorder wavRecorder;

    /**
     * Last touch action seen by onTouch; no other method reads it.
     */
    private int action;

    /** COCOROBOサーバーのURL. */
    private String cgiUrl;

    /** 端末のMACアドレス. */
    private String phoneMacAddress;

    /** COCOROBOの設定機能を提供するラッパー. */
    private RecordingAPI recordingApi;

    /**
     * 録音中、再生中チェック.<br>
     * 1：録音のみ<br>
     * 2：再生のみ<br>
     * 0：何もしていない状態
     */
    private int processMode;

    /** 録音・再生を実行するスレッド. */
    private Thread thRecordAndPlay;

    /**
     * 破棄ダイアログ.<br>
     * ボタン変更と再生・録音中クリック時に表示される
     */
    private AlertDialog dialogDiscardRecData;

    /**
     * 録音・再生の中断要求.<br>
     * trueに設定して録音・再生の中断を伝える
     */
    private boolean isStopRecord;

    /**
     * このアクティビティで実際に録音を行った時間（ミリ秒）.<br>
     * 再生中にはこれまで録音した時間を再生終了の基準にする。
     */
    private long recTime;

	/**
	 * Created on the thread that builds the activity, which is the main thread, so worker threads
	 * post codes here instead of touching views. msg.what selects one change, and messages that
	 * arrive before getLayoutViews has found every view are dropped.
	 */
	private Handler handleChangeScreen = new Handler() {
		public void handleMessage(Message msg) {
			if (isAnyViewNull()) {
				return;
			}
			switch (msg.what) {
			case BUTTON_INIT_VISIBLE:
				btnInitVoice.setVisibility(View.VISIBLE);
				break;
			case BUTTON_INIT_INVISIBLE:
				btnInitVoice.setVisibility(View.INVISIBLE);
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
				// Keeps the last shown value so onConfigurationChanged can put it back on the
				// newly inflated bar.
				progressTime = msg.arg1;
				progressBar.setProgress(msg.arg1);
				break;
			case BUTTON_INIT_INITIALISE:
				// isShowingInitButton follows the label, and clickInit reads it to choose between
				// resetting the voice and sending the recording.
				isShowingInitButton = true;
				btnInitVoice.setText(R.string.home_setting_voice_init);
				break;
			case BUTTON_INIT_SAVE:
				isShowingInitButton = false;
				btnInitVoice.setText(R.string.home_setting_voice_save);
				break;
			case TOAST_REGISTER_NAME:
				// 録音時・登録時のtoast表示を行う
				toast.setText(R.string.alert_succeed_voice_regist);
				toast.show();
				break;
			case TOAST_RESET_NAME:
				// 初期化時のtoast表示を行う
				toast.setText(R.string.alert_succeed_voice_init);
				toast.show();
				break;
			case ALERT_DISCARD_VOICE:
				// 破棄アラートの表示を行う
				dialogDiscardRecData = createDiscardDialog((View) msg.obj);
				// 表示
				dialogDiscardRecData.show();
				break;
			case BUTTON_INIT_ENABLED_TRUE:
				// 「初期化」ボタンのsetEnableをtrueに変更する.
				btnInitVoice.setEnabled(true);
				btnInitVoice.setClickable(true);
				break;
			case BUTTON_INIT_ENABLED_FALSE:
				// 「初期化」ボタンのsetEnableをfalseに変更する.
				btnInitVoice.setEnabled(false);
				btnInitVoice.setClickable(false);
				break;
			case BUTTON_ENABLED_TRUE:
				// Covers the four screen buttons and the five menu buttons, unlike the two cases
				// above, which only touch the first button.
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

    /**
     * アクティビティ起動に呼ばれる
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 縦横切り替え用
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Picks the layout by the current orientation; onConfigurationChanged later re-inflates
        // into this same mainLayout.
        if(isLandscape()){
            mainLayout = (LinearLayout) inflater.inflate(
                                R.layout.setting_record_land, null);
        }else{
            mainLayout = (LinearLayout) inflater.inflate(
                                R.layout.setting_record, null);
        }

        setContentView(mainLayout);

        cocorobo = getCocorobo();
        cocoroboApi = getCocoroboApi();

        // Without robot info no views are fetched and init is skipped, so any Handler message
        // posted afterwards is dropped by the isAnyViewNull check.
        if (cocorobo == null) {

            // モード選択画面に遷移する
            moveModeSelectDisplay();

        } else {

            cgiUrl = cocorobo.getCgiUrl();
            phoneMacAddress = cocorobo.PhoneMACAddress;

            recordingApi = new RecordingAPI(this, cgiUrl, phoneMacAddress);

            // Must come before init, which sets the progress bar maximum and therefore needs the
            // bar found here.
            getLayoutViews();

            // Sets the starting flags: leaving allowed, clicks allowed, no request in flight,
            // reset label shown, and recTime at MAX_RECORD_TIME.
            init();

            // バッテリーレベルの取得
            batteryLevel = getIntent().getIntExtra("BATTERY", -1);
            // バッテリー表示の更新
            updateBatteryImage(batteryLevel);

            // 0:ボタン・プログレスバーの表示.
            showLayout(LAYOUT_FIRST);
        }
    }

    /**
     * アクティビティを一時停止する
     */
    @Override
    protected void onPause() {

        super.onPause();

        // The 100 ms pause comes first; stopRecordAndPlay sits inside the try, so an
        // InterruptedException skips the stop.
        try {
            Thread.sleep(100);
            // 録音・再生中であれば録音・再生を終了する
            stopRecordAndPlay();
        } catch (InterruptedException e) {
        }
    }

    /**
     * ハードキー処理
     * @return イベントを消費したかどうか
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        switch (keyCode) {
            // Back is consumed here and never reaches the base class; backProcess decides whether
            // to stop, leave or ask.
            case KeyEvent.KEYCODE_BACK:
                backProcess();
                handled = true;
            break;

            default:
                handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

	/**
	 * backボタン押下時の処理<br>
	 * 録音データ未保存の時は、破棄ポップアップを表示
	 */
	@Override
	protected void backProcess() {

		// A running recording or playback is only stopped; after a successful recording the next
		// back press finds leaving blocked and shows the dialog.
		if (processMode == MODE_RECORD) {
			// 録音中（processMode＝１）であれば録音を停止する
			stopRecordAndPlay();
		} else if (processMode == MODE_PLAY) {
			// 再生中（processMode＝２）であれば再生を停止する
			stopRecordAndPlay();
		} else {

			// false means a recording succeeded but was not sent. changeUI leaves msg.obj null, so
			// the dialog's yes button returns to the settings main screen.
			if (isAllowingChangeActivity) {
				// 画面遷移可能であれば設定メイン画面へ戻る
				callSettingsActivity();
			} else {
				// 画面遷移不可能であれば
				// 破棄ポップアップ表示を表示する
				changeUI(ALERT_DISCARD_VOICE);
			}
		}
	}

	/**
	 * リスナ定義：ボタン押下処理
	 * 
	 * @param v
	 *            押下されたView
	 */
	public void onClick(View v) {

		// isClickable blocks another tap while a request is pending: the reset/save branch leaves
		// it false until its sending thread finishes, while the other branches restore it at once
		// because their work runs on their own threads.
		if (isClickable) {

			isClickable = false;

			// The first button is disabled right away so it can't be tapped again before the
			// LAYOUT_SENDING messages reach the Handler.
			if (v.equals(btnInitVoice)) {
				// 音声を初期化する
				// 初期化ボタンを無効にする
				btnInitVoice.setClickable(false);
				btnInitVoice.setEnabled(false);
				clickInit();
			} else if (v.equals(btnRecord)) {
				// 録音する
				startRecordOrPlay(true);
				isClickable = true;
			} else if (v.equals(btnStop)) {
				// 録音・再生を終了する
				clickStop();
				isClickable = true;
			} else if (v.equals(btnPlay)) {
				// 再生する
				startRecordOrPlay(false);
				isClickable = true;
			}
		}
	}


    /**
     * 画面サイズが変更サれた場合に横画面、縦画面に各パーツが配置される.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // リソースから向きを取得する
        int orientation = newConfig.orientation;
        // 縦横切り替え用
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 現在のレイアウトをすべて消す
        mainLayout.removeAllViews();
        // 画面の向きから各々のレイアウトを選択インフレートする
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Inflates into the existing mainLayout, which stays the content view, after its old
            // children were removed; any orientation other than landscape uses the portrait
            // layout.
            inflater.inflate(R.layout.setting_record, mainLayout);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inflater.inflate(R.layout.setting_record_land, mainLayout);
        }else{
            inflater.inflate(R.layout.setting_record, mainLayout);
        }

        // The new views need their listeners, menu bar setup and progress maximum again.
        getLayoutViews();

        // バッテリー更新
        updateBatteryImage(batteryLevel);

        // The layout is rebuilt from state: a running recording or playback first, then whether an
        // unsaved recording exists.
        if (processMode == MODE_RECORD || processMode == MODE_PLAY) {
            showLayout(LAYOUT_PLAYING);
        } else if (isAllowingChangeActivity) {
            showLayout(LAYOUT_FIRST);
        } else {
            showLayout(LAYOUT_LAST);
        }

        // The first button's label follows the same flag, keeping isShowingInitButton in line with
        // what the user sees.
        if (isAllowingChangeActivity) {
            changeUI(BUTTON_INIT_INITIALISE);
        } else {
            changeUI(BUTTON_INIT_SAVE);
        }

        // Posted after the messages above, so while a request is in flight the sending layout is
        // the one left showing.
        if (isSendingData == true) {
            showLayout(LAYOUT_SENDING);
        }

        // Restores the progress value the Handler last stored.
        updateProgressBar(progressTime);
    }

    /**
     * viewの設定
     */
    private void init() {

        // 録音メディアレコーダのインスタンス化
        wavRecorder = new WavRecorder(getApplicationContext());

        // 画面遷移の許可を設定する
        isAllowingChangeActivity = true;

        // ボタンクリック可能の制御
        isClickable = true;

        // CGIリクエスト中でない
        isSendingData = false;

        // 「初期化」ボタンを表示する
        isShowingInitButton = true;

        // 録音の最大時間を初期値にする。
        recTime = MAX_RECORD_TIME;

        // toast生成
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        // toast表示の位置を指定
        toast.setGravity(Gravity.CENTER, 0, 0);

        // 録音プログレスバーの最大値を設定する
        progressBar.setMax(10);
    }

    /**
     * メニューバーボタンクリックリスナ
     */
    private void setMenuBarClickListener() {

        // One listener serves all five menu buttons. While leaving is blocked, the tapped button
        // travels in msg.obj to the discard dialog, whose yes button then performs that same menu
        // action.
        View.OnClickListener onClickListenerMenu = new View.OnClickListener() {

            public void onClick(View v) {

                //  画面遷移可能か不可能かで処理が異なる
                if (isAllowingChangeActivity) {
                    //  画面遷移可能の場合メニュー処理を行う

                    if (v.equals(menuBar.btnYoyaku)) {
                        // 「請求予約」ボタンが押下された場合
                        menuBar.clickYoyaku();
                    } else if (v.equals(menuBar.btnCharge)) {
                        // 「請求」ボタンが押下された場合
                        menuBar.clickCharge();
                    } else if (v.equals(menuBar.btnHome)) {
                        // 「ホーム」ボタンが押下された場合
                        menuBar.clickHome();
                    } else if (v.equals(menuBar.btnSettings)) {
                        // 「設定」ボタンが押下された場合
                        menuBar.clickSettings();
                    } else if (v.equals(menuBar.btnHelp)) {
                        // 「ヘルプ」ボタンが押下された場合
                        menuBar.clickHelp();
                    }
                } else {
                    // 画面遷移不可能である場合,破棄ポップアップを実行する
                    Message message = handleChangeScreen.obtainMessage(
                                            ALERT_DISCARD_VOICE, v);
                    handleChangeScreen.sendMessage(message);

                }
            }
        };

        // クリックイベントのリスナ登録をする
        menuBar.btnYoyaku.setOnClickListener(onClickListenerMenu);
        menuBar.btnCharge.setOnClickListener(onClickListenerMenu);
        menuBar.btnHome.setOnClickListener(onClickListenerMenu);
        menuBar.btnSettings.setOnClickListener(onClickListenerMenu);
        menuBar.btnHelp.setOnClickListener(onClickListenerMenu);
    }

    /**
     * 各ViewのLayoutを取得する.
     */
    private void getLayoutViews() {
        // 音声初期化ボタン
        btnInitVoice = (Button) mainLayout.findViewById(R.id.home_setting_rec_init);
        // 音声録音ボタン
        btnRecord = (Button) mainLayout.findViewById(R.id.home_setting_rec_record);
        // 録音・再生停止ボタン
        btnStop = (Button) mainLayout.findViewById(R.id.home_setting_rec_stop);
        // 録音音声再生ボタン
        btnPlay = (Button) mainLayout.findViewById(R.id.home_setting_rec_play);
        // 録音のプログレスバー
        progressBar = (ProgressBar) mainLayout.findViewById(R.id.home_setting_rec_progress);

        // ボタンクリックイベントリスナ登録
        btnInitVoice.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnPlay.setOnClickListener(this);

        // ボタンのタッチイベントリスナ登録
        btnInitVoice.setOnTouchListener(this);
        // Touch listeners run before the click listener; onTouch disables the other buttons for
        // the duration of a press.
        btnRecord.setOnTouchListener(this);
        btnStop.setOnTouchListener(this);
        btnPlay.setOnTouchListener(this);

        // メニューバーのID取得
        menuBar = (MenuBar) findViewById(R.id.home_setting_rec_menu);

        // 基底クラスのsetMenuBar()を呼び出してメニューバーを設定する.
        super.setMenuBar(menuBar);

        // 設定メニューのレイアウト設定処理
        super.changeButtonFocus(MenuBar.BTN_SETTINGS);

        // メニューバーのクリックリスナ設定
        setMenuBarClickListener();

        // メニューバーのタッチイベントリスナ登録
        menuBar.btnYoyaku.setOnTouchListener(this);
        menuBar.btnCharge.setOnTouchListener(this);
        menuBar.btnHome.setOnTouchListener(this);
        menuBar.btnSettings.setOnTouchListener(this);
        menuBar.btnHelp.setOnTouchListener(this);

        // プログレスバーの最大値を設定する
        progressBar.setMax(10);

    }

    /**
     * 破棄ダイアログを生成する.<br>
     * 
     * @param button 押下されたボタンView
     * @return AlertDialog 生成したAlertDialog
     */
    public AlertDialog createDiscardDialog(final View button) {

        // Yes performs the pending navigation; no only dismisses, keeping the unsaved recording
        // and the current screen.
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this);
        String sMessage;

        // メッセージ：録音内容破棄のメッセージのリソースID
        sMessage = getString(R.string.home_setting_voice_cancel);
        customBuilder.setAlertMessage(sMessage);
        String positive = getString(R.string.alert_yes);
        String negative = getString(R.string.alert_no);

        customBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // キーバックの時,設定メイン画面を起動させる
                if (button == null) {
                    // A null button comes from the back key path through backProcess.
                    callSettingsActivity();
                } else { // クリックしたViewにより処理が異なる

                    // Compares against the menu button captured when the dialog was requested and
                    // repeats that button's action.
                    if (button.equals(menuBar.btnYoyaku)) {
                        // 「請求予約」ボタンが押下された場合
                        menuBar.clickYoyaku();
                    } else if (button.equals(menuBar.btnCharge)) {
                        // 「請求」ボタンが押下された場合
                        menuBar.clickCharge();
                    } else if (button.equals(menuBar.btnHome)) {
                        // 「ホーム」ボタンが押下された場合
                        menuBar.clickHome();
                    } else if (button.equals(menuBar.btnSettings)) {
                        // 「設定」ボタンが押下された場合
                        menuBar.clickSettings();
                    } else if (button.equals(menuBar.btnHelp)) {
                        // 「ヘルプ」ボタンが押下された場合
                        menuBar.clickHelp();
                    }
                }
            }
        });

        customBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // キャンセルイベントを置き換え
        customBuilder.setOnCancelListener((CustomDialogBuilder.OnReactionListener) null);

        return customBuilder.create();
    }

    /**
     * 音声（録音）を設定するボタンをクリックしたときの処理.
     */
    public void clickInit() {
        // CGIリクエスト中にする
        isSendingData = true;
        // function:音声初期化
        if (isShowingInitButton) {
            // true means the reset label from LAYOUT_FIRST; false means the save label from
            // LAYOUT_LAST after a recording.
            sendInitializeData();
        } else { // 録音データを送信する
            sendRecordData();
        }

    }

    /**
     * 音声初期化ボタンをクリックしたときの実行部分.
     * <p>
     * cgi送信と変更処理を行う
     */
    private void sendInitializeData() {

        // Runs the CGI calls off the main thread; showLayout and changeUI only post messages, so
        // they can be called from here.
        new Thread(new Runnable() {

            public void run() {
                // 送信中レイアウトに変更する
                showLayout(LAYOUT_SENDING);
                // 言語取得を実行する
                final int LANGUAGE_GET_FAILED = -1;
                // Reset needs the language code first; -1 means the query failed or gave no OK
                // reply.
                int language = onExecuteGetLanguage();
                if (language != LANGUAGE_GET_FAILED) {
                    // リセット実行をする
                    int resetState = onExecuteResetRecName(language);
                    // On success leaving is allowed again, so the return to the settings main
                    // screen is not held back by the dialog.
                    if (isSuccessCode(resetState)) {
                        // 成功
                        // toast表示を行う
                        changeUI(TOAST_RESET_NAME);
                        changeUI(BUTTON_ENABLED_TRUE);
                        // 画面遷移可能にする
                        isAllowingChangeActivity = true;

                        // 画面遷移 (unless the screen was left while sending)
                        if (!isFinishing()) {
                            callSettingsActivity();
                        }
                    } else {

                        // The failed state is reported and the first layout comes back, so the
                        // user can retry the reset or record.
                        showErrorMessage(resetState);

                        // 初期化・録音ボタンを表示する
                        showLayout(LAYOUT_FIRST);
                    }
                    // ボタンクリックを可能にする
                    isClickable = true;
                    // CGIリクエストを終了する
                    isSendingData = false;
                } else {
                    // ボタンクリックを可能にする

                    isClickable = true;
                    // CGIリクエストを終了する
                    isSendingData = false;
                    // 初期化・録音ボタンを表示する
                    showLayout(LAYOUT_FIRST);
                }
            }
        }).start();
    }

    /**
     * Uploads the WAV file held by wavRecorder on a worker thread. Success allows leaving and
     * returns to settings main; failure brings LAYOUT_LAST back with isAllowingChangeActivity
     * still false, so the user can save again, replay or re-record.
     */
    private void sendRecordData() {

        new Thread(new Runnable() {

            public void run() {

                // リクエストに必要なパラメータ
                String localPath = wavRecorder.getWavFilePath();

                // 送信中レイアウトに変更する
                showLayout(LAYOUT_SENDING);

                // 録音データを送信する
                int sentExecuteState = onExecuteSetRecName(localPath);
                if (isSuccessCode(sentExecuteState)) {

                    // 成功
                    // toast表示を行う
                    changeUI(TOAST_REGISTER_NAME);
                    changeUI(BUTTON_ENABLED_TRUE);
                    // 画面遷移可能にする
                    isAllowingChangeActivity = true;

                    // 画面遷移 (unless the screen was left while sending)
                    if (!isFinishing()) {
                        callSettingsActivity();
                    }

                } else { // 送信失敗時

                    // Leaving stays blocked, so back or a menu tap still asks before the recording
                    // is discarded.
                    showErrorMessage(sentExecuteState);
                    // 保存・録音・再生ボタンを表示
                    showLayout(LAYOUT_LAST);
                }
                // クリック可能にする
                isClickable = true;
                // CGIリクエストを終了にする
                isSendingData = false;
            }
        }).start();
    }

    /**
     * 言語取得のCGIリクエストを実行する
     * @return
     * 　言語コード（取得できなかった場合は-1）
     */
    private int onExecuteGetLanguage() {

        // Stays -1 when the reply is null or not an OK reply.
        int language = -1;

        String executeGetLanguage = cocoroboApi.getLanguage(cgiUrl, phoneMacAddress);

        // 別のECO-CGIコマンドが実行されているため再実行を要求された場合

        if (executeGetLanguage != null && executeGetLanguage.equals("E-99")) {
            // An E-99 reply is retried once; a second E-99 falls through to the error branch
            // below.
            executeGetLanguage = cocoroboApi.getLanguage(cgiUrl, phoneMacAddress);
        }

        // ログインエラーが起きた場合
        if (executeGetLanguage != null && executeGetLanguage.equals("E-4")) {

            // E-4 leads to a login, and one more language request only if the login succeeded.
            int loginState = onExecuteLogin();
            if(isSuccessCode(loginState)){
                executeGetLanguage = cocoroboApi.getLanguage(cgiUrl, phoneMacAddress);
            }
        }

        // 結果の処理
        if (executeGetLanguage != null) {
            if (executeGetLanguage.contains("OK-")) {
                // The code after the three-character prefix is parsed, e.g. OK-1 gives 1.
                language = Integer.parseInt(executeGetLanguage.substring(3));
            } else {
                int state;
                // For an error reply the part after the two-character prefix is used, e.g. E-4
                // gives 4, which goes to showErrorMessage.
                state = Integer.parseInt(executeGetLanguage.substring(2));
                showErrorMessage(state);
                // LAYOUT_SENDING was already posted by the caller, so the layout is restored from
                // the unsaved-recording flag: first layout if nothing is pending, save layout
                // otherwise.
                if (isAllowingChangeActivity) {
                    // 初期化
                    showLayout(LAYOUT_FIRST);
                } else {
                    // 保存
                    showLayout(LAYOUT_LAST);
                }
            }
        }

        return language;
    }

    /**
     * 音声初期化のCGIリクエストを実行する
     * @return 　int executeState
     */
    private int onExecuteResetRecName(int language) {

        // Same retry scheme as the language query: one repeat when isResFailedCode accepts the
        // state, then on a login error a login and, if that succeeded, one final attempt.
        int executeState = recordingApi.resetRecName(language);

        if (isResFailedCode(executeState)) {
            executeState = recordingApi.resetRecName(language);
        }

        if (isLoginErrorCode(executeState)){
            // The login's state replaces executeState, so a failed login is what the caller
            // reports.
            executeState = onExecuteLogin();
            if(isSuccessCode(executeState)){
                executeState = recordingApi.resetRecName(language);
            }
        }

        return executeState;
    }

    /**
     * 音声登録のCGIリクエストを実行する
     * @param localPath 録音ファイルのパス
     * @return 　int executeState
     */
    private int onExecuteSetRecName(String localPath) {

        // Mirrors onExecuteResetRecName for the upload of the file at localPath, with the same
        // single repeat and login retry.
        int executeState = recordingApi.setRecName(localPath);

        if (isResFailedCode(executeState)) {
            // 再度CGIリクエストを実行
            executeState = recordingApi.setRecName(localPath);
        }

        if (isLoginErrorCode(executeState)){
            executeState = onExecuteLogin();
            if(isSuccessCode(executeState)){

                // 成功
                executeState = recordingApi.setRecName(localPath);

            }
        }

        return executeState;
    }

    /**
     * 録音・再生開始.
     * isRecordMode = true :録音開始処理<br>
     * isRecordMode = false:再生開始処理
     * @param isRecordMode
     *             true:録音ボタンを押下場合<br>
     *             false:再生ボタンを押下場合
     */
    public void startRecordOrPlay(boolean isRecordMode) {

        // A previous timing thread is interrupted and dropped before a new one starts.
        if (thRecordAndPlay != null) {
            thRecordAndPlay.interrupt();
            thRecordAndPlay = null;
        }

        // 録音・再生の開始時刻を取得する
        final long start = System.currentTimeMillis();

        final boolean isMode = isRecordMode;
        // processMode stays MODE_NONE until the new thread starts the recorder or player, and
        // isStopRecord is cleared so a stop from the last run can't end this one at once.
        processMode = MODE_NONE;
        isStopRecord = false;

        // Recording resets recTime to 0, which hides the stop button and makes stopRecordAndPlay
        // ignore stops until 100 ms are recorded; playback keeps recTime as the recorded length
        // and uses it as its end time.
        if (isMode) {
            // 録音での時間を０にする
            recTime = 0;
        }

        thRecordAndPlay = new Thread(new Runnable() {

            public void run() {
                // レイアウトを録音・再生中レイアウトに変更する
                showLayout(LAYOUT_PLAYING);
                // 停止ボタンを非表示にする
                changeUI(BUTTON_STOP_INVISIBLE);
                // プログレスバーを０にする
                updateProgressBar(0);
                if (isMode) {
                    processMode = MODE_RECORD;
                    // 録音開始
                    wavRecorder.startRecording();
                } else {
                    processMode = MODE_PLAY;
                    // 再生開始
                    wavRecorder.playVoiceData();
                }

                // Each pass of about 40 ms turns elapsed milliseconds into whole seconds for the
                // bar, whose maximum is 10, e.g. 3450 ms shows 3.
                while (true) {

                    // Viewが取得できるまで待つ
                    if (isAnyViewNull()) {
                        // Spins until getLayoutViews has set every view, as after a rotation.
                        continue;
                    }
                    // 最小録音時間を超えたら停止ボタンを表示する
                    if (recTime > MIN_RECORD_TIME) {
                        // During playback recTime already holds the recorded length, so the stop
                        // button appears on the first pass.
                        if (btnStop.getVisibility() != View.VISIBLE) {
                            changeUI(BUTTON_STOP_VISIBLE);
                        }
                    }
                    // stopRecordAndPlay sets this flag; it is checked once per pass.
                    if (isStopRecord) {
                        // 停止が要求された場合
                        break;
                    }

                    // 経過時間
                    long step = System.currentTimeMillis() - start;
                    // recTime follows the elapsed time while recording, so the stop guard and the
                    // stop button see the live length.
                    if (isMode) {
                        // 録音時間として保持する
                        recTime = step;
                    }
                    // An interrupt during the sleep ends the loop; a recording keeps the elapsed
                    // time as its length.
                    try {
                        // 一時停止
                        Thread.sleep(SLEEP_RECORD_DURATION);
                    } catch (InterruptedException e) {
                        // 再生・録音を停止する
                        stopRecordAndPlay();
                        if (isMode) {
                            recTime = step;
                        }
                        break;
                    }

                    // Example: recording at step 10040 ms exceeds 10000, so the bar goes to 10 and
                    // recording stops with recTime fixed at 10000; playback of a 4200 ms clip ends
                    // on the first pass with step above 4200.
                    if (processMode == MODE_RECORD) {
                        if (step > MAX_RECORD_TIME) {
                            // 10秒経過して、録音中であれば
                            // プログレスバーを10にする
                            updateProgressBar(10);
                            // 再生・録音を停止する
                            stopRecordAndPlay();
                            if (isMode) {
                                // 録音時間を録音時間の最大時間に設定する
                                recTime = MAX_RECORD_TIME;
                            }
                            break;
                        }
                    } else if (processMode == MODE_PLAY && step > recTime) {
                        // 経過時間は録音時間を上回り、再生中であれば
                        // プログレスバーを最大に設定する
                        updateProgressBar(10);
                        // 再生・録音を停止する
                        stopRecordAndPlay();
                        break;
                    }

                    // プログレスバーを更新する
                    updateProgressBar((int) (step / 1000f));
                }
            }
        });

        thRecordAndPlay.start();
    }

    /**
     * 録音・再生を停止する
     */
    public void clickStop() {
        // 再生・録音を停止する
        stopRecordAndPlay();
    }

    /**
     * 再生・録音を停止する
     */
    private void stopRecordAndPlay() {
        // Stops before MIN_RECORD_TIME is reached are ignored entirely, including those from
        // onPause and back; recTime starts at MAX_RECORD_TIME in init, so the guard passes before
        // the first recording.
        if (recTime >= MIN_RECORD_TIME) { // 最小録音時間以上の場合のみ停止する
            // The flag ends the timing loop on its next pass and the interrupt wakes it from its
            // sleep; clearing the reference keeps a later start from interrupting it again.
            isStopRecord = true;
            if (thRecordAndPlay != null) {
                thRecordAndPlay.interrupt();
                thRecordAndPlay = null;
            }
            // The recorder is stopped on a separate thread, which reads processMode and resets it
            // to MODE_NONE at the end.
            new Thread(new Runnable() {
                public void run() {
                    // 非同期処理
                    if (processMode == MODE_RECORD) {
                        // 録音の終了処理
                        wavRecorder.requestStopRecord();
                        // A successful recording leaves an unsaved file, so leaving becomes
                        // blocked and the save layout appears; a failure allows leaving, passes
                        // code 99 to showErrorMessage and returns to the first layout.
                        isAllowingChangeActivity = !wavRecorder.getRecordingResult();
                        // 録音に成功した場合
                        if (!isAllowingChangeActivity) {
                            // 保存ボタンを表示する
                            showLayout(LAYOUT_LAST);
                        } else {
                            // 録音に失敗したことを知らせる
                            showErrorMessage(99);
                            // 初期化ボタンを表示する
                            showLayout(LAYOUT_FIRST);
                        }
                    } else if (processMode == MODE_PLAY) {
                        // 再生処理を停止する
                        wavRecorder.stopVoicePlaying();
                        // (再生・停止ボタン表示)
                        showLayout(LAYOUT_LAST);
                    }
                    processMode = MODE_NONE;
                }
            }).start();
        }
    }

    /**
     * 設定メイン画面を呼び出す
     */
    private void callSettingsActivity() {

        // function:設定メイン画面に遷移
        ActivityLoader.call(this, SettingMainActivity.class, batteryLevel);
        // 画面遷移を行うのでこのアクティビティは終了とする
        finish();
    }

    /**
     * UI処理をメインUI処理に渡す.
     * @param processId
     *            UI更新のコード。
     */
    private void changeUI(int processId) {

        // A message built with only a what code carries a null obj, which the discard dialog case
        // reads as the back key path.
        Message message = handleChangeScreen.obtainMessage(processId);
        handleChangeScreen.sendMessage(message);
    }

    /**
     * ButtonのLayoutが引数値の場合
     * <p>
     * {@link #LAYOUT_FIRST} 初期化・録音ボタンを表示<br>
     * {@link #LAYOUT_PLAYING} 停止ボタンだけを表示<br>
     * {@link #LAYOUT_LAST} 保存・録音・再生ボタンを表示<br>
     * {@link #LAYOUT_SENDING} 送信中
     * @param layoutMode
     *            設定する値
     */
    private void showLayout(int layoutMode) {

        // 各ボタンの表示
        switch (layoutMode) {
        // Each layout is a fixed run of messages that the Handler applies in order, so the label
        // change comes before the visibility and enabling changes.
        case LAYOUT_FIRST: // 初期化・録音ボタンを表示
            changeUI(BUTTON_INIT_INITIALISE);
            changeUI(BUTTON_INIT_VISIBLE);
            changeUI(BUTTON_RECORD_VISIBLE);
            changeUI(BUTTON_STOP_INVISIBLE);
            changeUI(BUTTON_PLAY_INVISIBLE);
            changeUI(BUTTON_ENABLED_TRUE);
            break;
        // Leaves the enabled state and the first button's label as they were.
        case LAYOUT_PLAYING: // 停止ボタンのみ表示
            changeUI(BUTTON_INIT_INVISIBLE);
            changeUI(BUTTON_RECORD_INVISIBLE);
            changeUI(BUTTON_STOP_VISIBLE);
            changeUI(BUTTON_PLAY_INVISIBLE);
            break;
        case LAYOUT_LAST: // 再生・保存ボタンを表示
            // Switches the first button to its save label, which makes clickInit send the
            // recording.
            changeUI(BUTTON_INIT_SAVE);
            changeUI(BUTTON_INIT_VISIBLE);
            changeUI(BUTTON_RECORD_VISIBLE);
            changeUI(BUTTON_STOP_INVISIBLE);
            changeUI(BUTTON_PLAY_VISIBLE);
            changeUI(BUTTON_ENABLED_TRUE);
            break;
        // The first button stays visible but every button, menu included, is disabled; its label
        // is left unchanged.
        case LAYOUT_SENDING:
            changeUI(BUTTON_INIT_VISIBLE);
            changeUI(BUTTON_RECORD_INVISIBLE);
            changeUI(BUTTON_STOP_INVISIBLE);
            changeUI(BUTTON_PLAY_INVISIBLE);
            changeUI(BUTTON_ENABLED_FALSE);
            break;
        default:
            break;
        }
    }

    /**
     * プログレスバーを更新する.<br>
     * @param progress
     *            設定する値
     */
    private void updateProgressBar(int progress) {

        // The value travels in arg1, which the PROGRESS_BAR case reads.
        Message message = handleChangeScreen.obtainMessage(PROGRESS_BAR, progress, 0);
        handleChangeScreen.sendMessage(message);
    }

    /**
     * タッチ中は他のボタンを無効にする
     */
    public boolean onTouch(View v, MotionEvent event) {

        action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Disables every screen and menu button, then re-enables the pressed one, so two
            // buttons can't be pressed at once.
            setAllButtonsEnabled(false);
            // 選択したViewをtrueにする
            v.setEnabled(true);

        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Release or cancel enables them all again.
            setAllButtonsEnabled(true);
        }
        // Returning false lets the click listeners still receive the tap.
        return false;
    }

    /**
     * Sets the enabled state of the four screen buttons and five menu buttons together; does
     * nothing until the screen views are found.
     */
    private void setAllButtonsEnabled(boolean isEnable) {

        if (isAnyViewNull()) {
            return;
        }
        // 設定されたBooleanをすべてのボタンに設定する
        btnInitVoice.setEnabled(isEnable);
        btnRecord.setEnabled(isEnable);
        btnStop.setEnabled(isEnable);
        btnPlay.setEnabled(isEnable);

        // メニューのEnabledを設定する
        menuBar.btnYoyaku.setEnabled(isEnable);
        menuBar.btnCharge.setEnabled(isEnable);
        menuBar.btnHome.setEnabled(isEnable);
        menuBar.btnSettings.setEnabled(isEnable);
        menuBar.btnHelp.setEnabled(isEnable);
    }

    /**
     * True while any screen button or the progress bar is still unset, as before getLayoutViews
     * runs; menuBar is not checked here.
     */
    private boolean isAnyViewNull() {

        return (btnInitVoice == null
                || btnRecord == null
                || btnStop == null
                || btnPlay == null
                || progressBar == null);
    }
}
