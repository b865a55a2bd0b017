/*
 * Shows a robot's battery level and docking state, and lets the user send it home to its charging
 * station or cancel that trip. The overridden actionPolling runs one step per call, rotating
 * through moving status, battery level and error code. The results update flags such as
 * isGoingHome and isConnectDock and choose a SCREEN_ value. Every screen change goes through
 * showStatus, which posts a message to handleChangeScreen, so the views are touched on the
 * handler's thread rather than the caller's. Button taps send the CGI command on a new thread and
 * report back the same way.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ImageManager;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.database.DiaryQuery;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.diary.DiaryItem;

/**
 * ココロボ充電ステーション操作画面
 */
public class CocoroboChargeActivity extends MenuActivity implements View.OnClickListener {
	/**
	 * Root view; onConfigurationChanged empties and refills this same object instead of replacing
	 * it, so it stays the content view.
	 */
	private LinearLayout mainLayout;
	private static final String TAG = CocoroboChargeActivity.class.getName();
	/**
	 * Polling interval handed to setPollingDuration in onResume.
	 */
	private static final long SLEEP_POLLING = 10000;
	private static final int SCREEN_ON_DOCK = 0;		//!< 充電中 充電ステーションに戻っている
	private static final int SCREEN_FIRST_ON_DOCK = 1;	//!< 充電中 充電ステーションに戻る(充電中→帰宅中)
	private static final int SCREEN_GOING_HOME = 2;		//!< 帰宅中（帰宅中→充電中）
	private static final int SCREEN_NORMAL = 3;			//!< 充電中 充電ステーションに戻っていない
	private static final int SCREEN_BATTERY = 4;		//!< バッテリー画面
	/**
	 * Steps of the polling cycle in actionPolling, run in this order and then wrapping back to 0.
	 */
	private static final int SEQUENCE_GET_MOVING_STATUS = 0;	//!< Polling Sequence No 0 
	private static final int SEQUENCE_GET_BATTERY_LEVEL = 1;	//!< Polling Sequence No 1 
	private static final int SEQUENCE_GET_ERROR_CODE = 2;		//!< Polling Sequence No 2

	/**
	 * Next polling step; actionPolling advances it, and onResume resets it to
	 * SEQUENCE_GET_MOVING_STATUS.
	 */
	private int mSequence = 0;
	
	private TextView textState;			///<ステータス表示部分のTextView。
	private TextView textPercent;		///<％を表示するTextView。
	private Button btnGotoHome;			///<帰宅・キャンセルボタン。
	private ImageView imageBattery;		///<電池画像。
	private ImageView imagePlasma;		///<プラズマ画像。
	private ImageView imageCocorobo;	///<ココロボ画像。

	private COCOROBOInfo cocorobo;			///<ココロボ情報。
	private CocoroboCGIApi cocoroboApi;		///<ココロボCGI。
	/**
	 * Last mode screen shown; SCREEN_BATTERY is never stored here, so onConfigurationChanged can
	 * replay the mode after rebuilding the views.
	 */
	private int screenState;				///<画面のステータス。
	private boolean isGoingHome = false;	///<帰宅中か否か。
	/**
	 * Starts true so a battery reading that arrives before the first moving-status poll does not
	 * switch to the SCREEN_NORMAL display.
	 */
	private boolean isConnectDock = true;	///<接続しているか否か。
	private boolean isGotBattery = false;	///<バッテリーを取得したか否か。

	private String cgiUrl = "";				///<CGIURL。
	private String mac = "";				///<ココロボのMAC。
	/**
	 * Last moving-status code as a decimal string, or "" when the read failed; set to "2" after a
	 * successful go-home command.
	 */
	private String mMovingStatus = "";
	/**
	 * Ignores further taps while a go-home or stop command is still running on its worker thread.
	 */
	private boolean btnLock = false;		///<ボタンをロック中かどうか。
	private boolean isFirstDiary = true;	///<初めての帰宅か否か。(日記編集)

