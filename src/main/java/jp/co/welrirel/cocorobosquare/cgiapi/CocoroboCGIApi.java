/*
 * Wraps the robot's CGI commands: each public method builds a JSON body keyed on the phone's MAC
 * address, sends it through ConnectCGI under a command name, and turns the reply into an int code,
 * a prefixed string such as "OK-name" or "E-400", or an object. A null reply from ConnectCGI is
 * treated as a timeout, and most replies are classified by extractAuthStatus, which reads the
 * RESPONSE and AuthStatus fields. When the robot reports that the phone is not logged in, several
 * command methods log in again with the credentials of the COCOROBOInfo given to setCocorobo and
 * retry once, with the isReLogin flag stopping a second retry. In most methods a password error
 * deletes the stored robot record for mUID, which only the two-argument constructor sets.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;

import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.reserve.ReservationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * COCOROBOのCGI処理
 * 
 */
public class CocoroboCGIApi {
	/**
	 * Log tag; each log line written from this class carries the fully qualified class name.
	 */
	private static final String TAG = CocoroboCGIApi.class.getName();

	
	/** 接続できるCOCOROBOの最大台数 */
	public static final int MAX_COCOROBO_NUM = 5;

	/**
	 * CGIのレスポンス[AuthStatus]
	 */
	/** 正常 */
	public static final int CODE_SUCCESS = 0;
	/** UIDエラー */
	public static final int CODE_UID_ERROR = 1;
	/** パスワードエラー */
	public static final int CODE_PASSWORD_ERROR = 2;
	/** 既にログインしている */
	public static final int CODE_ALREADY_LOGIN = 3;
	/** まだログインしていない */
	public static final int CODE_NOT_LOGIN = 4;
	/** CGIが予約されている */
	public static final int CODE_CGI_RESERVED = 5;
	/** その他例外が発生 */
	public static final int CODE_OTHER_ERROR = 6;
	/** 時間切れ */
	public static final int CODE_TIME_OUT = 400;
	/** 何らかのエラー(ペアリング時など) */
	public static final int CODE_ANY_ERROR = 500;
	/** 写真未取得 */
	public static final int CODE_GET_NO_PHOTO_ERROR = 100;
	/** 何らかのエラー(写真を取得時) */
	public static final int CODE_GET_ANY_PHOTO_ERROR = 101;
	
	/**
	 * CGIのレスポンス
	 */
	/** レスポンス:送信成功 */
	public static final String RES_SUCCEEDED = "RES_SUCCEEDED";
	/** レスポンス:送信失敗 */
	public static final String RES_FAILED = "RES_FAILED";
	
	/** エラーコード：送信失敗 */
	public static final int CODE_RES_FAILED = 99;
	/** エラーコード：ペアリング失敗 */
	public static final int CODE_PAIRING_FAILED = 98;
	
	/**
	 * CGIのエラーコード:UID_ERROR
	 */
	public static final String ERROR_UID = "ERROR_UID";
	
	/**
	 * CGIのエラーコード:ERROR_INVALID_PASSWORD
	 */
	public static final String ERROR_INVALID_PASSWORD = "ERROR_INVALID_PASSWORD";
	
	/**
	 * CGIのエラーコード:ERROR_TIME_OUT
	 */
	public static final String ERROR_TIME_OUT = "ERROR_TIME_OUT";

	/**
	 * CGIのエラーコード:ERROR_ALREADY_LOGIN(既にログイン)
	 */
	public static final String ERROR_ALREADY_LOGIN = "ERROR_ALREADY_LOGIN";

	/**
	 * CGIのエラーコード:ERROR_NOT_LOGIN(ログアウトしている）
	 */
	public static final String ERROR_NOT_LOGIN = "ERROR_NOT_LOGIN";

	/**
	 * CGIのエラーコード:ERROR_CGI_RESERVED(CGI実行中)
	 */
	public static final String ERROR_CGI_RESERVED = "ERROR_CGI_RESERVED";

	/**
	 * CGIのエラーコード:404 Error;
	 */
	public static final String ERROR_NOT_FOUND = "404 Error";

	/**
	 * CGIのエラーコード:ERROR_OTHER(その他エラー)
	 */
	public static final String ERROR_OTHER = "ERROR_OTHER";

	/**
	 * CGIのエラーコード:エラー無し
	 */
	public static final String NO_ERROR = "FFFF";
	/**
	 * 移動状態コード：移動してない
	 */
	public static final String MOVING_STATUS_STOP_NONE = "0";
	/**
	 * 移動状態コード：充電器待機
	 */
	public static final String MOVING_STATUS_STOP_DOCK = "1";
	/**
	 * 移動状態コード：帰宅中
	 */
	public static final String MOVING_STATUS_GOING_HOME = "2";
	/**
	 * 移動状態コード：自動運動中
	 */
	public static final String MOVING_STATUS_AUTO_DRIVE = "3";
	/**
	 * 移動状態コード：手動運動中
	 */
	public static final String MOVING_STATUS_MANUAL_DRIVE = "4";
	/**
	 * 移動状態コード：エラーによる停止中
	 */
	public static final String MOVING_STATUS_ERROR_STOP = "5";

	/** 自動運転モード */
	public static final String AUTO_DRIVE_STOP = "0";
	/**
	 * autoDrive sends its m_value string to the robot as given, without checking it against these
	 * mode values.
	 */
	public static final String AUTO_DRIVE_AUTO = "1";
	public static final String AUTO_DRIVE_SPOT1 = "2";
	public static final String AUTO_DRIVE_SPOT2 = "3";
	public static final String AUTO_DRIVE_WALL = "4";
	public static final String AUTO_DRIVE_PCI = "5";
	public static final String AUTO_DRIVE_AIWALK = "6";

	/** 移動コード（CONTROLDRIVE） */
	public static final String CONTROLDRIVE_STOP = "0";
	public static final String CONTROLDRIVE_FORWARD = "1";
	public static final String CONTROLDRIVE_SLOWFORWARD = "2";
	public static final String CONTROLDRIVE_TURN_RIGHT = "3";
	public static final String CONTROLDRIVE_TURN_LEFT = "4";

	/** 移動コード */
	public static final String DRIVE_STOP = "0";
	/**
	 * These are the moves controlDrive accepts as m_value: forward and backward require b_value
	 * from 1 to 2000, the two turns require 1 to 720, stop passes b_value through unchecked, and
	 * any other code is refused with CODE_OTHER_ERROR before anything is sent.
	 */
	public static final String DRIVE_FORWARD = "1";
	public static final String DRIVE_BACKWARD = "2";
	public static final String DRIVE_TURN_RIGHT = "3";
	public static final String DRIVE_TURN_LEFT = "4";

	/** 読み上げID */
	public static final int READ_LOVE = 48;
	public static final int READ_SORRY = 49;
	public static final int READ_THANKS = 50;
	public static final int READ_SLEEP = 51;
	public static final int READ_LUNCH = 72;
	public static final int READ_RECODINGVOICE = 255;

	/** センサーテーブル番号 */
	public static final int SENSOR_TEMPERATURE = 22;
	/**
	 * All four sensor numbers fall inside the 0 to 32 range that getSensorData checks before
	 * sending SENSORTNO.
	 */
	public static final int SENSOR_BATTERY = 26;
	public static final int SENSOR_GUS = 31;
	public static final int SENSOR_HUMIDITY = 32;

	/** ステータステーブル番号 */
	public static final int STATUS_AFTER_MEETING = 0;
	/**
	 * All four table numbers fall inside the 0 to 41 range that getStatus accepts for STSTNO.
	 */
	public static final int STATUS_AFTER_MOVING = 2;
	public static final int STATUS_MILEAGE = 16;
	public static final int STATUS_AFTER_COMMUNICATION = 32;

	/** 設定結果ステータス：設定完了 */
	private static final int SETTING_COMPLETE = 1;
	/** 設定結果ステータス：発話実行 */
	private static final int SETTING_SPEECH_EXEC = 2;

