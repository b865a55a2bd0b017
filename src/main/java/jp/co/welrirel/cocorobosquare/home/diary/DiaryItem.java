package jp.co.welrirel.cocorobosquare.home.diary;

import java.util.Calendar;

/**
 * しゃべるモのダイアリーの１リストを示すクラス
 *
 *
 */
public class DiaryItem {

	/** 行動ID [観察] */
	public static final int ACTION_ID_OBSERVATION = 101;
	/** 行動ID 移動[自動] */
	public static final int ACTION_ID_WALK_AUTO = 201;
	/** 行動ID 移動[おおかた] */
	public static final int ACTION_ID_WALK_SHOWER = 202;
	/** 行動ID 移動[壁沿い] */
	public static final int ACTION_ID_WALK_WALL = 203;
	/** 行動ID 移動[スポット1] */
	public static final int ACTION_ID_WALK_SPOT1 = 204;
	/** 行動ID 移動[スポット2] */
	public static final int ACTION_ID_WALK_SPOT2 = 205;
	/** 行動ID 移動[マニュアル] */
	public static final int ACTION_ID_WALK_MANUAL = 206;
	/** 行動ID 移動[よちよちあんお] */
	public static final int ACTION_ID_WALK_CAREFUL = 207;
	/** 行動ID 移動[あいうぉーく] */
	public static final int ACTION_ID_WALK_AIWALK = 208;
    /** 行動ID 移動[スポット] */
    public static final int ACTION_ID_WALK_SPOT = 209;
	/** 行動ID カメラ */
	public static final int ACTION_ID_CAMERA = 301;
	/** 行動ID 読み聞かせ */
	public static final int ACTION_ID_READING = 401;
	/** 行動ID おうちにかえろう */
	public static final int ACTION_ID_GOHOME = 501;
	/** 行動ID その他(例外用) */
	public static final int ACTION_ID_EXCEPTION = 999;


	/** 時間 */
	private Calendar mDate = null;
	/** 行動ID */
	private int mActionID = 0;
	/** 気温 */
	private String mTemperature = null;
	/** 匂い */
	private String mOdor = null;
	/** 画像ファイルパス */
	private String mImagePath = null;
	/** 初期値フラグ */
	private boolean mIsInitialFlag = false;

	/**
	 * コンストラクタ
	 */
	public DiaryItem(Calendar date, int actionID, String temperature, String odor, String imagePath) {
		// Full entry from recorded data, so the initial-value flag is cleared.
		this.mDate = date;
		this.mActionID = actionID;
		this.mTemperature = temperature;
		this.mOdor = odor;
		this.mImagePath = imagePath;
		mIsInitialFlag = false;
	}
	/**
	 * コンストラクタ
	 * @param date　時間
	 */
	public DiaryItem(Calendar date) {
		// Date-only placeholder: the flag is set, the action ID stays 0, which matches no
		// ACTION_ID constant, and the other fields stay null.
		mIsInitialFlag = true;
		this.mDate = date;
	}
	/**
	 * 時間を返す。
	 * @return 時間
	 */
	public final Calendar getDate() {
		return mDate;
	}
	/**
	 * 初期値フラグを返す。
	 * @return 初期値フラグ
	 */
	public final boolean getIsInitialFlag() {
		return mIsInitialFlag;
	}
	/**
	 * 行動IDを返す
	 * @return 行動ID
	 */
	public final int getActionID() {
		return mActionID;
	}
	/**
	 * 気温を返す
	 * @return 気温
	 */
	public final String getTemperature() {
		return mTemperature;
	}
	/**
	 * におい
	 * @return におい
	 */
	public final String getOdor() {
		return mOdor;
	}
	/**
	 * 湿度
	 * @return 湿度（においと同じフィールドの値）
	 */
	public final String getHumidity() {
		// Humidity and odor share one field, so this returns exactly what getOdor returns.
		return mOdor;
	}
	/**
	 * 画像ファイルパス
	 * @return 画像ファイルパス
	 */
	public final String getImageFilePath() {
		return mImagePath;
	}

}