	/**
	 * Update the contents of the screen.
	 */
	private Handler handleChangeScreen = new Handler() {
		/** This handler method updates the display. */
		public void handleMessage(Message msg) {
			// If any view reference is null, for example before getLayoutContents has run, the
			// message is dropped without drawing anything.
			if( textState == null || textPercent == null || btnGotoHome == null || imageBattery == null || imageCocorobo == null ){	// Crash対応
				return;
			}
			if( msg.what == SCREEN_ON_DOCK ) {
				textState.setText(R.string.home_charge_cocorobo_state_connected_dock);
				textState.setVisibility(View.VISIBLE);
				btnGotoHome.setVisibility(View.INVISIBLE);
			
			} else if( msg.what == SCREEN_FIRST_ON_DOCK ){
				textState.setText(R.string.home_charge_cocorobo_state_finish_goto_home);
				textState.setVisibility(View.VISIBLE);
				btnGotoHome.setVisibility(View.INVISIBLE);
			
			} else if( msg.what == SCREEN_GOING_HOME ) {
				textState.setText(R.string.home_charge_going_home);	//「帰宅中」に変更
				btnGotoHome.setText(R.string.home_charge_cancel);	//「キャンセル」に変更
				textState.setVisibility(View.VISIBLE);
				btnGotoHome.setVisibility(View.VISIBLE);
			
			} else if( msg.what == SCREEN_BATTERY ) {
				// The number shown is one above the stored level, capped at 100: a level of 50
				// shows 51, and a level of 100 gives 101, which is capped to 100. The image still
				// uses the raw level.
				int battLevel = batteryLevel + 1;
				if( battLevel > 100 ) {
					battLevel = 100;								//100％を超えたら100％になるようにする。
				}
				
				textPercent.setText(String.valueOf(battLevel));		//％を更新
				imageBattery.setImageResource(getBatteryImage(batteryLevel));	//画像を更新
				updateBatteryImageForBatteryScreen(batteryLevel);
			
			} else if( msg.what == SCREEN_NORMAL ) {
				if( isGotBattery ) {
					// Thresholds: 0 to 10 shows the error for code 2000 and stops polling; 11 to
					// 21 (for example 15) asks for charging; 22 and above says the robot is fine.
					// In all three cases the button is then labelled go home and shown.
					if( batteryLevel >= 0 && batteryLevel <= 10 ) {
						showErrorMessage(2000);
						stopPollingThread();
					} else if( 10 < batteryLevel && batteryLevel <= 21){
						textState.setText(R.string.home_charge_cocorobo_state_need_charge);	//「充電してください」に変更
					}else {
						textState.setText(R.string.home_charge_cocorobo_state_fine);	//「調子いいよ」に変更
					}
					btnGotoHome.setText(R.string.home_charge_goto_home);				//「帰宅」に変更
					textState.setVisibility(View.VISIBLE);								//表示
					btnGotoHome.setVisibility(View.VISIBLE);
					
				} else {																//バッテリーを取得していなければ非表示
					textState.setVisibility(View.INVISIBLE);
					btnGotoHome.setVisibility(View.INVISIBLE);
					
				}
			}
		};
		
	};
	
