/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a raw file in the app cache, turns
 * it into a WAV file next to it, and plays that file back. startRecording creates an AudioRecord
 * and starts AudioRecordThread. That thread writes samples until requestStopRecord or
 * requestCancelRecord sets mIsRequestStopRecord, then, unless the take was cancelled, writes the
 * WAV file and stores the outcome in mIsCreateSuccess. getRecordingResult waits for the thread
 * before it reads that outcome. The caller thread and the worker share the flags and mAudioRecord,
 * which the worker releases and sets to null when it finishes.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * wavファイルを録音するクラス
 * 
 */
public class WavRecorder {

	/** クラス名用のタグ */
    private static final String TAG = WavRecorder.class.getName();
    
	/** 出力ファイルフォーマット */
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/** サンプリング周波数 */
	private static final int SAMPLE_RATE_IN_HZ = 44100;
	/** チャンネル数 */
	private static final int CH_NUMBER = 1;
	/** チャンネル設定 */
	private static final int CH_CONF = AudioFormat.CHANNEL_IN_MONO;

	/** 音声ソース */
	private static final int AUDIO_SRC = MediaRecorder.AudioSource.MIC;
	/** Rawファイルのファイル名 */
	private static final String AUDIO_RAW_FILE_NAME = "cocoroboname.raw";
	/** wavファイルのファイル名 */
	public static final String AUDIO_WAV_FILE_NAME = "cocoroboname.wav";
	/** wavファイルのヘッダーサイズ */
	private static final int HEADER_ARRAY_SIZE = 44;

	/** 録音時に使用するバッファサイズ長 */
	private int mBufSizeInBytes = 0;
	/** 録音停止リクエストが有効か */
	private volatile boolean mIsRequestStopRecord = false;
	/** wavファイル生成に成功したか */
	private boolean mIsCreateSuccess = false;
	/** 録音キャンセルリクエストが有効か */
	boolean mIsRequestCancelRecord = false;
	/** AudioRecord */
	private AudioRecord mAudioRecord;
	/** 録音する為のthread */
	Thread mAudioRecordThread ;
	/** wavファイルに変換する前のRawファイルのパス */
	private String mRawFilePath ;
	/** wavファイルのパス */
	private String mWavFilePath ;

	/** コンテキスト */
	private Context mContext;

	/** 再生に使用する為のInputStream */
	FileInputStream mPlayInputStream;

	/** 再生に使用する為のMediaPlayer */
	MediaPlayer mMediaPlayer;

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 */
	public WavRecorder(Context context) {
		mContext = context;
		initFilePath();
	}

	/**
	 * RawファイルとWavファイルのパスをキャッシュフォルダに構築する。
	 **/
	private void initFilePath() {
		//キャッシュディレクトリを取得
		StringBuffer bufCachedir = new StringBuffer(mContext.getCacheDir().getAbsolutePath());
        
		// The separator is added only when it is missing, so each file name is joined to the
		// directory with exactly one separator.
		if(!bufCachedir.toString().endsWith(File.separator)) {
			bufCachedir.append(File.separator);
		}
        
		String cacheDir = bufCachedir.toString();
		/** Rawファイルのパスを構築*/
		mRawFilePath = cacheDir.concat(AUDIO_RAW_FILE_NAME);
		/** wavファイルのパスを構築*/
		mWavFilePath = cacheDir.concat(AUDIO_WAV_FILE_NAME);
	}

