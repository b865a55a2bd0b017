/*
 * Records voice for up to about five seconds on its own thread, then sends the recorded file
 * through the recording API and asks the robot API for speech substitution, posting each stage to
 * a UI handler. start clears the flags and launches run; stop ends recording early, and interrupt
 * also skips the upload. setHandler must be called before start, because run sends to handleUI
 * without a null check. Error codes 99 are retried once, and code 4 from the upload triggers a
 * login and one more try.
 */
package jp.co.welrirel.cocorobosquare.home.walk;

import android.content.Context;
import android.os.Handler;

import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.cgiapi.RecordingAPI;
import jp.co.welrirel.cocorobosquare.common.WavRecorder;
import jp.co.welrirel.cocorobosquare.debug.Log;

/*
 * 最大録音時間を5秒とし、録音開始から録音停止・録音エラーまでの流れをまとめる
 */
public class VoiceRecord implements Runnable {

	private static final String TAG = VoiceRecord.class.getName();

	/*
	 * 定数
	 */

	// ハンドラ通知：録音正常終了(マイク化)
	public static final int VOICE_RECORD_END = -1;

	/**
	 * These codes share handleUI's message space with VOICE_RECORD_END, so each value must stay
	 * distinct.
	 */
	public static final int TOAST_START_RECORD = 0;
	// ハンドラ通知：録音エラー(or録音しなくても通知される)
	public static final int TOAST_FAILED_RECORD = 1;
	// ハンドラ通知：録音割り込み
	public static final int TOAST_INTERRUPT_SPEAK = 2;
	public static final int MESSAGE_DID_SPEAK = 3;

	// 録音最大時間(制御用)
	private static final long SLEEP_MAX_REC_TIME = 5000;
	// 録音停止指示の監視間隔
	private static final long SLEEP_DURATION_CHECK_END = 50;

	/**
	 * handleUI must be set before run; handleError may be null, and errors are then dropped.
	 */
	private Handler handleUI;
	private Handler handleError;

	private Thread thVoiceRecord;

	/** 録音 */
	private WavRecorder wavRecorder;

	/**
	 * Volatile because they are written by the caller's thread and read by the recording loop.
	 */
	private volatile boolean isStoppedRecord;
	private volatile boolean isInterruptRecord;
	private volatile boolean isRecording;

	/*
	 * COCOROBO関連変数群
	 */
	private CocoroboCGIApi cocoroboApi;

	private RecordingAPI recordAPI;

	private String cgiUrl;
	private String macAddress;
	
	/** 録音時間 */
	private long recTime;

	/** コンストラクタ */
	public VoiceRecord(Context context, CocoroboCGIApi cApi, String cgiUrl,
			String macAddress) {
		wavRecorder = new WavRecorder(context);
		isStoppedRecord = false;
		cocoroboApi = cApi;
		recordAPI = new RecordingAPI(context, cgiUrl, macAddress);
		this.cgiUrl = cgiUrl;
		this.macAddress = macAddress;
		recTime = 0L;
	}

	/** 録音スレッドスタート */
	public void start() {
		Log.v(TAG, "VoiceRecord: start()");

		isStoppedRecord = false;
		isInterruptRecord = false;
		recTime = 0L;
		// The previous thread is neither stopped nor joined; only the reference is replaced.
		if (thVoiceRecord != null) {
			thVoiceRecord = null;
		}
		thVoiceRecord = new Thread(this);
		thVoiceRecord.start();
	}
	
	/** 録音スレッドストップ */
	public void stop() {
		Log.v(TAG, "VoiceRecord: stop()");

		isStoppedRecord = true;
	}