	/** called onCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Picks the landscape or portrait layout for the current orientation; getLayoutContents
		// must run after setContentView so the view fields point into this layout.
		if (isLandscape()) {
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_charging_land, null);
		} else {
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_charging, null);
		}
		setContentView(mainLayout);
		this.getLayoutContents();
		
		// The button stays hidden until a moving-status or battery result chooses a screen that
		// shows it.
		btnGotoHome.setVisibility(View.INVISIBLE);
		imagePlasma.setVisibility(View.INVISIBLE);
		
		cocorobo = this.getCocorobo();		// ココロボ情報取得
		cocoroboApi = this.getCocoroboApi();

		// Without robot info nothing else is set up, including the menu bar, the percent text and
		// the click listener.
		if (cocorobo == null) {						// ココロボ選択画面への移動
			super.moveModeSelectDisplay();
		} else {
			cgiUrl = cocorobo.getCgiUrl();					// ココロボCGI情報取得
			mac = cocorobo.PhoneMACAddress;					// ココロボMAC情報取得

			btnGotoHome.setOnClickListener(this);			// 帰宅ボタン・キャンセルのリスナー定義

		    textPercent.setText(R.string.hyphen);			// ％表示
		    textState.setText("");							// ステータス文字列無し

			super.setMenuBar((MenuBar) mainLayout.findViewById(R.id.home_charge_menu));

			Intent intent = getIntent();
			// Gives -1 when the caller passed no BATTERY extra. renewBatteryStatus is only called
			// for other values, and it also ignores anything outside 0 to 100.
			batteryLevel = intent.getIntExtra("BATTERY", -1);
			
			updateBatteryImageForBatteryScreen(batteryLevel);

			if( batteryLevel != -1 ) {
				renewBatteryStatus(batteryLevel);
			}
		
			showCocoroboImage();							// ココロボ表示
		}
	}

	/** onResume */
	@Override
	public void onResume() {
		super.onResume();
		// Polling is set up only when isAnyoneLogin is false, and the cycle then restarts at the
		// moving-status step.
		if( !isAnyoneLogin ) {
			setPollingDuration(SLEEP_POLLING);
			mSequence = SEQUENCE_GET_MOVING_STATUS;
		}
	}
	

	/**
	 * onConfigurationChanged
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reinflating into the emptied mainLayout keeps the root, but every view reference must be
		// looked up again by getLayoutContents, or the fields would still point at the removed
		// views.
		mainLayout.removeAllViews();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			inflater.inflate(R.layout.home_charging, mainLayout);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inflater.inflate(R.layout.home_charging_land, mainLayout);
		} else {
			// Orientations other than portrait and landscape fall back to the portrait layout.
			inflater.inflate(R.layout.home_charging, mainLayout);
		}

		this.getLayoutContents();
		imagePlasma.setVisibility(View.GONE);	//プラズマは一旦非表示にする。
		this.showCocoroboImage();

		super.setMenuBar((MenuBar) mainLayout.findViewById(R.id.home_charge_menu));
		this.updateBatteryImageForBatteryScreen( batteryLevel );
		// renewBatteryStatus redraws the battery parts and can post SCREEN_NORMAL; showStatus then
		// replays the stored screenState so the status text and button match the new views.
		this.renewBatteryStatus( batteryLevel );								// バッテリー再設定(テキスト、文字、帰宅ボタン表示非表示等)
		this.showStatus( this.screenState );
		
		// The new button needs the listener again, because the old one was removed with the
		// previous views.
		btnGotoHome.setOnClickListener(this);	
	}
	
	/** getLayoutContents */
	private void getLayoutContents() {
		textState = (TextView) mainLayout.findViewById(R.id.home_charging_cocorobo_state);		// ステータス表示部分のTextView
		textPercent = (TextView) mainLayout.findViewById(R.id.home_charging_percent);				// ％
		btnGotoHome = (Button) mainLayout.findViewById(R.id.btn_charge_goto_home);					// 帰宅・キャンセルボタン
		imageBattery = (ImageView) mainLayout.findViewById(R.id.home_charging_battery_image);		// バッテリー
		imagePlasma = (ImageView) mainLayout.findViewById(R.id.home_charging_plasma_image);			// プラズマ
		imageCocorobo = (ImageView) mainLayout.findViewById(R.id.home_charge_cocorobo_image);
	}