	/**
	 * AudioRecordを初期化
	 **/
	private void initAudioRecord() {
		Log.d(TAG, "Call initAudioRecord()");
		// The flags are reset for the new take, so a stop or cancel left over from an earlier one
		// cannot end it at once.
		mIsRequestStopRecord = false;
		mIsRequestCancelRecord = false;
		mIsCreateSuccess = false;
		// The buffer is the smallest the platform allows for these settings, and it also sizes the
		// read and copy arrays.
		mBufSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CH_CONF, AUDIO_FORMAT);
		mAudioRecord = new AudioRecord(AUDIO_SRC,SAMPLE_RATE_IN_HZ,CH_CONF,AUDIO_FORMAT,mBufSizeInBytes);
	}

	/**
	 * 録音を開始する。
	 * 
	 * @return 開始の成否
	 */
	public boolean startRecording() {
		boolean result = false;
		// Playback is released first so the player lets go of the WAV file that this recording
		// deletes and rewrites.
		releaseMediaPlayer();
		if(getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
			Log.d(TAG, "Already recording");
		} else {
			// A previous recording's thread may still be stopping and releasing the recorder
			// field, so it is waited for before a new recorder is made.
			if (null != mAudioRecordThread) {
				try {
					mAudioRecordThread.join();
				} catch (InterruptedException ex) {
					Log.e(TAG, ex.toString());
					return result;
				}
			}
			initAudioRecord();
			try {
				Log.d(TAG, "Call startRecording()");
				// startRecording throws IllegalStateException when the recorder did not
				// initialize; the recorder is then released and false is returned.
				mAudioRecord.startRecording();
				
			} catch (IllegalStateException ex) {
				Log.e(TAG, ex.toString());
				mAudioRecord.release();
				mAudioRecord = null;
				return result;
			}
			Log.d(TAG, "Start recording thread");
			mAudioRecordThread = new Thread(new AudioRecordThread());
			mAudioRecordThread.start();
			result = true;
		}
		return result;
	}

	/**
	 * 録音中の音声信号書き込みスレッドクラス
	 * 
	 */
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			// Conversion runs only when raw data was written and no cancel was requested, so a
			// cancelled take leaves mIsCreateSuccess false, as initAudioRecord set it.
			boolean isRawCreated = writeAudioDataToFile();
			if(isRawCreated && !mIsRequestCancelRecord) {
				Log.d(TAG, "Create raw file is succeed");
				mIsCreateSuccess = exchangeRawToWavFile();
				if(mIsCreateSuccess)
					Log.d(TAG, "Create wav file is succeed");
				else
					Log.d(TAG, "Create wav file is failed");
			}
			// Both flags are cleared when the worker ends, whatever the outcome.
			mIsRequestCancelRecord = false;
			mIsRequestStopRecord = false;
		}
	}

	/**
	 * 録音停止のリクエストを出す。
	 */
	public void requestStopRecord() {
		// Only an active recording accepts a stop request; otherwise the request is only logged.
		if(getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
			Log.d(TAG, "Request stop record");
			mIsRequestStopRecord = true;
		} else {
			Log.d(TAG, "AudioRecord is null or Not recording");
		}
		return;
	}

	/**
	 * 音声信号をファイルに書き込む
	 * 
	 * @return 正否
	 */
	private boolean writeAudioDataToFile(){
		boolean result = false;
		byte audioData[] = new byte[mBufSizeInBytes];
		FileOutputStream fos = null;
		File rawFile = new File(mRawFilePath);
		File wavFile = new File(mWavFilePath);
		// The old raw and WAV files are deleted first, so after a failed or cancelled take no
		// earlier WAV remains at the path.
		if(rawFile.exists()) {
			rawFile.delete();
		}
		if(wavFile.exists()) {
			wavFile.delete();
        }
        try {
        	fos = new FileOutputStream(rawFile);
        } catch (FileNotFoundException ex) {
        	Log.d(TAG, ex.toString());
        }
        // Without an output file the recorder is stopped and released, so getRecordingState
        // reports STOPPED and a new start is possible.
        if(null == fos){
        	if(mAudioRecord != null && mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
			return false;
		}
        int readSize = 0;
        try {
			result = true;
        	// The flag is volatile, so a request made on the caller thread is seen by this loop.
        	while(!mIsRequestStopRecord) {
        		readSize = mAudioRecord.read(audioData, 0, mBufSizeInBytes);
        		// Only the bytes read are written; error codes (negative) write nothing.
        		if (readSize > 0) {
        			fos.write(audioData, 0, readSize);
        		}
        	}
        	// Releasing and nulling the recorder here is what makes getRecordingState return
        	// STOPPED after a stop.
        	mAudioRecord.stop();
        	mAudioRecord.release();
        	mAudioRecord = null;
        	fos.close();
        	fos = null;
        } catch (IOException ex) {
			result = false;
        	Log.e(TAG, ex.toString());
        }  finally {
        	// This is reached after an IOException, in which case the recorder and stream are
        	// closed here instead of in the try block.
        	if(mAudioRecord != null && mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}            
			if(fos != null) {
				try {
					fos.close();
	        	} catch (IOException ex) {
        			Log.e(TAG, ex.toString());
	        	}
				fos = null;
			}
        }
		return result;
	}

	/**
	 * rawファイルをwavファイルに変換
	 * 
	 * @return 正否
	 */
	private boolean exchangeRawToWavFile() {
		FileInputStream in = null;
		FileOutputStream out = null;
        long totalAudioLen = 0;
        long totalDataLen = totalAudioLen + 36;
        // The byte rate is 44100 samples/s × 1 channel × 2 bytes, which gives 88200 bytes per
        // second.
        long bitrate = SAMPLE_RATE_IN_HZ * CH_NUMBER * 2;
        byte[] data = new byte[mBufSizeInBytes];
        boolean result = false;
        try {
            in = new FileInputStream(mRawFilePath);
            out = new FileOutputStream(mWavFilePath);
            // The raw size is read before copying because the header that holds it is written
            // first. For example, one second of audio is 88200 bytes, which gives a RIFF size of
            // 88236 and a file of 88244 bytes.
            totalAudioLen = in.getChannel().size();
            // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
            // plus the audio.
            totalDataLen = totalAudioLen + 36;
            writeWaveFileHeader(out, totalAudioLen, totalDataLen,
                    bitrate);
            int readSize;
            // Only the bytes read are copied, so a short last read adds no stale bytes.
            while((readSize = in.read(data)) != -1){
                out.write(data, 0, readSize);
            }
            out.flush();
            in.close();
            in = null;
            out.close();
            out = null;
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }finally {
            if ( in != null )
            {
                try {
                    in.close();
                } catch (IOException ex) {
        			Log.e(TAG, ex.toString());
                }
                in = null;
            }
            if ( out != null )
            {
                try {
                    out.close();
                } catch (IOException ex) {
        			Log.e(TAG, ex.toString());
                }
                out = null;
            }
        }
		return result;
	}

	/**
	 * Wavファイルのヘッダー処理
	 * @param out Wavファイルオブジェクト
	 * @param totalAudioLen オーディオ長
	 * @param totalDataLen ファイルのサイズ
	 * @param bitrate バイトレート
	 */
	private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen,
            long totalDataLen, long bitrate) throws IOException {
		// Multi-byte fields are little-endian, lowest byte first; for example, 44100 is 0xAC44 and
		// is stored as 0x44, 0xAC, 0x00, 0x00 in bytes 24 to 27.
		byte[] header = new byte[HEADER_ARRAY_SIZE];
		int audioFormat = 1;
		// Block align is channels × bytes per sample, which is 1 × 2.
		int blockAlign = 2;
		header[0] = 'R'; // RIFF/WAVEヘッダ
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff); //データサイズ
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; //WAVEヘッダ
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; //'fmt'チャンクマーカー
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; //長さ = 16
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = (byte) (audioFormat & 0xff); // フォーマットID = 1
		header[21] = 0;
		header[22] = (byte) (CH_NUMBER & 0xff); // チャネルカウント = 1
		header[23] = 0;
		header[24] = (byte) (SAMPLE_RATE_IN_HZ & 0xff); // サンプリングレート = 44100
		header[25] = (byte) ((SAMPLE_RATE_IN_HZ >> 8) & 0xff);
		header[26] = (byte) ((SAMPLE_RATE_IN_HZ >> 16) & 0xff);
		header[27] = (byte) ((SAMPLE_RATE_IN_HZ >> 24) & 0xff);
		header[28] = (byte) (bitrate & 0xff); // バイトレート
		header[29] = (byte) ((bitrate >> 8) & 0xff);
		header[30] = (byte) ((bitrate >> 16) & 0xff);
		header[31] = (byte) ((bitrate >> 24) & 0xff);
		header[32] = (byte) (blockAlign & 0xff); // ブロックサイズ
		header[33] = 0;
		header[34] = 16; // 1チャンクあたりのビット数 = 16
		header[35] = 0;
		header[36] = 'd'; //「data」チャンクマーカ
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff); //オーディオ長
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, HEADER_ARRAY_SIZE);
	}

	/**
	 * Wavファイル生成の成否を返す関数。
	 *
	 * @return Wavファイル生成の成否
	 */
	public boolean getRecordingResult() {
		// Joining the worker blocks until recording has stopped and the WAV file is written, so
		// this belongs after a stop or cancel request; an interrupt returns false.
		if(null != mAudioRecordThread) {
			try {
				mAudioRecordThread.join();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return mIsCreateSuccess;
	}

	/**
	 * 録音状態の取得 RECORDSTATE_RECORDING : 録音中(=3)
	 * RECORDSTATE_STOPPED : 停止中(=1)
	 * 
	 * @return 録音状態
	 **/
	public int getRecordingState() {
		// Having no recorder, before the first start or after the worker has released it, counts
		// as stopped.
		return null == mAudioRecord ? AudioRecord.RECORDSTATE_STOPPED : mAudioRecord.getRecordingState();
	}

	/**
	 * 録音の取り消しリクエスト
	 **/
	public void requestCancelRecord() {
		Log.d(TAG, "Request cancel record");
		// The cancel flag is set before the stop request so the worker finds it when its loop ends
		// and skips conversion.
		mIsRequestCancelRecord = true;
		requestStopRecord();
	}

	/**
	 * 録音したデータを再生する。
	 * 
	 * @return 開始の成否
	 */
	public boolean playVoiceData() {
		boolean result = true;
		// An existing player is rewound and restarted instead of rebuilt, so it replays the file
		// it opened first.
		if(null != mMediaPlayer) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		} else {
			mMediaPlayer = new MediaPlayer();
			try {
				// The stream stays open for the player's lifetime and is closed in
				// releaseMediaPlayer.
				mPlayInputStream = new FileInputStream(mWavFilePath);
				mMediaPlayer.setDataSource(mPlayInputStream.getFD());
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				return result;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());
			} catch (IllegalStateException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			// Any setup failure releases the partly built player and stream, so the next call
			// starts over.
			releaseMediaPlayer();
			result = false;
		}

		return result;
	}

	/**
	 * 音声再生中かチェックする。
	 * 
	 * @return 音声再生中か
	 */
	public boolean isVoicePlaying() {
		return null == mMediaPlayer ? false : mMediaPlayer.isPlaying();
	}

	/**
	 * MediaPlayer解放用処理
	 * 
	 **/
	private void releaseMediaPlayer() {
		// The player is stopped only if it is playing; release then frees it, and closing the
		// stream frees the WAV file's descriptor.
		if(null != mMediaPlayer) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if(null != mPlayInputStream) {
			try {
				mPlayInputStream.close();
				Log.d(TAG, "Playing stream closed");
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 音声再生の停止処理
	 **/
	public void stopVoicePlaying() {
		Log.d(TAG, "Stop voice playing");
		// Pausing and rewinding keep the player, so playVoiceData can restart it without reopening
		// the file.
		if(null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(0);
		}
	}

	/**
	 * wavファイルのパスを返す関数。
	 *
	 * @return wavファイルのパス
	 */
	public String getWavFilePath() {
		return mWavFilePath;
	}
}