	/** 録音スレッド割り込み */
	public void interrupt() {
		Log.v(TAG, "VoiceRecord: interrupt()");

		// Setting both flags makes the loop exit and the code after it take the interrupt branch.
		isInterruptRecord = true;
		isStoppedRecord = true;
		isRecording = false;
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		// The flags were cleared by start(), so a stop or interrupt made before this thread began
		// still ends the loop.
		isRecording = true;
		recTime = 0;

		wavRecorder.startRecording();

		showToast(TOAST_START_RECORD);
		
		// 録音時間が5000ミリ秒以下であれば、録音を継続する
		while (!isStoppedRecord) {
			// 録音時間
			recTime = System.currentTimeMillis() - startTime;
			// The loop wakes every 50 ms, so recording ends at the first check past 5000 ms, for
			// example at about 5050 ms.
			if (recTime > SLEEP_MAX_REC_TIME) {
				break;
			}

			try {
				Thread.sleep(SLEEP_DURATION_CHECK_END);
			} catch (InterruptedException e) {
				// A thread interrupt ends recording too, but isInterruptRecord stays false, so the
				// upload still runs.
				break;
			}
		}

		// The mic button is restored before stopping, however the loop ended.
		showNormalMicButton();
		isRecording = false;
		wavRecorder.requestStopRecord();

		if (isInterruptRecord) {
			// 録音スレッド強制終了（割り込み）時の処理
			showToast(TOAST_INTERRUPT_SPEAK);
		} else {
			int errorStatus = 0;

			// 録音結果を取得
			boolean isSucceeded = wavRecorder.getRecordingResult();
			if (isSucceeded) {
				// 録音ファイルの送信
				errorStatus = onExecuteStartAudioStreaming(wavRecorder
						.getWavFilePath());
				// 0 means success; 99 from the speech call is retried exactly once.
				if (errorStatus == 0) {
					// 外部音声認識
					errorStatus = cocoroboApi.substitutionSpeech(cgiUrl,
							macAddress, 255, 0, "NULL", "NULL", "NULL",
							"NULL");
					// トークンのリトライ処理
					if (errorStatus == 99) {
						errorStatus = cocoroboApi.substitutionSpeech(cgiUrl,
								macAddress, 255, 0, "NULL", "NULL",
								"NULL", "NULL");
					}
					if (errorStatus == 0) {
						showToast(MESSAGE_DID_SPEAK);
					}
				}

				// Any nonzero code from the upload or the speech call is sent to handleError as
				// the message code.
				if (errorStatus != 0) {
					showErrorMessage(errorStatus);
				}

			} else {
				// 正常に録音ができなかった場合の処理
				showToast(TOAST_FAILED_RECORD);
			}

			isRecording = false;
		}
	}

	/**
	 * 録音したファイルの受け渡し処理 (連続アクセス用へ対応)
	 * 
	 * @param fName
	 *            録音したファイルのパス
	 * @return ErrorCode
	 */
	private int onExecuteStartAudioStreaming(String fName) {
		// Example: first call 99, retry 4, login 0, so the third call's result is returned; if
		// login gives 2, the stored robot record is deleted and 4 is returned.
		int errorStatus = recordAPI.startAudioStreaming(fName);
		if (errorStatus == 99) {
			errorStatus = recordAPI.startAudioStreaming(fName);
		}

		// 認証エラーの場合はログインしてから再試行する
		if (errorStatus == 4) {
			COCOROBOInfo cocorobo = cocoroboApi.getCocorobo();
			String id_CocoroboMACAddress = cocorobo.uID_CocoroboMACAddress;
			String password = cocorobo.Password;
			int authStatus = cocoroboApi.RequestLogin(cgiUrl, macAddress,
					id_CocoroboMACAddress, password);
			if (authStatus == 0) {
				errorStatus = recordAPI.startAudioStreaming(fName);
			} else if (authStatus == 2) {
				cocoroboApi.deleteCocoroboInfoRecord(id_CocoroboMACAddress);
			}
		}

		return errorStatus;
	}

	private void showNormalMicButton() {
		handleUI.sendEmptyMessage(VOICE_RECORD_END);
	}

	private void showToast(int what) {
		handleUI.sendEmptyMessage(what);
	}

	private void showErrorMessage(int errorStatus) {
		if (handleError != null) {
			handleError.sendEmptyMessage(errorStatus);
		}
	}

	/**
	 * Cleared when the loop ends, and at once by interrupt.
	 */
	public boolean isRecording() {
		return isRecording;
	}
	
	public long getRecordingTimeMillis() {
		return recTime;
	}
	
	/**
	 * Walk ActivityのUI Handlerを設定する
	 * 
	 * @param handleUI
	 *            WalkActivityのUI Handler
	 * @param handleError
	 *            エラー処理用のUI Handler
	 */
	public void setHandler(Handler handleUI, Handler handleError) {
		this.handleUI = handleUI;
		this.handleError = handleError;
	}

}