	/**
	 * actionPolling
	 * @param api
	 */
	@Override
	protected void actionPolling(CocoroboCGIApi api) {
		// Each call performs one network step and moves mSequence on, so a full cycle of moving
		// status, battery and error code takes three calls.
		int battery;
		switch (mSequence) {
		case SEQUENCE_GET_MOVING_STATUS:
			Log.v(TAG, "getMovingStatus");
			mMovingStatus = getMovingStatus();					//接続状況を取得。
			// An empty string means the read or parse failed, and the displayed state is left as
			// it was.
			if( !mMovingStatus.equals("") ){
				renewStatus(mMovingStatus);						//接続状況が変わっていたら更新。
			}
			mSequence = SEQUENCE_GET_BATTERY_LEVEL;
			break;
		case SEQUENCE_GET_BATTERY_LEVEL:
			Log.v(TAG, "getBattLevel");
			battery = getBatteryLevel();			//バッテリーを取得。
			renewBatteryStatus(battery);			//バッテリーの情報を更新。
			mSequence = SEQUENCE_GET_ERROR_CODE;
			break;
		case SEQUENCE_GET_ERROR_CODE:
			// Wraps the cycle back to the first step; a false result from onExecuteGetErrorCode
			// ends polling altogether.
			mSequence = SEQUENCE_GET_MOVING_STATUS;
			if (!onExecuteGetErrorCode(cocoroboApi)) {
				stopPollingThread();
			}
			break;
		}
	}
	
	/**
	 * btnGotoHomeのリスナーを定義。押下時にスレッドを起ち上げる。
	 * @param v View
	 */
	public void onClick(final View v) {
		// The command is a network request, so it runs on a new thread. btnLock ignores further
		// taps until that thread finishes, and any screen update comes back through showStatus.
		if( !btnLock ){
			btnLock = true;
			new Thread(new Runnable() {			///スレッドを起ち上げる。
				public void run() {
					// isGoingHome decides what the button means: it cancels the trip while going
					// home and starts one otherwise.
					if( isGoingHome ) {			//帰宅中なら帰宅停止を実行
						onExecuteStop();
					} else {					//帰宅中でないなら帰宅を実行
						onExecuteGotoHome();	
					}
					btnLock = false;
				}
			}).start();
		}
	}

	/** showCocoroboImage */
	private void showCocoroboImage() {
		ImageManager im = new ImageManager(this);
		SharedPreferences pref = getSharedPreferences("cocorobo", MODE_PRIVATE);
		// The image side is 90% of a size stored in the "cocorobo" preferences, so a stored 400
		// gives 360; a missing value gives 0.
		float baseLayoutRatio = 0.9f;
		int baseLength;
		if ( isLandscape() ) {
			baseLength = (int)(pref.getInt("LandscapeSize", 0) * baseLayoutRatio);
		} else {
			baseLength = (int)(pref.getInt("Size", 0) * baseLayoutRatio);
		}
		Bitmap bmp = im.loadCacheImage(baseLength, cocorobo.uID_CocoroboMACAddress);
		// Falls back to a stock picture when the cache has no image for this robot.
		if( bmp == null ) {
			imageCocorobo.setImageResource(R.drawable.friend_photo_default4);
		} else {
			imageCocorobo.setImageBitmap(bmp);
		}
	}
	
	
	/**
	 * SCREEN_○を受け取り、画面表示を切り替える。
	 * @param state 画面表示状態値
	 */
	private void showStatus(int state) {
		// SCREEN_BATTERY only refreshes the battery widgets, so it is posted but not remembered as
		// the current mode.
		if( state != SCREEN_BATTERY ) {
			screenState = state;
		}
		// Posting to the handler lets worker threads, such as the button thread, request screen
		// changes.
		handleChangeScreen.sendEmptyMessage(state);
	}
	
	/** onExecuteStop 帰宅停止 */
	private void onExecuteStop() {
		// A manual drive with argument "0" is the stop request. A failed response code gets
		// exactly one retry before success is judged.
		int authStatus = cocoroboApi.manualDrive(cgiUrl, mac, "0");		//帰宅停止を実行。結果によって処理を変更する。
		if( super.isResFailedCode(authStatus) ){
			authStatus = cocoroboApi.manualDrive(cgiUrl, mac, "0");		//帰宅停止を実行。結果によって処理を変更する。
		}
		if( isSuccessCode(authStatus) ){									//帰宅停止を実行成功した場合。(移動コマンド)。
			isGoingHome = false;											//帰宅中ではなくなったことを示す。
			showStatus(SCREEN_NORMAL);										//画面表示を充電中に戻す。

		} else {															//帰宅停止を実行できなかった場合
			showErrorMessage(authStatus);
		}
	}
	
