package jp.co.welrirel.cocorobosquare.home.walk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.welrirel.cocorobosquare.debug.Log;

/** Streaming再生クラス */
class StreamingSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

	/** MediaPlayerインターフェース */
	private MediaPlayer mp;

	/** デバックタグ */
	private static final String TAG = StreamingSurfaceView.class.getName();

	/* *********************************************************************** */
	/* 変数 */
	/* *********************************************************************** */

	/** 最初のシーク時間(ミリ秒) */
	public static final int FIRST_SEEK_TIME = 5000;

	/** MediaPlayer初期化 */
	public static final int MEDIA_PLAYER_IDLE = 0x1;

	/** MediaPlayer再生用意完了 */
	public static final int MEDIA_PLAYER_INITIALIZED = 0x2;

	/** MediaPlayer再生準備完了 */
	public static final int MEDIA_PLAYER_PREPARED = 0x8;

	/** MediaPlayer再生開始 */
	public static final int MEDIA_PLAYER_STARTED = 0x10;

	/** MediaPlayerポーズ */
	public static final int MEDIA_PLAYER_PAUSED = 0x20;

	/** MediaPlayer間違った状態 */
	public static final int MEDIA_PLAYER_STATE_ERROR = 0x0;

	/** MediaPlayer解放処理フラグ:解放中 */
	public static final int MEDIA_RELEASING = 0;

	/** MediaPlayer解放処理フラグ:未解放 */
	public static final int MEDIA_NOT_RELEASING = 1;

	/** MediaPlayer解放フラグ */
	public static volatile int releaseState = MEDIA_NOT_RELEASING;

	/** 現在のMediaPlayerの状態 */
	private int state;

	/** UIを制御するハンドラー */
	private Handler handleUIController;

	/** 使用するURLのString */
	private String url;

	/** MediaPlayerの解放フラグ */
	private boolean isReleased;

	/** MediaPlayer CIFの幅 */
	private static final int MEDIA_CIF_WIDTH = 352;

	/** MediaPlayer CIFの高さ */
	private static final int MEDIA_CIF_HEIGHT = 288;

	/** コンストラクタ
	 * 
	 * @param context アプリケーションのコンテキスト
	 * @param url 使用するURL
	 * @param handle Hamdlerのインスタンス
	 */
	public StreamingSurfaceView(Context context, String url, Handler handle) {
		// The player is not created here but in surfaceCreated, once the surface exists.
		super(context);
		this.url = url;
		this.handleUIController = handle;
		this.isReleased = false;
		this.state = MEDIA_PLAYER_IDLE;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Required by older platforms for a surface that MediaPlayer draws into; newer platforms
		// set it themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "MediaPlayer: onVideoSizeChanged");
		Log.v(TAG, "MediaPlayer: VideoWidth: " + width);
		Log.v(TAG, "MediaPlayer: VideoHeight: " + height);
		// ビデオサイズ変更を通知
		handleUIController.sendEmptyMessage(WalkStreamingActivity.DISPLAY_STREAMING_VIDEO);
	}	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v(TAG, "MediaPlayer: surfaceChanged");
		Log.v(TAG, "MediaPlayer: width: " + width);
		Log.v(TAG, "MediaPlayer: height: " + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// URLが設定されている場合のみMediaPlayerを生成する
		if (null != url && !url.equals("")) {
			// With a null or empty URL mp stays null, so start, reset and release leave no player
			// to act on.
			createMediaPlayer(holder);
		}
	}

	/** MediaPlayerを生成する */
	public void createMediaPlayer(SurfaceHolder holder) {
		// MediaPlayerが作成されていない場合
		if (!isCreatedMediaPlayer()) {
			Log.v(TAG, "MediaPlayer: create");
			// MediaPlayerの生成を行う
			mp = new MediaPlayer();

			mp.setDisplay(holder);
			// MediaPlayerのリスナーをセットする

			state = MEDIA_PLAYER_IDLE;
			// Clears a flag left by an earlier release so the new player's callbacks are not
			// ignored.
			isReleased = false;

			// 再生シーク完了Listenerのセット
			mp.setOnSeekCompleteListener(this);
			// 再生準備完了Listenerのセット
			mp.setOnPreparedListener(this);
			// 再生完了Listenerのセット
			mp.setOnCompletionListener(this);
			// 再生エラーListenerのセット
			mp.setOnErrorListener(this);
			// 情報Listenerのセット
			mp.setOnInfoListener(this);
			
			mp.setOnVideoSizeChangedListener(this);
			
			// データのセット準備を行う
			prepare();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 解放処理はサブスレッドで行う
		new Thread(new Runnable() {
			@Override
			public void run() {
				// surfaceDestroyed returns without waiting for the release to finish.
				release();
			}
		}).start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.v(TAG, "MediaPlayer: onBufferingUpdate - " + percent + "%");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "MediaPlayer: onCompletion");
		if ( ! isReleased && isCreatedMediaPlayer()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
						// Release runs before message 6 is sent, so the handler sees the player
						// already gone.
						release();
						// 再生終了を通知
						streamingCommand(WalkStreamingActivity.CREATE_MEDIAPLAYER);
				}
			}).start();
		}
	}

	@Override
	public synchronized void onSeekComplete(MediaPlayer player) {
		Log.v(TAG, "MediaPlayer: onSeekComplete");
		if ( ! isReleased && isCreatedMediaPlayer()) {
			Log.v(TAG, "MediaPlayer: onSeekComplete - start");
			
			// Seek completion starts playback on its own, without the PREPARED check used by
			// start().
			mp.start();
			state = MEDIA_PLAYER_STARTED;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every branch sends TOAST_STREAMING_FAILED; only the three known codes set the error state,
		// but release below resets it to IDLE when a player exists.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			// 不明なエラーの場合の処理を行う
			Log.e(TAG, "MediaPlayer: MEDIA_ERROR_UNKNOWN - (" + what + ", "
					+ extra + ")");
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			state = MEDIA_PLAYER_STATE_ERROR;
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// サーバダウンなエラーの場合の処理を行う
			Log.e(TAG, "MediaPlayer: MEDIA_ERROR_SERVER_DIED - (" + what + ", "
					+ extra + ")");
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			state = MEDIA_PLAYER_STATE_ERROR;
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			// コンテンツがProgressive再生に適していない場合のエラーの場合の処理を行う
			Log.e(TAG, "MediaPlayer: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK - ("
					+ what + ", " + extra + ")");
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			state = MEDIA_PLAYER_STATE_ERROR;
			break;
		default:
			Log.e(TAG, "MediaPlayer: OTHER_ERROR - (" + what + ", " + extra
					+ ")");
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			break;
		}
		
		// 上記でエラーが発生した場合は必ずRelease処理を行う
		release();
		// Returning false asks MediaPlayer to call onCompletion too; release above has already
		// cleared that listener.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			// 不明な情報の場合の処理を行う
			Log.v(TAG, "MediaPlayer: MEDIA_INFO_UNKNOWN - (" + what + ", "
					+ extra + ")");
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			// ビデオのデコードが追いつかない場合はエラーとして処理を行う
			Log.e(TAG, "MediaPlayer: MEDIA_INFO_VIDEO_TRACK_LAGGING - ("
					+ what + ", " + extra + ")");
			// Lagging video and bad interleaving are treated as fatal: report TOAST_STREAMING_FAILED and
			// release the player.
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			release();
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// MediaPlayerがバッファリングを開始した時のメッセージ
			Log.v(TAG, "MediaPlayer: MEDIA_INFO_BUFFERING_START - (" + what + ", "
					+ extra + ")");
			// BUFFERING_START is the only info reported back as handled.
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// MediaPlayerのバッファリングが終了した時のメッセージ
			Log.v(TAG, "MediaPlayer: MEDIA_INFO_BUFFERING_END - (" + what + ", "
					+ extra + ")");
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			// ビデオ/オーディオのインターリーブが不正な場合はエラーとして処理を行う
			Log.e(TAG, "MediaPlayer: MEDIA_INFO_BAD_INTERLEAVING - (" + what + ", "
					+ extra + ")");
			streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
			release();
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			// MediaPlayerがシークできないメッセージを受信した時のメッセージ
			Log.v(TAG, "MediaPlayer: MEDIA_INFO_NOT_SEEKABLE - (" + what + ", "
					+ extra + ")");
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			// 新しいメタデータが使用できる場合のメッセージ
			Log.v(TAG, "MediaPlayer: MEDIA_INFO_METADATA_UPDATE - (" + what + ", "
					+ extra + ")");
			break;
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.v(TAG, "MediaPlayer: onPrepared");
		// A prepare that finishes after release began is dropped, so message 0 is not sent.
		if (!isReleased) {
			state = MEDIA_PLAYER_PREPARED;
			// 再生準備完了を通知
			handleUIController.sendEmptyMessage(WalkStreamingActivity.CHANGE_SCREEN_STREAMING);
		}
	}

	/**
	 * Streamingのコマンド処理を呼び出す
	 * 
	 * @param command コマンド通知のユニークな番号の定数
	 */
	private void streamingCommand(int command) {
		handleUIController.sendEmptyMessage(command);
	}

	/** MediaPlayerインスタンスを開放・初期化する */
	public synchronized void release() {
		// Set first so callbacks arriving during the release are ignored.
		isReleased = true;
		
		// releaseState is static and shared by all instances; a call made while another view's
		// release is running returns at once without releasing anything. Calls on this view wait
		// for each other, as do start, reset and seek completion, so none finds the player half
		// released.
		if (releaseState != MEDIA_RELEASING) {
			releaseState = MEDIA_RELEASING;
			
			// MediaPlayerインスタンスが生成されている場合のみ処理を行う
			if (null != mp) {
				Log.v(TAG, "MediaPlayer: Release start");

				mp.setOnBufferingUpdateListener(null);
				// 再生完了Listenerのリリース
				mp.setOnCompletionListener(null);
				// 再生エラーListenerのリリース
				mp.setOnErrorListener(null);
				// 情報Listenerのリリース
				mp.setOnInfoListener(null);
				// 再生準備完了Listenerのリリース
				mp.setOnPreparedListener(null);
				// 再生シーク完了Listenerのリリース
				mp.setOnSeekCompleteListener(null);
				// ビデオサイズ変更Listenerのリリース
				mp.setOnVideoSizeChangedListener(null);

				// MediaPlayerメモリの開放
				mp.release();
				state = MEDIA_PLAYER_IDLE;

				Log.v(TAG, "MediaPlayer: Release end");
			}
			// After this isCreatedMediaPlayer is false, so createMediaPlayer may build a new
			// player.
			mp = null;
			
			// 再生ストップ処理が終わったので、状態がIdle状態にあることを伝える
			releaseState = MEDIA_NOT_RELEASING;
			// After a full release isReleased is false again; it stays true only when this call
			// found another view's release running.
			isReleased = false;
		}
	}

	/**
	 * MediaPlayerが作成されているかの判断を行う
	 * 
	 * @return MediaPlayerが生成されている場合はtrueを返す
	 */
	public boolean isCreatedMediaPlayer() {
		return (mp != null);
	}

	/** MediaPlayerの再生を行う */
	public synchronized void start() {
		// Playback starts only from PREPARED; message 3 is sent before mp.start.
		if (null != this.url && !this.url.equals("")) {
			Log.v(TAG, "MediaPlayer start");
			// すでに生成されている場合のみ処理する
			if (isCreatedMediaPlayer() && !isReleased && state == MEDIA_PLAYER_PREPARED) {
				// 再生開始を通知
				streamingCommand(WalkStreamingActivity.TOAST_STREAMING_START);
				mp.start();
				
				state = MEDIA_PLAYER_STARTED;
			}
		}
	}

	/** MediaPlayerのリセットを行う */
	public synchronized void reset() {
		// A reset while prepareAsync is pending (INITIALIZED) is skipped; it also clears the
		// shared release flag.
		if ( ! isReleased && state != MEDIA_PLAYER_INITIALIZED) {
			if (null != mp) {
				Log.v(TAG, "MediaPlayer reset");
				mp.reset();
				state = MEDIA_PLAYER_IDLE;
			}
			releaseState = MEDIA_NOT_RELEASING;
		}
	}

	/** データの準備を行う */
	public void prepare() {
		// 再生URLを設定する
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 解放処理のみ待つ
				while (true) {
					try {
						if (releaseState == MEDIA_NOT_RELEASING) {
							break;
						}
						// 解放されていないので待つ
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				
				if ( ! isReleased && state == MEDIA_PLAYER_IDLE) {
					try {
						// A release during the wait sets mp to null, so this check skips a player
						// that no longer exists. The lock keeps a release on another thread from
						// taking the player between the check and its use.
						synchronized (StreamingSurfaceView.this) {
							if (null != mp) {
								Log.v(TAG, "MediaPlayer: setDataSource - " + url);
								mp.setDataSource(url);
								// MediaPlayerの準備を行う
								Log.v(TAG, "MediaPlayer: prepare");
								
								// Set before prepareAsync so reset() leaves the player alone while
								// it prepares.
								state = MEDIA_PLAYER_INITIALIZED;
								mp.prepareAsync();
							}
						}
					} catch (IllegalStateException e) {
						Log.e(TAG, e.toString());
						streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
						release();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						streamingCommand(WalkStreamingActivity.TOAST_STREAMING_FAILED);
						release();
					}
				}
			}
		}).start();
	}

	/**
	 * 現在のビデオの幅を取得する
	 * 
	 * @return 現在のビデオの幅
	 */
	public int getVideoWidth() {
		// Always the fixed CIF size 352x288, not the stream's size; onVideoSizeChanged only logs
		// the real one.
		int w = MEDIA_CIF_WIDTH;
		Log.v(TAG, "Video Width: " + w);
		return w;
	}

	/**
	 * 現在のビデオの高さを取得する
	 * 
	 * @return 現在のビデオの高さ
	 */
	public int getVideoHeight() {
		int h = MEDIA_CIF_HEIGHT;
		Log.v(TAG, "Video Height: " + h);
		return h;
	}

	/**
	 * 現在の解放状態を返す
	 * 
	 * @return 解放状態
	 */
	public boolean isReleased() {
		return isReleased;
	}
	
	public int getState() {
		return state;
	}

}