	/** タイマーの曜日キー（日曜始まり、配列の添字と対応） */
	private static final String[] TIMER_DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	
	/** CGIコマンド：名前取得 */
	private static final String GETNAME = "GETNAME";
	/** CGIコマンド：名前設定 */
	private static final String SETNAME = "SETNAME";
	/** CGIコマンド：ステータス取得 */
	private static final String GETSTATUS = "GETSTATUS";
	/** CGIコマンド：移動状態取得 */
	private static final String GETMOVINGSTATUS = "GETMOVINGSTATUS";
	/** CGIコマンド：センサー取得 */
	private static final String GETSENSORDATA = "GETSENSORDATA";
	/** CGIコマンド：ブロードキャストリクエスト */
	private static final String REQUESTBROADCAST = "REQUESTBROADCAST";
	/** CGIコマンド：ログインリクエスト */
	private static final String REQUESTLOGIN = "REQUESTLOGIN";
	/** CGIコマンド：ログアウトリクエスト */
	private static final String REQUESTLOGOUT = "REQUESTLOGOUT";
	/** CGIコマンド：ペアリングリクエスト */
	private static final String REQUESTPAIRING = "REQUESTPAIRING";
	/** CGIコマンド：帰宅指令コマンド */
	private static final String GOHOMEANDDOCK = "GOHOMEANDDOCK";
	/** CGIコマンド：SUBSTITUTIONSPEECH */
	private static final String SUBSTITUTIONSPEECH = "SUBSTITUTIONSPEECH";
	/** CGIコマンド：SUBSTITUTIONSPEECH(エラーコード読み上げ取得用) */
	private static final String GETERRORCODE = "GETERRORCODE";
	/** CGIコマンド：SUBSTITUTIONSPEECH(設定文字セット取得用) */
	private static final String GETSUBSTITUTIONSPEECH = "GETSUBSTITUTIONSPEECH";
	/** CGIコマンド：MANUALDRIVE */
	private static final String MANUALDRIVE = "MANUALDRIVE";
	/** CGIコマンド：CONTROLDRIVE */
	public static final String CONTROLDRIVE = "CONTROLDRIVE";
	/** CGIコマンド：AUTODRIVE */
	private static final String AUTODRIVE = "AUTODRIVE";
	/** CGIコマンド：タイマー取得 */
	private static final String GETTIMER = "GETTIMER";
	/** CGIコマンド：タイマー設定 */
	private static final String SETTIMER = "SETTIMER";
	
	/** CGIコマンド：言語取得 */
	private static final String GETLANGUAGE = "GETLANGUAGE";
	/** CGIコマンド：言語設定 */
	private static final String SETLANGUAGE = "SETLANGUAGE";
	
	/** CGIコマンド：キーサウンド取得 */
	private static final String GETKEYSOUND = "GETKEYSOUND";
	/** CGIコマンド：キーサウンド設定 */
	private static final String SETKEYSOUND = "SETKEYSOUND";
	
	/** CGIコマンド：音声キャラクター取得 */
	private static final String GETCHARACTER = "GETCHARACTER";
	/** CGIコマンド：音声キャラクター設定 */
	private static final String SETCHARACTER = "SETCHARACTER";
	
	/** CGIコマンド：スポットエリア取得 */
	private static final String GETSPOTAREA = "GETSPOTAREA";
	/** CGIコマンド：スポットエリア設定 */
	private static final String SETSPOTAREA = "SETSPOTAREA";
	
	/**
	 * アクティビティ間コマンド：REQUESTPAIRING
	 */
	public static final String CMDOutSide_REQUESTPAIRING = "REQUEST_PAIRING";
	/**
	 * アクティビティ間コマンド：REQUESTBROADCAST
	 */
	public static final String CMDOutSide_REQUEST_BROADCAST = "REQUEST_BROADCAST";
	/**
	 * アクティビティ間コマンド：BEGIN_POLLING
	 */
	public static final String CMDOutSide_BEGIN_POLLING = "BEGIN_POLLING";

	public Handler handler;

	public boolean isCanceled = false;

	/**
	 * COCOROBOの通信先
	 */
	private COCOROBOInfo cocorobo;
	
	/**
	 * アプリ側で管理しているUID
	 */
	private String mUID;

	/**
	 * 再ログインが実行されたかのフラグ true：実行された、false：実行されなかった
	 */
	private boolean isReLogin;

	/* コンテキスト */
	private Context context;
	
	/**
	 * 初期化します
	 */
	public CocoroboCGIApi(Context con) {
		// This constructor leaves mUID null, so later password errors only log "uid is null" in
		// deleteCocoroboInfoRecord instead of deleting a record.
		context = con;
		isReLogin = false;
		// While cocorobo is null the not-logged-in branches cannot log in again and report the
		// not-logged-in result until setCocorobo supplies credentials.
		cocorobo = null;
	}

	/**
	 * 初期化します
	 */
	public CocoroboCGIApi(Context con, String uid) {
		// Stores the UID whose database record deleteCocoroboInfoRecord removes when the robot
		// reports a password error.
		context = con;
		mUID = uid;
		isReLogin = false;
		cocorobo = null;
	}

	/**
	 * COCOROBOの名前を取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返り値内容：OKとE、－で区切る ＞＞＞＞＞例えば ＞＞＞OK-Cocorobo008 ＞＞＞E-1 ＞＞＞E-99
	 */
	public String GetName(String CgiURL, String PhoneMACAddress) {
		// The result is "OK-" plus the name on success, or "E-" plus a code: CODE_RES_FAILED (99)
		// when the request or reply JSON cannot be built or parsed, CODE_TIME_OUT (400) when
		// ConnectCGI returns null, or otherwise the code from extractAuthStatus.
		String result = null;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "getName: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}
			
		ConnectCGI connect = new ConnectCGI(CgiURL, GETNAME);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			return "E-" + String.valueOf(CODE_TIME_OUT);
		}
			
		// 正常に受け取った場合
		int ret = extractAuthStatus(response);
		// Any non-success status ends here; only CODE_PASSWORD_ERROR also removes the stored
		// record for mUID, and CODE_NOT_LOGIN is returned without a re-login attempt.
		if (ret != CODE_SUCCESS) {
			// ReLoginの必要がある場合
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return "E-" + String.valueOf(ret);
		}
			
		// 受け取ったJsonデータの解析
		try {
			JSONObject NameJsonObj = new JSONObject(response);
			String Name = NameJsonObj.getString("Name");
							
			// Shift_JISで16バイトを超える名前は末尾を切り詰める
			if (Name.getBytes("Shift_JIS").length > 16) {
				StringBuilder sb = new StringBuilder(Name);
				while (sb.toString().getBytes("Shift_JIS").length > 16) {
					sb.deleteCharAt(sb.length()-1);
				}
				Name = sb.toString();
				// The shortened name is returned in the same OK- form as a name that needed no
				// cut.
				return "OK-" + Name;
			}
			result = "OK-" + Name;
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}
			