	/** onExecuteGotoHome 帰宅 */
	private void onExecuteGotoHome() {
		DiaryQuery diaryQuery = new DiaryQuery(getApplicationContext(), cocorobo.uID_CocoroboMACAddress);

		// 帰宅を日記に記録（初回のみセンサー値を付ける）
		if (isFirstDiary) {
			// V2 models record humidity beside the temperature; other models record smell.
			if (cocorobo.isV2Model()) {
				diaryQuery.recordDiary(DiaryItem.ACTION_ID_GOHOME, getRecentTemperature(), getRecentHumidity());
			}
			else {
				diaryQuery.recordDiary(DiaryItem.ACTION_ID_GOHOME, getRecentTemperature(), getRecentSmell());
			}
			isFirstDiary = false;
		}
		else {
			diaryQuery.recordDiary(DiaryItem.ACTION_ID_GOHOME, null, null);
		}
		// The diary entry is already written at this point, whether or not this command succeeds.
		// A failed response code gets one retry.
		int authStatus = cocoroboApi.goHomeAndDock(cgiUrl, mac);		//帰宅実行
		if( super.isResFailedCode(authStatus) ){
			authStatus = cocoroboApi.goHomeAndDock(cgiUrl, mac);		//帰宅実行
		}
		if( isSuccessCode(authStatus) ){									//帰宅を実行成功した場合
			isGoingHome = true;												//帰宅中であることを示す。
			// "2" is the same going-home code that renewStatus reacts to.
			mMovingStatus = "2";
			showStatus( SCREEN_GOING_HOME );								//帰宅中を表示する。

		} else {															//帰宅を実行失敗した場合
			showErrorMessage(authStatus);
		}
	}

	
	/**
	 * バッテリーを更新する。
	 * @param battery バッテリー値
	 */
	private void renewBatteryStatus(int battery) {
		// Out-of-range values, such as the -1 returned by failed reads, are ignored and leave the
		// previous level on screen.
		if( textPercent != null && imageBattery != null && battery >= 0 && battery <= 100 ){	//存在していないか不正値ならUPDATEしない。
			batteryLevel = battery;															//バッテリーを更新。
			showStatus(SCREEN_BATTERY);														//バッテリーを表示する画面を表示。
			isGotBattery = true;																//バッテリーを取得したことを示す。
			
			// When the robot is off the dock and not going home, the SCREEN_NORMAL message
			// re-checks the status text against the new level; a drop to 9, for example, triggers
			// the low-battery error.
			if( !isConnectDock && !isGoingHome) {											//充電ステーションではなく帰宅中でもない場合。
				showStatus(SCREEN_NORMAL);													//充電中・帰宅ボタンが表示されている画面を表示。
			}
		}
	}

	/**
	 * バッテリーを取得する。
	 * @return 取得したバッテリー値を返す。
	 */
	private int getBatteryLevel() {
		int ret = -1;
		// A null, RES_FAILED, ERROR_TIME_OUT or non-numeric reply gives -1, which
		// renewBatteryStatus ignores.
		String batterylevel = cocoroboApi.getSensorData(cgiUrl, mac, 26);	//バッテリーを取得する。
		if( batterylevel == null ) {
			ret = -1;
			
		} else {
			try {
				if( batterylevel.equals("RES_FAILED") || batterylevel.equals("ERROR_TIME_OUT") )
				{
					//バッテリーが取得できていない
					ret = -1;
				
				} else {
					showErrorMessage(batterylevel);
					ret = Integer.parseInt(batterylevel);											//int型に変換。
					// A parsed reply is also stored on the COCOROBOInfo object, not only returned.
					cocorobo.BatteryRemainPercent = ret;											//バッテリーの値を更新
					isGotBattery = true;															//バッテリーを取得したことを示す。
				}
			} catch( NumberFormatException ex ) {
				Log.e(TAG, "getBattLevel() "+ex.toString());
				ret = -1;
			} catch( NullPointerException e ) {
				Log.e(TAG, "getBattLevel() "+e.toString());
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * バッテリーの量に応じて画像を変更する。
	 * @param batteryLevel バッテリーの量を受け取り、
	 * @return 各画像のR.drawableを返す。
	 */
	private int getBatteryImage(int batteryLevel) {
		int drawable = R.drawable.charge_battery_0;
		// Ten-point buckets: 0 gives image 0, 1 to 10 image 1, 45 image 5, and 91 to 100 image 10.
		// Negative values fall into the 1-to-10 branch, and values above 100 keep image 0.
		if( batteryLevel == 0 ){
			drawable = R.drawable.charge_battery_0;
		
		} else if( batteryLevel <= 10 ) {
			drawable = R.drawable.charge_battery_1;
		
		} else if( batteryLevel <= 20 ) {
			drawable = R.drawable.charge_battery_2;
		
		} else if( batteryLevel <= 30 ) {
			drawable = R.drawable.charge_battery_3;
		
		} else if( batteryLevel <= 40 ) {
			drawable = R.drawable.charge_battery_4;
		
		} else if( batteryLevel <= 50 ) {
			drawable = R.drawable.charge_battery_5;
		
		} else if( batteryLevel <= 60 ) {
			drawable = R.drawable.charge_battery_6;
		
		} else if( batteryLevel <= 70 ) {
			drawable = R.drawable.charge_battery_7;
		
		} else if( batteryLevel <= 80 ) {
			drawable = R.drawable.charge_battery_8;
		
		} else if( batteryLevel <= 90 ) {
			drawable = R.drawable.charge_battery_9;
		
		} else if( batteryLevel <=100 ) {
			drawable = R.drawable.charge_battery_10;

		}
		return drawable;
	}
	
	/**
	 * 移動状態を取得。
	 * @return 移動状態を返す。
	 */
	private String getMovingStatus() {
		String result = "";
		String movingStatus = "";
		try {
			result = cocoroboApi.getMovingStatus(cgiUrl, mac);
			if( result == null ) {
				movingStatus = "";
			} else {
				// A RES_FAILED reply is retried once, and the retry's reply is parsed whatever it
				// is. Any non-integer reply, null included, lands in the catch and yields "".
				if( result.equals("RES_FAILED") ){
					result = cocoroboApi.getMovingStatus(cgiUrl, mac);
				}
				// Parsing and reformatting normalises the code, so "01" becomes "1" and
				// renewStatus can compare plain strings.
				int retcode = Integer.parseInt(result);					// エラーコード変換
				movingStatus = String.valueOf(retcode);
			}
		} catch (NumberFormatException e) {
			showErrorMessage(result);
			movingStatus = "";
		}
		return movingStatus;
	}
	
	/**
	 * 移動状態を受け取り、変更があれば変更を行う。
	 * @param movingStatus 移動状態を受け取る。
	 */
	private void renewStatus(String movingStatus) {
		// Codes: "1" means docked, "2" means going home, and anything else means off the dock and
		// idle.
		if( movingStatus.equals("1") ) {							//充電ステーションに接続している場合。
			isConnectDock = true;									//充電ステーションに接続していることを示す。
			// Reaching the dock during a trip shows the arrival message once; clearing isGoingHome
			// makes later polls show the plain docked screen.
			if( isGoingHome ) {										//帰宅中だった場合。
				isGoingHome = false;								//帰宅中ではなくなる。
				showStatus( SCREEN_FIRST_ON_DOCK );					//帰宅完了を表示する。
				
			} else {
				showStatus( SCREEN_ON_DOCK );						//充電中を表示する。
			
			}
		} else if( movingStatus.equals("2") ) {						//帰宅中だった場合
			showStatus(SCREEN_GOING_HOME);							//帰宅中を表示する。
			isGoingHome = true;										//帰宅中ということを示す。
			isConnectDock = false;									//充電ステーションに接続していないことを示す。
			
		} else {													//帰宅中でもなく充電ステーションに接続していない場合
			isGoingHome = false;									//帰宅中ということを示さない。
			isConnectDock = false;									//充電ステーションに接続していないことを示す。
			showStatus( SCREEN_NORMAL );							//普通の状態を表示。
		
		}
	}
}