		return result;
	}

	/**
	 * COCOROBOの名前を設定する
	 * @param CgiURL
	 * @param PhoneMACAddress
	 * @param Name 
	 * @return AuthStatus int型のAuthStatusを返す
	 * @throws JSONException
	 */
	public int setName(String CgiURL, String PhoneMACAddress, String Name) throws JSONException {
		String response = null;
		// Returned when the name is too long or cannot be encoded, so these local rejections look
		// the same to the caller as a robot-side CODE_OTHER_ERROR.
		int ret = CODE_OTHER_ERROR;
		
		try {
			int byteLen = Name.getBytes("Shift_JIS").length;
			Log.d(TAG, "setName getMojiCount:" + String.valueOf(byteLen));
			// Same 16-byte Shift_JIS limit that GetName applies, but here an overlong name is
			// refused before sending instead of shortened; for example an 18-byte name returns
			// CODE_OTHER_ERROR and no request is made.
			if (byteLen > 16) {
				Log.e(TAG, "setName Too long length");
				return ret;
			}
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.toString());
			return ret;
		}
		
		JSONObject jsonEntity = new JSONObject();

		// JSONException from these puts is not caught and reaches the caller, as the throws clause
		// declares.
		jsonEntity.put("MAC", PhoneMACAddress);
		jsonEntity.put("Name", Name);

		ConnectCGI connect = new ConnectCGI(CgiURL, SETNAME);
		
		response = connect.onExecuteHttpConnect(jsonEntity.toString());
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}
		
		// No re-login is tried on CODE_NOT_LOGIN here; the status is returned as received.
		ret = extractAuthStatus(response);
		if (ret == CODE_PASSWORD_ERROR) {
			deleteCocoroboInfoRecord(mUID);
		}
			
		return ret;
	}

	/**
	 * COCOROBOとのペアリングを行う
	 * 
	 * @param cocorobo
	 *            cocoroboの情報
	 * @param contextsub
	 *            コンテキスト
	 * @return 正常にペアリングが完了した場合は情報をセットしたオブジェクトを、失敗した場合はPasswordにエラーコードをセットしたオブジェクトかnullを返す。
	 */
	public COCOROBOInfo RequestPairing(COCOROBOInfo cocorobo, Context contextsub) {
		// The URL is derived from the robot's HostIP instead of being passed in. The parameter
		// named cocorobo hides the field of the same name, so setting it to null below changes
		// only the return value, never the field used for re-login.
		String CgiURL = COCOROBOInfo.getCgiLocalUrl(cocorobo.HostIP);
		// 送信するJSON形式の文字列
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", cocorobo.PhoneMACAddress);
			requestJson.put("Unique ID", cocorobo.uID_CocoroboMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "requestPairing: " + e.toString());
			cocorobo = null;
			return cocorobo;
		}
			
		ConnectCGI connect = new ConnectCGI(CgiURL, REQUESTPAIRING);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			// Status failures are reported through the same object: Password holds the code as
			// text, such as "400" for a timeout or "2" for a password error. A password accepted
			// below is exactly 16 characters long, which none of these code strings are.
			cocorobo.Password = String.valueOf(CODE_TIME_OUT);
			return cocorobo;
		}

		// 正常に受け取った場合
		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			cocorobo.Password = String.valueOf(ret);
			return cocorobo;
		}
		
		Log.d(TAG, "Request Pairing response received");
			
		// 受け取ったJsonデータの解析
		try {
			JSONObject PairingJsonObj = new JSONObject(response);
			String Password = PairingJsonObj.getString("Password");
			// A password of any length other than 16 is treated as a bad reply and the whole
			// result becomes null, unlike the status failures above, which return the object.
			if (Password.length() != 16) {
				Log.e(TAG, "RequestPairing : Invalid Password length [" + Password.length() + "]");
				cocorobo = null;
				return cocorobo;
			}
			cocorobo.Password = Password;
			
		} catch (JSONException e) {
			Log.e(TAG, "requestPairing: " + e.toString());
			cocorobo = null;
			return cocorobo;
		}

		return cocorobo;
	}

	
	/**
	 * ログインリクエストを行う
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param LoginuID
	 *            接続先のユニークID
	 * @param LoginPass
	 *            接続先のパス
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int RequestLogin(String CgiURL, String PhoneMACAddress, String LoginuID, String LoginPass) {

		// RequestLogin does no retry of its own; the not-logged-in branches of the command methods
		// call it with the credentials from the cocorobo field.
		int ret = CODE_OTHER_ERROR;

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("Unique ID", LoginuID);
			requestJson.put("Password", LoginPass);
		} catch (JSONException e) {
			Log.e(TAG, "requestLogin: " + e.toString());
			return ret;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, REQUESTLOGIN);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			ret = CODE_TIME_OUT;
		} else {
			ret = extractAuthStatus(response);
			// The record deleted here is the one for the UID being logged in to, not mUID, so a
			// re-login made with a rejected stored password removes that robot's record.
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(LoginuID);
			}
		}

		return ret;
	}

	/**
	 * 充電機に帰宅する
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int goHomeAndDock(String CgiURL, String PhoneMACAddress) {
		Log.v(TAG, "goHomeAndDock");
		// 帰宅指令
		int ret = CODE_OTHER_ERROR;

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "goHomeAndDock: " + e.toString());
			return ret;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, GOHOMEANDDOCK);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			ret = CODE_TIME_OUT;
		} else {
			// 正常に受け取った場合
			ret = extractAuthStatus(response);
			// CODE_RES_FAILED (99) appears in this switch because extractAuthStatus returns it
			// whenever RESPONSE is not RES_SUCCEEDED; a code with no case, such as 7, is turned
			// into CODE_OTHER_ERROR by the default branch.
			switch (ret) {
			case CODE_SUCCESS:
			case CODE_UID_ERROR:
			case CODE_ALREADY_LOGIN:
			case CODE_CGI_RESERVED:
			case CODE_OTHER_ERROR:
			case CODE_RES_FAILED:
				break;
			case CODE_PASSWORD_ERROR:
				deleteCocoroboInfoRecord(mUID);
				break;
			case CODE_NOT_LOGIN:
				if (cocorobo == null) {
					break;
				}
				// isReLogin is true only while a retry started below is running, so the nested
				// call skips this branch and at most one re-login happens per request.
				if (isReLogin) {
					break;
				}
				
				String uid = cocorobo.uID_CocoroboMACAddress;
				String pass = cocorobo.Password;
				// If the login fails its status is discarded and ret stays CODE_NOT_LOGIN; if it
				// succeeds the whole command is sent again and that result replaces ret.
				int status = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
				if (status == CODE_SUCCESS) {
					isReLogin = true;
					ret = goHomeAndDock(CgiURL, PhoneMACAddress);
					isReLogin = false;
				}
				
				break;
			default:
				ret = CODE_OTHER_ERROR;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * autodrive
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param m_value
	 *            自動運転モード
	 * @return AuthStatus
	 */
	public int autoDrive(String CgiURL, String PhoneMACAddress, String m_value) {

		// This method has no branch that maps unknown codes, so any AuthStatus value the robot
		// sends is returned unchanged.
		int ret = CODE_OTHER_ERROR;

		JSONObject requestJson = new JSONObject();
		
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("AutoDrive", m_value);
		} catch (JSONException e) {
			Log.e(TAG, "autoDrive: " + e.toString());
			return ret;
		}
		

		ConnectCGI connect = new ConnectCGI(CgiURL, AUTODRIVE);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			ret = CODE_TIME_OUT;
		} else {
			// 正常に受け取った場合
			ret = extractAuthStatus(response);
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			if (ret == CODE_NOT_LOGIN) {
				if (cocorobo == null) {
					return ret;
				}
				if (isReLogin) {
					return ret;
				}

				String uid = cocorobo.uID_CocoroboMACAddress;
				String pass = cocorobo.Password;
				// ret takes the login result here, so a failed re-login returns RequestLogin's own
				// code, for example 400 on a timeout or 2 on a rejected password, instead of
				// CODE_NOT_LOGIN as goHomeAndDock does.
				ret = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
				if (ret == CODE_SUCCESS) {
					isReLogin = true;
					ret = autoDrive(CgiURL, PhoneMACAddress, m_value);
					isReLogin = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * controldrive
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param m_value
	 *            移動コードを表す文字列（AutoDrive以外
	 * @param b_value
	 *            移動量もしくは回転量
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int controlDrive(String CgiURL, String PhoneMACAddress, String m_value, int b_value) throws JSONException {

		// JSONException from building the body or from parsing the reply is declared rather than
		// caught, so a malformed reply reaches the caller as an exception instead of a status
		// code.
		JSONObject requestJson = new JSONObject();
		requestJson.put("MAC", PhoneMACAddress);
		requestJson.put("m_value", m_value);
		
		// 移動時間の対応値判定とセット
		if (m_value.equals(DRIVE_FORWARD) || m_value.equals(DRIVE_BACKWARD)) {
			// b_value is checked per move before anything is sent: forward or backward with 500
			// passes, while 0 or 2001 returns CODE_OTHER_ERROR without contacting the robot.
			if (b_value < 1 || b_value > 2000) {
				Log.d(TAG, "CONTROLDRIVE:b_value is invalid." + String.valueOf(b_value));
				return CODE_OTHER_ERROR;
			}
			requestJson.put("b_value", String.valueOf(b_value));
		} else if (m_value.equals(DRIVE_TURN_LEFT) || m_value.equals(DRIVE_TURN_RIGHT)) {
			// Turn amounts run from 1 to 720; for example 720 is sent and 721 returns
			// CODE_OTHER_ERROR.
			if (b_value < 1 || b_value > 720) {
				// 対応時間外
				Log.d(TAG, "CONTROLDRIVE:b_value is invalid." + String.valueOf(b_value));
				return CODE_OTHER_ERROR;
			}
			requestJson.put("b_value", String.valueOf(b_value));
		} else if (m_value.equals(DRIVE_STOP)) {
			// Stop sends b_value as given with no range check.
			requestJson.put("b_value", String.valueOf(b_value));
		} else {
			Log.d(TAG, "CONTROLDRIVE:invalid moveCode." + m_value);
			return CODE_OTHER_ERROR;
		}
		
		Log.d(TAG, "CONTROLDRIVE:" + requestJson.toString());

		// The body is rebuilt with String.format so the keys go out in the fixed order MAC,
		// m_value, b_value; the values are copied from the JSONObject above and placed as text
		// between quotes.
		String sJson = String.format("{\"MAC\":\"%s\",\"m_value\":\"%s\",\"b_value\":\"%s\"}", requestJson.getString("MAC"), requestJson.getString("m_value"), requestJson.getString("b_value") );
		
		ConnectCGI connect = new ConnectCGI(CgiURL, CONTROLDRIVE);
		String response = connect.onExecuteHttpConnect(sJson);
		
		int nAuthStatus;
		if (response != null) {
			JSONObject json = new JSONObject(response);
			
			// RESPONSEとStatusを取得
			String s_RESPONSE, s_Status, s_AuthStatus;
			int   n_Status, n_AuthStatus;
			try {
				s_RESPONSE = json.getString("RESPONSE");
							
				// An explicit RES_FAILED returns CODE_RES_FAILED at once, before AuthStatus is
				// read.
				if (s_RESPONSE.equals(RES_FAILED)) {
					return CODE_RES_FAILED;
				}
								
				s_AuthStatus = json.getString("AuthStatus");
				n_AuthStatus = Integer.valueOf(s_AuthStatus);
							
				// A success also needs the Status field: RESPONSE RES_SUCCEEDED with AuthStatus
				// "0" and Status "1" returns CODE_SUCCESS, while the same reply with Status "0"
				// returns CODE_OTHER_ERROR. AuthStatus 0 with some other RESPONSE text falls
				// through to extractAuthStatus, which maps it to CODE_RES_FAILED.
				if (n_AuthStatus == CODE_SUCCESS) {
					s_Status = json.getString("Status");
					n_Status = Integer.valueOf(s_Status);
	
					// レスポンスがRES_FAILEDの場合、成功を返さない
					if (s_RESPONSE.equals(RES_SUCCEEDED) && n_AuthStatus == CODE_SUCCESS && n_Status == 1) {
						return CODE_SUCCESS;
					} else if (s_RESPONSE.equals(RES_SUCCEEDED)) {
						// Statusが1でなければ移動は実行されていない
						return CODE_OTHER_ERROR;
					}
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "controlDrive: " + e.toString());
				return CODE_OTHER_ERROR;
			} catch (NumberFormatException e) {
				Log.e(TAG, "controlDrive: " + e.toString());
				return CODE_OTHER_ERROR;
			}

			// Reached for a non-zero AuthStatus or an unrecognised RESPONSE text;
			// extractAuthStatus parses the same reply again to get the code the switch uses, and
			// codes without a case are returned unchanged.
			nAuthStatus = extractAuthStatus(response);
			
			switch (nAuthStatus) {
			case CODE_PASSWORD_ERROR:
				deleteCocoroboInfoRecord(mUID);
				break;
			case CODE_NOT_LOGIN:
				if (!isReLogin && cocorobo != null){
					String uid = cocorobo.uID_CocoroboMACAddress;
					String pass = cocorobo.Password;
					int ret = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
					if (ret == CODE_SUCCESS) {
						isReLogin = true;
						// The retried call may throw JSONException like the first; on success its
						// code replaces nAuthStatus, and after a failed login nAuthStatus stays
						// CODE_NOT_LOGIN.
						nAuthStatus = controlDrive(CgiURL, PhoneMACAddress, m_value, b_value);
						isReLogin = false;
					}
				}
				break;
			case CODE_SUCCESS:
			case CODE_UID_ERROR:
			case CODE_ALREADY_LOGIN:
			case CODE_CGI_RESERVED:
			case CODE_OTHER_ERROR:
			case CODE_PAIRING_FAILED:
			case CODE_RES_FAILED:
				break;
			}
			
		} else {
			Log.d(TAG, "getCommandResult return value is null.");
			// A null reply from ConnectCGI is reported as CODE_TIME_OUT, as in the other command
			// methods.
			nAuthStatus = CODE_TIME_OUT;
		}

		return nAuthStatus;
	}

	/**
	 * マニュアルドライブのJSONコマンドを作成し、COCOROBOに送信
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param ManualCode
	 *            マニュアルコード
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int manualDrive(String CgiURL, String PhoneMACAddress, String ManualCode) {

		// マニュアルドライブ
		int ret = CODE_OTHER_ERROR;

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("ManualDrive", ManualCode);
		} catch (JSONException e) {
			Log.e(TAG, "MANUALDRIVE: " + e.toString());
			return ret;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, MANUALDRIVE);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			ret = CODE_TIME_OUT;
			Log.d(TAG, "MANUALDRIVE RESPONSE:" + response);
		} else {
			// 正常に受け取った場合
			ret = extractAuthStatus(response);
			// Codes are handled as in goHomeAndDock, except that there is no default branch: a
			// code without a case is returned as received.
			switch (ret) {
			case CODE_SUCCESS:
				break;
			case CODE_PASSWORD_ERROR:
				deleteCocoroboInfoRecord(mUID);
				break;
			case CODE_NOT_LOGIN:
				if (cocorobo == null) {
					break;
				}
				if (!isReLogin) {
					String uid = cocorobo.uID_CocoroboMACAddress;
					String pass = cocorobo.Password;
					// A failed re-login leaves ret at CODE_NOT_LOGIN; a successful one resends
					// ManualCode once with isReLogin set.
					int status = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
					if (status == CODE_SUCCESS) {
						isReLogin = true;
						ret = manualDrive(CgiURL, PhoneMACAddress, ManualCode);
						isReLogin = false;
					}
				}
				break;
				
			
			case CODE_UID_ERROR:
			case CODE_ALREADY_LOGIN:
			case CODE_CGI_RESERVED:
			case CODE_OTHER_ERROR:
			case CODE_PAIRING_FAILED:
			case CODE_RES_FAILED:
				break;
			}
		}

		return ret;
	}

	/**
	 * 移動状態を取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 移動状態コード文字列 "ERROR_UID" : UIDエラー<BR>
	 *         "ERROR_INVALID_PASSWORD" : パスワードエラー
	 *         "ERROR_ALREADY_LOGIN" : 既にログインしている<BR>
	 *         "ERROR_NOT_LOGIN" : まだログインしていない <BR>
	 *         "ERROR_CGI_RESERVED" : CGIが予約されている<BR>
	 *         "ERROR_TIME_OUT" : 時間切れ<BR>
	 *         "RES_FAILED" : その他エラー<BR>
	 *         "ERROR_OTHER" : その他例外が発生<BR>
	 *         null : 要求の作成または応答の解析に失敗<BR>
	 *         ○○○○ : 取得した移動状態コード文字列
	 */
	public String getMovingStatus(String CgiURL, String PhoneMACAddress) {

		// Starts as null, which is returned when the request body cannot be built; the other
		// outcomes are a numeric moving-state string or one of the error constants, none of which
		// is numeric.
		String movingStatus = null;
		
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "getJobStatus: " + e.toString());
			return movingStatus;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, GETMOVINGSTATUS);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		
		// ネットワークエラー チェック
		if (response == null) {
			movingStatus = ERROR_TIME_OUT;
		} else {
			// 正常に受け取った場合
			int ret = extractAuthStatus(response);
			switch (ret) {
			case CODE_SUCCESS:
				try {
					JSONObject statusJsonObj = new JSONObject(response);
					movingStatus = statusJsonObj.getString("MovingStatus");
					// parseInt serves only as a check and its value is discarded: MovingStatus "3"
					// is returned as the string "3", while a non-numeric value such as "abc" makes
					// the result null.
					Integer.parseInt(movingStatus);
				} catch (NumberFormatException e) {
					Log.e(TAG, "getMovingStatus: " + e.toString());
					movingStatus = null;
				} catch (JSONException e) {
					Log.e(TAG, "getMovingStatus: " + e.toString());
					movingStatus = null;
				}
				break;
			case CODE_UID_ERROR:
				movingStatus = ERROR_UID;
				break;
			case CODE_PASSWORD_ERROR:
				deleteCocoroboInfoRecord(mUID);
				movingStatus = ERROR_INVALID_PASSWORD;
				break;
			case CODE_ALREADY_LOGIN:
				movingStatus = ERROR_ALREADY_LOGIN;
				break;
			case CODE_NOT_LOGIN:
				if (cocorobo == null) {
					movingStatus = ERROR_NOT_LOGIN;
					break;
				}
				
				if (isReLogin) {
					movingStatus = ERROR_NOT_LOGIN;
					break;
				}
				
				String uid = cocorobo.uID_CocoroboMACAddress;
				String pass = cocorobo.Password;
				// A failed re-login maps to ERROR_NOT_LOGIN whatever code the login returned; a
				// successful one returns the retried call's string.
				ret = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
				if (ret == CODE_SUCCESS) {
					isReLogin = true;
					movingStatus = getMovingStatus(CgiURL, PhoneMACAddress);
					isReLogin = false;
				} else {
					movingStatus = ERROR_NOT_LOGIN;
				}
				
				break;
			case CODE_CGI_RESERVED:
				movingStatus = ERROR_CGI_RESERVED;
				break;
			case CODE_OTHER_ERROR:
				movingStatus = ERROR_OTHER;
				break;
			// CODE_RES_FAILED, which extractAuthStatus produces when RESPONSE is not
			// RES_SUCCEEDED, is reported as the RES_FAILED string.
			case CODE_RES_FAILED:
				movingStatus = RES_FAILED;
				break;
			default:
				movingStatus = ERROR_OTHER;
				break;
			}
			
		}
		return movingStatus;
	}
	
	/**
	 * ステータスを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param StatusTblNo
	 *            ステータステーブル番号
	 * @return ステータスコード文字列 "ERROR_UID" : UIDエラー<BR>
	 *         "ERROR_INVALID_PASSWORD" : パスワードエラー
	 *         "ERROR_ALREADY_LOGIN" : 既にログインしている<BR>
	 *         "ERROR_NOT_LOGIN" : まだログインしていない <BR>
	 *         "ERROR_CGI_RESERVED" : CGIが予約されている<BR>
	 *         "ERROR_TIME_OUT" : 時間切れ<BR>
	 *         "RES_FAILED" : その他エラー<BR>
	 *         "ERROR_OTHER" : その他例外が発生<BR>
	 *         ○○○○ : 取得したステータスコード文字列
	 */
	public String getStatus(String CgiURL, String PhoneMACAddress, int StatusTblNo) {
		String status;

		// Table numbers outside 0 to 41 return null without a request; for example 42 or -1 gives
		// null, while STATUS_AFTER_COMMUNICATION (32) is sent as the string "32".
		if (StatusTblNo < 0 || StatusTblNo > 41) {
			Log.e(TAG, "getStatus: Invalid status table number.");
			status = null;
		} else {
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("MAC", PhoneMACAddress);
				requestJson.put("STSTNO", String.valueOf(StatusTblNo));
			} catch (JSONException e) {
				Log.e(TAG, "getStatus: " + e.toString());
				// A failure to build the body gives ERROR_OTHER here rather than null, so null
				// from this method comes only from an out-of-range table number.
				status = ERROR_OTHER;
				return status;
			}
			
			ConnectCGI connect = new ConnectCGI(CgiURL, GETSTATUS);
			String response = connect.onExecuteHttpConnect(requestJson.toString());
			
			// ネットワークエラー チェック
			if (response == null) {
				status = ERROR_TIME_OUT;
			} else {
				// 正常に受け取った場合
				int ret = extractAuthStatus(response);
				switch (ret) {
				case CODE_SUCCESS:
					// ステータスのJsonデータを解析
					try {
						JSONObject statusJsonObj = new JSONObject(response);
						status = statusJsonObj.getString("Status");
					} catch (JSONException e) {
						Log.e(TAG, "getStatus: " + e.toString());
						status = ERROR_OTHER;
					}
					break;
				case CODE_UID_ERROR:
					status = ERROR_UID;
					break;
				case CODE_PASSWORD_ERROR:
					deleteCocoroboInfoRecord(mUID);
					status = ERROR_INVALID_PASSWORD;
					break;
				case CODE_ALREADY_LOGIN:
					status = ERROR_ALREADY_LOGIN;
					break;
				case CODE_NOT_LOGIN:
					if (cocorobo == null) {
						status = ERROR_NOT_LOGIN;
						break;
					}
					
					if (isReLogin) {
						status = ERROR_NOT_LOGIN;
						break;
					}
					
					String uid = cocorobo.uID_CocoroboMACAddress;
					String pass = cocorobo.Password;
					ret = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
					if (ret == CODE_SUCCESS) {
						isReLogin = true;
						// Same single retry as getMovingStatus: the nested call sees isReLogin set
						// and cannot log in again.
						status = getStatus(CgiURL, PhoneMACAddress, StatusTblNo);
						isReLogin = false;
					} else {
						status = ERROR_NOT_LOGIN;
					}
					
					break;
				case CODE_CGI_RESERVED:
					status = ERROR_CGI_RESERVED;
					break;

				case CODE_OTHER_ERROR:
					status = ERROR_OTHER;
					break;

				case CODE_RES_FAILED:
					status = RES_FAILED;
					break;
					
				default:
					status = ERROR_OTHER;
					break;
				}
			}
		}
		return status;
	}
	
	
	/**
	 * センサーデータを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param SensorTblNo
	 *            センサーテーブル番号
	 * @return センサーデータ文字列 "ERROR_UID" : UIDエラー<BR>
	 *         "ERROR_INVALID_PASSWORD" : パスワードエラー
	 *         "ERROR_ALREADY_LOGIN" : 既にログインしている<BR>
	 *         "ERROR_NOT_LOGIN" : まだログインしていない <BR>
	 *         "ERROR_CGI_RESERVED" : CGIが予約されている<BR>
	 *         "ERROR_TIME_OUT" : 時間切れ<BR>
	 *         "RES_FAILED" : その他エラー<BR>
	 *         "ERROR_OTHER" : その他例外が発生<BR>
	 */
	public String getSensorData(String CgiURL, String PhoneMACAddress, int SensorTblNo) {
		String sensorData;

		// Sensor table numbers are limited to 0 to 32; an out-of-range number returns null with no
		// request.
		if (SensorTblNo < 0 || SensorTblNo > 32) {
			Log.e(TAG, "getSensorData: Invalid sensor table number.");
			sensorData = null;
		} else {
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("MAC", PhoneMACAddress);
				requestJson.put("SENSORTNO", String.valueOf(SensorTblNo));
			} catch (JSONException e) {
				Log.e(TAG, "getSensorData: " + e.toString());
				sensorData = null;
				return sensorData;
			}
			
			ConnectCGI connect = new ConnectCGI(CgiURL, GETSENSORDATA);
			String response = connect.onExecuteHttpConnect(requestJson.toString());
			// ネットワークエラー チェック
			if (response == null) {
				sensorData = ERROR_TIME_OUT;
			} else {
				// 正常に受け取った場合
				int ret = extractAuthStatus(response);
				switch (ret) {
				case CODE_SUCCESS:
					try {
						JSONObject statusJsonObj = new JSONObject(response);
						// The sensor value is read from the Status key of the reply, the same key
						// getStatus uses.
						sensorData = statusJsonObj.getString("Status");
					} catch (JSONException e) {
						Log.e(TAG, "getSensorData: " + e.toString());
						// A parse failure gives null here, where getStatus gives ERROR_OTHER, so
						// null from this method can mean a bad table number, a body that could not
						// be built, or an unreadable reply.
						sensorData = null;
					}
					break;
				case CODE_UID_ERROR:
					sensorData = ERROR_UID;
					break;
				case CODE_PASSWORD_ERROR:
					deleteCocoroboInfoRecord(mUID);
					sensorData = ERROR_INVALID_PASSWORD;
					break;
				case CODE_ALREADY_LOGIN:
					sensorData = ERROR_ALREADY_LOGIN;
					break;
				case CODE_NOT_LOGIN:
					if (cocorobo == null) {
						sensorData = ERROR_NOT_LOGIN;
						break;
					}
					if (isReLogin) {
						sensorData = ERROR_NOT_LOGIN;
						break;
					}
					String uid = cocorobo.uID_CocoroboMACAddress;
					String pass = cocorobo.Password;
					ret = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
					if (ret == CODE_SUCCESS) {
						isReLogin = true;
						sensorData = getSensorData(CgiURL, PhoneMACAddress, SensorTblNo);
						isReLogin = false;
					} else {
						sensorData = ERROR_NOT_LOGIN;
					}
					break;
				case CODE_CGI_RESERVED:
					sensorData = ERROR_CGI_RESERVED;
					break;
				case CODE_OTHER_ERROR:
					sensorData = ERROR_OTHER;
					break;
				case CODE_RES_FAILED:
					sensorData = RES_FAILED;
					break;
					
				default:
					sensorData = ERROR_OTHER;
					break;
				}
			}
		}

		return sensorData;
	}

	/**
	 * エラーコードを取得する
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return レスポンス文字列（失敗時null）
	 */
	public String getErrorCode(String CgiURL, String PhoneMACAddress) {
		// Returns the raw reply text, or null on timeout; AuthStatus is not checked, no re-login
		// is made and no record is deleted.
		String errorString;
		
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "getErrorCode: " + e.toString());
			errorString = null;
			return errorString;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, GETERRORCODE);
		errorString = connect.onExecuteHttpConnect(requestJson.toString());

		return errorString;

	}

	/**
	 * タイマーを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return タイマー情報（authStatusに状態コードをセット）
	 */
	public ReservationData getTimer(String CgiURL, String PhoneMACAddress) {
		// Every outcome travels in the returned object: authStatus carries the code, and hour and
		// min hold the times only when it ends as CODE_SUCCESS.
		ReservationData data = new ReservationData();

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "getTimer: " + e.toString());
			data.authStatus = CODE_OTHER_ERROR;
			return data;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, GETTIMER);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			data.authStatus = CODE_TIME_OUT;
			return data;
		}

		// 正常に受け取った場合
		int ret = extractAuthStatus(response);
		// Stored before parsing so that the branches that only break still report the robot's
		// code.
		data.authStatus = ret;
		switch (ret) {
		case CODE_SUCCESS:
			// 曜日ごとの時・分を解析
			try {
				JSONObject timerJsonObj = new JSONObject(response);
				// Reads the keys SUNTIME and SUNMIN through SATTIME and SATMIN into indexes 0 to
				// 6, so hour and min must hold at least seven entries. If a later day fails to
				// parse, earlier days stay filled but authStatus becomes CODE_OTHER_ERROR.
				for (int i = 0; i < TIMER_DAYS.length; i++) {
					data.hour[i] = Integer.parseInt(timerJsonObj.getString(TIMER_DAYS[i] + "TIME"));
					data.min[i] = Integer.parseInt(timerJsonObj.getString(TIMER_DAYS[i] + "MIN"));
				}
			} catch (JSONException e) {
				Log.e(TAG, "getTimer: " + e.toString());
				data.authStatus = CODE_OTHER_ERROR;
			} catch (NumberFormatException e) {
				Log.e(TAG, "getTimer: " + e.toString());
				data.authStatus = CODE_OTHER_ERROR;
			}
			break;
		case CODE_UID_ERROR:
		case CODE_ALREADY_LOGIN:
		case CODE_CGI_RESERVED:
		case CODE_OTHER_ERROR:
		case CODE_RES_FAILED:
			break;
		case CODE_PASSWORD_ERROR:
			deleteCocoroboInfoRecord(mUID);
			break;
		case CODE_NOT_LOGIN:
			if (cocorobo == null) {
				break;
			}
			if (isReLogin) {
				break;
			}

			String uid = cocorobo.uID_CocoroboMACAddress;
			String pass = cocorobo.Password;
			int status = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
			if (status == CODE_SUCCESS) {
				isReLogin = true;
				// The retried call builds a fresh ReservationData that replaces this one; a failed
				// login instead stores the login's own code, for example CODE_TIME_OUT when the
				// login reply was null.
				data = getTimer(CgiURL, PhoneMACAddress);
				isReLogin = false;
			} else {
				data.authStatus = status;
			}
			break;
		default:
			data.authStatus = CODE_OTHER_ERROR;
			break;
		}

		return data;
	}

	/**
	 * タイマーを設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param data
	 *            設定するタイマー情報
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int setTimer(String CgiURL, String PhoneMACAddress, ReservationData data) {
		int ret = CODE_OTHER_ERROR;

		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			// Sends all seven days under the same keys getTimer reads, as decimal text; for
			// example hour[1] 9 and min[1] 30 become MONTIME "9" and MONMIN "30".
			for (int i = 0; i < TIMER_DAYS.length; i++) {
				requestJson.put(TIMER_DAYS[i] + "TIME", String.valueOf(data.hour[i]));
				requestJson.put(TIMER_DAYS[i] + "MIN", String.valueOf(data.min[i]));
			}
		} catch (JSONException e) {
			Log.e(TAG, "getTimer: " + e.toString());
			return ret;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, SETTIMER);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}

		// 正常に受け取った場合
		ret = extractAuthStatus(response);
		switch (ret) {
		case CODE_SUCCESS:
			try {
				JSONObject statusJsonObj = new JSONObject(response);
				// AuthStatus success alone is not enough: the reply's Status must equal
				// SETTING_COMPLETE (1), otherwise the result is CODE_OTHER_ERROR.
				if (Integer.parseInt(statusJsonObj.getString("Status")) != SETTING_COMPLETE) {
					ret = CODE_OTHER_ERROR;
				}
			} catch (JSONException e) {
				Log.e(TAG, "setTimer: " + e.toString());
				ret = CODE_OTHER_ERROR;
			} catch (NumberFormatException e) {
				Log.e(TAG, "setTimer: " + e.toString());
				ret = CODE_OTHER_ERROR;
			}
			break;
		case CODE_UID_ERROR:
		case CODE_ALREADY_LOGIN:
		case CODE_CGI_RESERVED:
		case CODE_OTHER_ERROR:
		case CODE_RES_FAILED:
			break;
		case CODE_PASSWORD_ERROR:
			deleteCocoroboInfoRecord(mUID);
			break;
		case CODE_NOT_LOGIN:
			if (cocorobo == null) {
				break;
			}
			if (isReLogin) {
				break;
			}

			String uid = cocorobo.uID_CocoroboMACAddress;
			String pass = cocorobo.Password;
			int status = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
			if (status == CODE_SUCCESS) {
				isReLogin = true;
				// A failed re-login leaves ret at CODE_NOT_LOGIN; a successful one returns the
				// retried setTimer result.
				ret = setTimer(CgiURL, PhoneMACAddress, data);
				isReLogin = false;
			}
			break;
		default:
			ret = CODE_OTHER_ERROR;
			break;
		}

		return ret;
	}

	/**
	 * 言語を設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param lang
	 *            言語
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int setLanguage(String CgiURL, String PhoneMACAddress, int lang) {
		// This and the other setting methods through setSpotArea follow one pattern: build the
		// body with String.format, treat a null reply as CODE_TIME_OUT, return any non-success
		// AuthStatus after deleting the mUID record on a password error, then require Status "1".
		// None of them logs in again on CODE_NOT_LOGIN.
		Log.v(TAG, "setLanguage");
		// Failures before the request report CODE_RES_FAILED here, not the CODE_OTHER_ERROR used
		// by the command methods.
		int ret = CODE_RES_FAILED;

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("LANG", String.valueOf(lang));
			sJson = String.format("{\"MAC\":\"%s\",\"LANG\":\"%s\"}", requestJson.getString("MAC"), requestJson.getString("LANG"));
		} catch (JSONException e) {
			Log.e(TAG, "setLanguage: " + e.toString());
			return ret;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, SETLANGUAGE);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}

		ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return ret;
		}

		// 設定結果を確認
		try {
			JSONObject statusJsonObj = new JSONObject(response);
			String status = statusJsonObj.getString("Status");
			// Status "1" maps to CODE_SUCCESS; any other text, such as "0", maps to
			// CODE_RES_FAILED.
			if (status != null && status.equals("1")) {
				ret = CODE_SUCCESS;
			} else {
				ret = CODE_RES_FAILED;
			}
		} catch (JSONException e) {
			Log.e(TAG, "setLanguage: " + e.toString());
			ret = CODE_RES_FAILED;
		}

		return ret;
	}

	/**
	 * 言語を取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返り値内容：OKとE、－で区切る（応答の解析に失敗した場合は"RES_FAILED"）
	 */
	public String getLanguage(String CgiURL, String PhoneMACAddress) {
		// The getters from here through getSpotArea return "OK-" plus one reply field, or "E-"
		// plus a code, in the same form as GetName.
		Log.v(TAG, "getLanguage");

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			sJson = String.format("{\"MAC\":\"%s\"}", requestJson.getString("MAC"));
		} catch (JSONException e) {
			Log.e(TAG, "getLanguage: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, GETLANGUAGE);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return "E-" + String.valueOf(CODE_TIME_OUT);
		}

		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return "E-" + String.valueOf(ret);
		}

		try {
			JSONObject langJsonObj = new JSONObject(response);
			return "OK-" + langJsonObj.getString("Language");
		} catch (JSONException e) {
			Log.e(TAG, "getLanguage: " + e.toString());
			// A parse failure returns the bare RES_FAILED constant here instead of "E-99" as the
			// other getters do, so this method has three result forms.
			return RES_FAILED;
		}
	}

	/**
	 * 音声キャラクターを設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param character
	 *            音声キャラクター
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int setCharacter(String CgiURL, String PhoneMACAddress, int character) {
		// The character number is sent as decimal text under CHAR; for example 3 becomes "3".
		Log.v(TAG, "setCharacter");
		int ret = CODE_RES_FAILED;

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("CHAR", String.valueOf(character));
			sJson = String.format("{\"MAC\":\"%s\",\"CHAR\":\"%s\"}", requestJson.getString("MAC"), requestJson.getString("CHAR"));
		} catch (JSONException e) {
			Log.e(TAG, "setCharacter: " + e.toString());
			return ret;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, SETCHARACTER);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}

		ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return ret;
		}

		// 設定結果を確認
		try {
			JSONObject statusJsonObj = new JSONObject(response);
			String status = statusJsonObj.getString("Status");
			if (status != null && status.equals("1")) {
				ret = CODE_SUCCESS;
			} else {
				ret = CODE_RES_FAILED;
			}
		} catch (JSONException e) {
			Log.e(TAG, "setCharacter: " + e.toString());
			ret = CODE_RES_FAILED;
		}

		return ret;
	}

	/**
	 * 音声キャラクターを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返り値内容：OKとE、－で区切る
	 */
	public String getCharacter(String CgiURL, String PhoneMACAddress) {
		Log.v(TAG, "getCharacter");

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			sJson = String.format("{\"MAC\":\"%s\"}", requestJson.getString("MAC"));
		} catch (JSONException e) {
			Log.e(TAG, "getLanguage: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, GETCHARACTER);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return "E-" + String.valueOf(CODE_TIME_OUT);
		}

		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return "E-" + String.valueOf(ret);
		}

		try {
			JSONObject charJsonObj = new JSONObject(response);
			// Returns the Character field with an OK- prefix; a missing field gives "E-99".
			return "OK-" + charJsonObj.getString("Character");
		} catch (JSONException e) {
			Log.e(TAG, "getLanguage: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}
	}

	/**
	 * キーサウンドを設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param param
	 *            キーサウンド設定値
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int setKeySound(String CgiURL, String PhoneMACAddress, int param) {
		Log.v(TAG, "setKeySound");
		int ret = CODE_RES_FAILED;

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			// param is sent as decimal text under KEYSND, and the reply is checked for Status "1"
			// as in setLanguage.
			requestJson.put("KEYSND", String.valueOf(param));
			sJson = String.format("{\"MAC\":\"%s\",\"KEYSND\":\"%s\"}", requestJson.getString("MAC"), requestJson.getString("KEYSND"));
		} catch (JSONException e) {
			Log.e(TAG, "setKeySound: " + e.toString());
			return ret;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, SETKEYSOUND);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}

		ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return ret;
		}

		// 設定結果を確認
		try {
			JSONObject statusJsonObj = new JSONObject(response);
			String status = statusJsonObj.getString("Status");
			if (status != null && status.equals("1")) {
				ret = CODE_SUCCESS;
			} else {
				ret = CODE_RES_FAILED;
			}
		} catch (JSONException e) {
			Log.e(TAG, "setKeySound: " + e.toString());
			ret = CODE_RES_FAILED;
		}

		return ret;
	}

	/**
	 * キーサウンドを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返り値内容：OKとE、－で区切る
	 */
	public String getKeySound(String CgiURL, String PhoneMACAddress) {
		Log.v(TAG, "getKeySound");

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			sJson = String.format("{\"MAC\":\"%s\"}", requestJson.getString("MAC"));
		} catch (JSONException e) {
			Log.e(TAG, "getKeySound: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, GETKEYSOUND);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return "E-" + String.valueOf(CODE_TIME_OUT);
		}

		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return "E-" + String.valueOf(ret);
		}

		try {
			JSONObject soundJsonObj = new JSONObject(response);
			return "OK-" + soundJsonObj.getString("KeySound");
		} catch (JSONException e) {
			Log.e(TAG, "getKeySound: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}
	}

	/**
	 * スポットエリアを設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param area
	 *            スポットエリア（2～4）
	 * @return 状態コード（正常になっている場合「0」、失敗時「それ以外の値」）
	 */
	public int setSpotArea(String CgiURL, String PhoneMACAddress, int area) {
		Log.v(TAG, "setSpotArea");
		int ret = CODE_RES_FAILED;

		// Only areas 2, 3 and 4 are sent; anything else, such as 1 or 5, returns CODE_RES_FAILED
		// with no request made.
		if (area < 2 || area > 4) {
			return ret;
		}

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("Spot", String.valueOf(area));
			sJson = String.format("{\"MAC\":\"%s\",\"Spot\":\"%s\"}", requestJson.getString("MAC"), requestJson.getString("Spot"));
		} catch (JSONException e) {
			Log.e(TAG, "setSpotArea: " + e.toString());
			return ret;
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, SETSPOTAREA);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return CODE_TIME_OUT;
		}

		ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return ret;
		}

		// 設定結果を確認
		try {
			JSONObject statusJsonObj = new JSONObject(response);
			String status = statusJsonObj.getString("Status");
			if (status != null && status.equals("1")) {
				ret = CODE_SUCCESS;
			} else {
				ret = CODE_RES_FAILED;
			}
		} catch (JSONException e) {
			Log.e(TAG, "setSpotArea: " + e.toString());
			ret = CODE_RES_FAILED;
		}

		return ret;
	}

	/**
	 * スポットエリアを取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返り値内容：OKとE、－で区切る
	 */
	public String getSpotArea(String CgiURL, String PhoneMACAddress) {
		Log.v(TAG, "getSpotArea");

		String sJson;
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			sJson = String.format("{\"MAC\":\"%s\"}", requestJson.getString("MAC"));
		} catch (JSONException e) {
			Log.e(TAG, "getSpotArea: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}

		ConnectCGI connect = new ConnectCGI(CgiURL, GETSPOTAREA);
		String response = connect.onExecuteHttpConnect(sJson);
		// ネットワークエラー チェック
		if (response == null) {
			return "E-" + String.valueOf(CODE_TIME_OUT);
		}

		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			if (ret == CODE_PASSWORD_ERROR) {
				deleteCocoroboInfoRecord(mUID);
			}
			return "E-" + String.valueOf(ret);
		}

		try {
			JSONObject spotJsonObj = new JSONObject(response);
			return "OK-" + spotJsonObj.getString("Spot");
		} catch (JSONException e) {
			Log.e(TAG, "getSpotArea: " + e.toString());
			return "E-" + String.valueOf(CODE_RES_FAILED);
		}
	}

	/**
	 * ブロードキャストリクエストを行う
	 * 
	 * @param CgiURL
	 *            アクセスURL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @return 返オブジェクト（正常になっている場合「正常に取得したオブジェクト」、失敗時null）
	 */
	public COCOROBOInfo RequestBroadcast(String CgiURL, String PhoneMACAddress) {
		// Each failure, whether building the JSON, a timeout, a non-success AuthStatus or a
		// rejected reply, yields null, so no status code is passed back.
		COCOROBOInfo cocoroboInfo = null;
		JSONObject requestJson = new JSONObject();
		
		try {
			requestJson.put("MAC", PhoneMACAddress);
		} catch (JSONException e) {
			Log.e(TAG, "requestBroadcast: " + e.toString());
			return cocoroboInfo;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, REQUESTBROADCAST);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		// ネットワークエラー チェック
		if (response == null) {
			return null;
		}
		
		// 正常に受け取った場合
		int ret = extractAuthStatus(response);
		if (ret != CODE_SUCCESS) {
			return null;
		}
		
		String uID;
		int DValue;
		int PValue;
			
		// 受け取ったJsonデータの解析
		try {
			JSONObject broadcastJsonObj = new JSONObject(response);
			uID = broadcastJsonObj.getString("uID");
			DValue = Integer.valueOf(broadcastJsonObj.getString("DValue"));
			PValue = Integer.valueOf(broadcastJsonObj.getString("PValue"));
			
			// Checks the reply: uID must be exactly 12 characters and PValue from 0 to 5, while
			// any DValue is accepted. For example a 12-character uID with PValue 6 returns null.
			if (uID.length() != 12 || PValue < 0 || PValue > 5) {
				Log.e(TAG, "RequestBroadcast : Invalid Response:" + "uID:" + uID + " Dvalue:" + DValue + " Pvalue:" + PValue);
				return null;
			}
		} catch (JSONException e) {
			Log.e(TAG, "requestBroadcast: " + e.toString());
			return cocoroboInfo;
		}
			
		// Only uID, Dvalue and Pvalue are filled here; the other fields keep the values a new
		// COCOROBOInfo starts with.
		cocoroboInfo = new COCOROBOInfo();
		cocoroboInfo.uID_CocoroboMACAddress = uID;
		cocoroboInfo.Dvalue = DValue;
		cocoroboInfo.Pvalue = PValue;

		
		return cocoroboInfo;
	}

	/**
	 * ロボットログアウト
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param mobilePhoneMAC
	 *            携帯電話MACAddress
	 * @param uuid
	 *            接続先のユニークID
	 * @return ログアウトに成功した場合true
	 */
	public boolean requestLogout(String CgiURL, String mobilePhoneMAC, String uuid) {
		// The result depends only on RESPONSE being RES_SUCCEEDED; AuthStatus is not read, and a
		// timeout, a parse failure or any other RESPONSE gives false.
		boolean bResult = false;
		JSONObject requestJson = new JSONObject();
		
		try {
			requestJson.put("MAC", mobilePhoneMAC);
			requestJson.put("Unique ID", uuid);
		} catch (JSONException e) {
			Log.e(TAG, "[requestLogout] " + e.toString());
			return bResult;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, REQUESTLOGOUT);
		
		Log.d(TAG, "[requestLogout] Send REQUESTLOGOUT command to cocorobo");
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		if (response == null) {
			Log.d(TAG, "[requestLogout] Response is null");
		} else {
			Log.d(TAG, "[requestLogout] Response string : " + response);
			
			// レスポンス内容を確認
			try {
				JSONObject logoutJsonObj = new JSONObject(response);
				String resultResponse = logoutJsonObj.getString("RESPONSE");
				if (resultResponse.equals("RES_SUCCEEDED")) {
					bResult = true;
				}
			} catch (JSONException e) {
				Log.d(TAG, "[requestLogout]  : " + e.toString());
			}
		}
		
		return bResult;
	}

	/**
	 * 新しいCOCOROBOInfoを生成して返す
	 * 
	 * @param COCOROBORobot
	 *            未使用
	 * @return 生成したCOCOROBOInfo
	 */
	public COCOROBOInfo Init_COCOROBORobotList(COCOROBOInfo COCOROBORobot) {

		// Each call returns a new object; nothing from the argument is copied into it.
		return new COCOROBOInfo();
	}

	/**
	 * データベースから情報を削除
	 * 
	 * @param uid
	 *            接続先のユニークID
	 */
	public void deleteCocoroboInfoRecord(String uid) {
		// A null uid, as left by the one-argument constructor, only logs; otherwise the record is
		// deleted through DatabaseMainSQL using the Context given to the constructor.
		if (uid == null) {
			Log.d(TAG, "uid is null");
		} else {
			DatabaseMainSQL dmsSql = new DatabaseMainSQL();
			dmsSql.qryDeleteCOCOROBOrecord(context, uid);
		}
	}

	/**
	 * COCOROBOInfoをDBに登録
	 * 
	 * @param cocoroboInfo
	 *            登録情報リスト
	 * @param contextsub
	 *            コンテキスト
	 * @return true 正常に実行出来た場合、false 失敗した場合
	 */
	public boolean insertCOCOROBOdata(COCOROBOInfo cocoroboInfo, Context contextsub) {
		// An empty Password skips the database and still returns true. Otherwise a record is
		// inserted only when none exists for the UID; an existing record is left as it is and also
		// gives true, so false means only that the insert failed.
		if (cocoroboInfo.Password.length() != 0) {
			DatabaseMainSQL DMS_SQL = new DatabaseMainSQL();
			if (DMS_SQL.qrySelectCOCOROBOrecordCount(contextsub, cocoroboInfo.uID_CocoroboMACAddress) == 0) {
				// 新しいデータが必要
				if (!DMS_SQL.qryInsertCOCOROBOrecord(
						contextsub, cocoroboInfo.uID_CocoroboMACAddress, cocoroboInfo.Password)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * レスポンスJSONから AuthStatus を抽出し、int型で返す
	 * 
	 * @param JsonString
	 *            レスポンスJSON
	 * @return AuthStatus（JsonStringがnullの場合は、CODE_OTHER_ERROR）
	 */
	public int extractAuthStatus(String JsonString) {
		// Both RESPONSE and AuthStatus must be present; a missing key or unparseable JSON gives
		// CODE_OTHER_ERROR. AuthStatus is parsed first and then replaced by CODE_RES_FAILED when
		// RESPONSE is not RES_SUCCEEDED. Examples: RES_SUCCEEDED with AuthStatus "4" gives 4,
		// RES_FAILED with AuthStatus "0" gives 99, and null input gives 6.
		int nAuthStatus = CODE_OTHER_ERROR;
		if (JsonString != null) {
			try {
				String sAuthStatus;
				String s_RESPONSE;
				JSONObject json = new JSONObject(JsonString);
				s_RESPONSE = json.getString("RESPONSE");
				sAuthStatus = json.getString("AuthStatus");
				nAuthStatus = Integer.valueOf(sAuthStatus);
				if (!s_RESPONSE.equals(RES_SUCCEEDED)) {
					nAuthStatus = CODE_RES_FAILED;
				}
			} catch (JSONException e) {
				Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
				nAuthStatus = CODE_OTHER_ERROR;
			} catch (NullPointerException e) {
				Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
				nAuthStatus = CODE_OTHER_ERROR;
			}
		}
		return nAuthStatus;
	}

	/**
	 * Supplies the UID and password that the not-logged-in branches pass to RequestLogin; until a
	 * non-null object is set, those branches return without logging in again.
	 */
	public void setCocorobo(COCOROBOInfo cocorobo) {
		this.cocorobo = cocorobo;
	}
	
	public COCOROBOInfo getCocorobo() {
		return this.cocorobo;
	}

	/**
	 * 代替音声取得
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param mobileMAC
	 *            携帯電話MACAddress
	 * @return レスポンス文字列
	 * @throws JSONException
	 */
	public String getSubstitutionSpeech(String CgiURL, String mobileMAC) throws JSONException {
		
		// Returns the raw reply, or null on timeout, with no AuthStatus handling; JSONException
		// from building the body is declared, not caught.
		JSONObject requestJson = new JSONObject();
		requestJson.put("MAC", mobileMAC);
		
		ConnectCGI connect = new ConnectCGI(CgiURL, GETSUBSTITUTIONSPEECH);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
			
		return response;
	}

	/**
	 * 代替音声設定
	 * 
	 * @param CgiURL
	 *            現在の接続先URL
	 * @param PhoneMACAddress
	 *            携帯電話MACAddress
	 * @param speechId
	 * @param motion
	 * @param month
	 * @param day
	 * @param time
	 * @param minutes
	 * @return 状態コード
	 */
	public int substitutionSpeech(String CgiURL, String PhoneMACAddress, int speechId, int motion, String month,
			String day, String time, String minutes) {
		// month, day, time and minutes are sent as the given strings; speechId and motion are sent
		// as decimal text under SPEECHTID and MOTION.
		int ret = CODE_OTHER_ERROR;
		
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("MAC", PhoneMACAddress);
			requestJson.put("SPEECHTID", String.valueOf(speechId));
			requestJson.put("MOTION", String.valueOf(motion));
			requestJson.put("MONTH", month);
			requestJson.put("DAY", day);
			requestJson.put("TIME", time);
			requestJson.put("MINUTES", minutes);
		} catch (JSONException e) {
			Log.e(TAG, "substitutionSpeech: " + e.toString());
			return ret;
		}
		
		ConnectCGI connect = new ConnectCGI(CgiURL, SUBSTITUTIONSPEECH);
		String response = connect.onExecuteHttpConnect(requestJson.toString());
		
		// ネットワークエラー チェック
		if (response == null) {
			ret = CODE_TIME_OUT;
		} else {
			// 正常に受け取った場合
			ret = extractAuthStatus(response);
			// Codes without a case, such as CODE_UID_ERROR, are returned as received.
			switch (ret) {
			case CODE_SUCCESS:
				int nStatus = 0;
				try {
					// 受け取ったJsonデータの解析
					JSONObject responseJsonObj = new JSONObject(response);
					// ステータスを取得
					String sStatus;
					sStatus = responseJsonObj.getString("Status");
					nStatus = Integer.valueOf(sStatus);
					
					// Status 1 (SETTING_COMPLETE) and 2 (SETTING_SPEECH_EXEC) both count as
					// success and leave ret at CODE_SUCCESS; any other value, such as 0, becomes
					// CODE_RES_FAILED.
					switch (nStatus) {
					case SETTING_COMPLETE:
					case SETTING_SPEECH_EXEC:
						break;
					default:
						ret = CODE_RES_FAILED;
						break;
					}
					
				} catch (JSONException e) {
					// A missing Status key or an unreadable reply gives CODE_OTHER_ERROR, while a
					// readable but unexpected Status gives CODE_RES_FAILED.
					Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
					ret = CODE_OTHER_ERROR;
				} catch (NullPointerException e) {
					Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
					ret = CODE_OTHER_ERROR;
				}
				break;
			case CODE_PASSWORD_ERROR:
				deleteCocoroboInfoRecord(mUID);
				ret = CODE_PASSWORD_ERROR;
				break;
			case CODE_ALREADY_LOGIN:
				break;
			case CODE_NOT_LOGIN:
				if (cocorobo == null) {
					ret = CODE_NOT_LOGIN;
					break;
				}
				
				if (isReLogin) {
					ret = CODE_NOT_LOGIN;
					break;
				}
				String uid = cocorobo.uID_CocoroboMACAddress;
				String pass = cocorobo.Password;
				
				// A failed re-login returns the login's own code here; a successful one returns
				// the code from the retried call.
				int loginStatus = RequestLogin(CgiURL, PhoneMACAddress, uid, pass);
				if (loginStatus == CODE_SUCCESS) {
					isReLogin = true;
					ret = substitutionSpeech(CgiURL, PhoneMACAddress, speechId, motion, month, day, time, minutes);
					isReLogin = false;
				} else {
					ret = loginStatus;
				}
				
				break;
			case CODE_CGI_RESERVED:
				break;
			case CODE_RES_FAILED:						
				break;

			case CODE_OTHER_ERROR:
				break;
			}
			
		}

		return ret;
	}

}
