/*
 * Home screen for the configured robot. It shows the robot's name, image and battery, a
 * temperature reading, a smell or humidity reading depending on the model, and four status counts,
 * and it opens the observation, walk, diary and image selection screens. On resume it first shows
 * the counts stored in the local database. After that, each actionPolling call asks the robot's
 * CGI API for one item in a rotating eight-slot sequence and posts the result as a Message to
 * handleUpdateStatus, which writes the views. Each count is saved back to the database and queried
 * only until it succeeds once per resume; the three time-based counts are computed from event
 * times in seconds since a 2012 base, and an unset robot clock makes handleToast blank them. Back
 * stops polling, calls onExecuteLogout on a background thread and returns to mode selection.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.ImageManager;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.diary.DiaryActivity;
import jp.co.welrirel.cocorobosquare.home.walk.WalkStreamingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホーム画面(COCOROBO)
 */
public class HomeMainActivity extends MenuActivity implements View.OnClickListener, Runnable {

	private static final String TAG = HomeMainActivity.class.getName();
	/** 2012年1月1日を表す基準時刻 */
	public static final int BASE_TIME_2012 = 536457600;
	/**
	 * Same value as BASE_TIME_2012 but as text, compared with the raw status answer in
	 * updateAfterMeeting before any parsing; a match is treated as a robot clock that was never
	 * set.
	 */
	public static final String BASE_TIME_STRING = "536457600";

	// 無いデータ
	private static final String NO_DATA = "--";
	/**
	 * Returned by calcPassedSecond when the event time equals the 2012 base; kept distinct from
	 * -1, which means an event time before the base.
	 */
	private static final int ERROR_NO_SETTING_TIME = -2;
	/** ステータス */
	private static final int SENSOR_TEMPERATURE = 100;
	/**
	 * Codes carried in Message.arg1 to handleUpdateStatus: the 10x codes are sensor readings, and
	 * the 20x codes are counts that are also saved to the database.
	 */
	private static final int SENSOR_BATTERY = 101;
	private static final int SENSOR_GUS = 102;
	private static final int SENSOR_HUMIDITY = 103;
	private static final int STATUS_AFTER_MEETING = 200;
	private static final int STATUS_AFTER_MOVING = 201;
	private static final int STATUS_MILEAGE = 202;
	private static final int STATUS_AFTER_COMMUNICATION = 203;
	/**
	 * Number of polling slots in actionPolling (0 to 7); currentGetStatus wraps modulo this value.
	 */
	private static final int STATUS_NUM = 8;
	
	/** ポーリング時間 */
	private static final long SLEEP_POLLING_THREAD = 2000;

	/** ボタンフラグ */
	private boolean isClickable;
	
	/** リソースのID対応 */
	private TextView temperatureText;
	private TextView smellText;
	private TextView afterMeetingText;
	private TextView afterMovingText;
	private TextView mileageText;
	private TextView afterCommunicationText;
	private TextView nameText;
	private TextView humidityText;
	/**
	 * Unit labels next to the count values, switched between singular and plural resources
	 * according to the value.
	 */
	private TextView mTvAfterCommunicationUnit;
	private TextView mTvAfterMeetingUnit;
	private TextView mTvAfterMovingUnit;
	/** Toast */
	private Toast toast;
	/** 最近の温度 */
	private String temperatureString;
	/** バッテリー残量 */
	private int batteryLevel = 0;
	/** 保存したバッテリー残量 */
	public static int storedBatteryLevel = 0;	
	/** ステータス更新済みフラグ */
	private boolean didUpdateAfterMeeting;
	/**
	 * Per-resume completion flags for the count slots; a flag is set once its slot has a final
	 * result so actionPolling skips it, and initUpdateFlag clears them all in onResume.
	 */
	private boolean didUpdateAfterMoving;
	private boolean didUpdateMileage;
	private boolean didUpdateAfterCommunication;
	/** Get項目 */
	private int humidity;
	/**
	 * Latest readings, -1 until one arrives; kept so onConfigurationChanged can repaint the new
	 * layout and onClick can pass them to the observation screen.
	 */
	private int temperature;
	private int smell;
	/**
	 * Next polling slot for actionPolling, 0 to STATUS_NUM - 1; reset to 0 on create and on
	 * resume.
	 */
	private int currentGetStatus;
	/**
	 * Limits the clock-not-set toast to one per resume; onResume resets it.
	 */
	private boolean isShowedToast;
	/** MainLayout */
	private LinearLayout mainLayout;
	/** 画像 */
	private ImageButton imageCocorobo;

	/**
	 * Fraction of the stored view side used as the bitmap size requested from the image cache; a
	 * stored side of 270 gives a request of (int)(270 * 0.9) = 243.
	 */
	public static final float SCALE_IMAGE = 0.9F;

	/** ロゴを表示する端末の高さの下限 */
	private static final int THRESHOLD_DEVICE_MIN_HEIGHT = 850;

	/** ココロボ */
	private COCOROBOInfo cocorobo;
	/** CocoroboAPI */
	private CocoroboCGIApi cocoroboApi;
	/**
	 * Action buttons; onClick tells them apart by identity.
	 */
	private Button btnKansatu;
	private Button btnSampo;
	private Button btnDiary;

 	/**
 	 * Writes polled values to the views on the thread that created the activity; polling code
 	 * never touches views and instead posts a Message through updateUIValue. Messages that arrive
 	 * after cancellation, or before getLayoutContents has bound the views, are dropped.
 	 */
 	private Handler handleUpdateStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isThreadCancelled()) return;
			if (isAnyViewNull()) return;

			switch (msg.arg1) {
			// センサー情報
			case SENSOR_TEMPERATURE:
				// Out-of-range readings leave the previous text in place; an accepted value is
				// also passed to setRecentTemperature.
				if (0 <= msg.arg2 && msg.arg2 <= 100) {
					temperature = msg.arg2;
					temperatureString = String.valueOf(temperature);
					setRecentTemperature(temperatureString);
					temperatureText.setText(temperatureString);
				}
				break;
			case SENSOR_BATTERY:
				if (0 <= msg.arg2 && msg.arg2 <= 100) {
					batteryLevel = msg.arg2;
					updateBatteryImage(batteryLevel);
					// Also copied to the static storedBatteryLevel, which is not tied to this
					// instance.
					storedBatteryLevel = batteryLevel;
				}
				break;
			case SENSOR_HUMIDITY:
				// humidityText is the same view as smellText, so this replaces the smell line;
				// only V2 models poll humidity.
				if (0 <= msg.arg2 && 100 >= msg.arg2) {
					humidity = msg.arg2;
					setRecentHumidity(String.valueOf(humidity));
					humidityText.setText(String.valueOf(humidity));
				}
				break;				
			case SENSOR_GUS:
				// 0:無 1:有
				if (msg.arg2 == 0){
					smell = msg.arg2;
					setRecentSmell(String.valueOf(smell));
					smellText.setText(R.string.home_main_smell_not_exist);
				} else if (msg.arg2 == 1){
					smell = msg.arg2;
					setRecentSmell(String.valueOf(smell));
					smellText.setText(R.string.home_main_smell_exist);
				}
				break;
			// カウント情報
			case STATUS_AFTER_MEETING:
				afterMeetingText.setText(String.valueOf(msg.arg2));
				// 0 or 1 takes the singular unit and 2 and up the plural, e.g. 1 day, 3 days.
				if (msg.arg2 < 2) {
					mTvAfterMeetingUnit.setText(R.string.home_main_day);
				} else {
					mTvAfterMeetingUnit.setText(R.string.home_main_days);
				}
				break;
			case STATUS_AFTER_MOVING:
				afterMovingText.setText(String.valueOf(msg.arg2));
				if (msg.arg2 < 2) {
					mTvAfterMovingUnit.setText(R.string.home_main_hour);
				} else {
					mTvAfterMovingUnit.setText(R.string.home_main_hours);
				} 
				break;
			case STATUS_MILEAGE:
				mileageText.setText(String.valueOf(msg.arg2));
				break;
			case STATUS_AFTER_COMMUNICATION:
				afterCommunicationText.setText(String.valueOf(msg.arg2));
				if (msg.arg2 < 2) {
					mTvAfterCommunicationUnit.setText(R.string.home_main_day);
				} else {
					mTvAfterCommunicationUnit.setText(R.string.home_main_days);
				} 
				break;
			}
		}
	};
	

	/**
	 * Runs when the robot reports its clock as unset. It shows a centred toast once per resume,
	 * blanks the three time-based counts to NO_DATA, and stores NO_DATA in the database so
	 * getStatusFromDataBase shows the blanks next time. Mileage does not depend on the clock and
	 * is left alone.
	 */
	private Handler handleToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isAnyViewNull()) return;
			if (isShowedToast) return;
			isShowedToast = true;

			toast = Toast.makeText(
					HomeMainActivity.this, 
					R.string.home_main_alert_set_time,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			afterMeetingText.setText(NO_DATA);
			afterMovingText.setText(NO_DATA);
			afterCommunicationText.setText(NO_DATA);
			// Marks the time-based slots done so actionPolling stops asking for them until the
			// next onResume.
			didUpdateAfterMeeting = true;
			didUpdateAfterMoving = true;
			didUpdateAfterCommunication = true;
			
			DatabaseMainSQL database = new DatabaseMainSQL();
			final String uid = cocorobo.uID_CocoroboMACAddress;
			database.qryUpdateCOCOROBOStatusUpdate(
					getApplicationContext(),
					uid, 
					STATUS_AFTER_MEETING - STATUS_AFTER_MEETING,
					NO_DATA);
			database.qryUpdateCOCOROBOStatusUpdate(
					getApplicationContext(), 
					uid, 
					STATUS_AFTER_MOVING - STATUS_AFTER_MEETING,
					NO_DATA);
			database.qryUpdateCOCOROBOStatusUpdate(
					getApplicationContext(), 
					uid, 
					STATUS_AFTER_COMMUNICATION - STATUS_AFTER_MEETING,
					NO_DATA);

		}
	};

	/**
	 * Inflates the layout for the current orientation. When a robot is configured it binds the
	 * views and resets every reading to unknown. Without a robot it hands off to
	 * moveModeSelectDisplay and leaves the views unbound, which the isAnyViewNull checks in the
	 * handlers tolerate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// レイアウトの設定
		LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (isLandscape()) {
			mainLayout = (LinearLayout)inflate.inflate(R.layout.home_main_land, null);
		} else {
			mainLayout = (LinearLayout)inflate.inflate(R.layout.home_main, null);
		}
		setContentView(mainLayout);

		// ココロボの設定がされていない時はモード選択に戻る
		cocorobo = getCocorobo();
		cocoroboApi = getCocoroboApi();
		if (cocorobo == null) {
			super.moveModeSelectDisplay();
		} else {
			getLayoutContents();

			isClickable = true;

			// -1 marks each reading as not yet received; the texts show NO_DATA until polling
			// replaces them.
			temperature = -1;
			temperatureString = NO_DATA;
			super.setRecentTemperature(NO_DATA);
			temperatureText.setText(temperatureString);
			super.setRecentSmell(NO_DATA);
			super.setRecentHumidity(NO_DATA);
			currentGetStatus = 0;
			batteryLevel = -1;
			smell = -1;
			humidity = -1;
			isShowedToast = false;
			
			setThreadCancelled(false);

			// イメージに関しては、onResumeで設定する。
			
			// バッテリー情報を表示
			batteryLevel = getIntent().getIntExtra("BATTERY", -1);
			// The caller may pass the last battery level in the BATTERY extra; -1 is used when the
			// extra is absent.
			updateBatteryImage(batteryLevel);	
		}
	}

	/**
	 * イメージ以外の設定をする
	 */
	private void getLayoutContents() {
		// ココロボのアイコン
		imageCocorobo = (ImageButton)mainLayout.findViewById(R.id.home_main_image);
		// Binds every view from mainLayout and wires the listeners. onConfigurationChanged
		// replaces the layout's children and calls this again, so it must rerun whenever the view
		// tree changes.
		imageCocorobo.setOnClickListener(this);
		
		nameText = (TextView)mainLayout.findViewById(R.id.home_name);
		// 各ステータスの表示
		temperatureText = (TextView)mainLayout.findViewById(R.id.home_main_temperture);
		smellText = (TextView)mainLayout.findViewById(R.id.home_main_smell);
		// Smell and humidity share one text view; the model check below decides which label and
		// icon it shows.
		humidityText = smellText;
		afterMeetingText = (TextView)mainLayout.findViewById(R.id.tv_after_meeting_value);
		afterMovingText = (TextView)mainLayout.findViewById(R.id.tv_after_moving_value);
		mileageText = (TextView)mainLayout.findViewById(R.id.tv_after_mileage_value);
		afterCommunicationText = (TextView)mainLayout.findViewById(R.id.tv_after_communication_value);
		mTvAfterCommunicationUnit   = (TextView)mainLayout.findViewById(R.id.tv_after_communication_unit);
		mTvAfterMeetingUnit   = (TextView)mainLayout.findViewById(R.id.tv_after_meeting_unit);
		mTvAfterMovingUnit   = (TextView)mainLayout.findViewById(R.id.tv_after_moving_unit);

		// 各ボタンのonclick
		btnKansatu = (Button)mainLayout.findViewById(R.id.home_main_kansatu_btn);
		btnSampo = (Button)mainLayout.findViewById(R.id.home_main_sampo_btn);
		btnDiary = (Button)mainLayout.findViewById(R.id.home_main_diary_btn);

		// メニューバーの設定
		super.setMenuBar((MenuBar)mainLayout.findViewById(R.id.home_main_menu));

		// フォーカス処理
		super.changeButtonFocus(MenuBar.BTN_HOME);

		// ココロボのロゴの表示/非表示
		int deviceHeight = getWindowManager().getDefaultDisplay().getHeight();
		// getHeight returns pixels, so the logo is hidden on displays shorter than 850 pixels.
		if (deviceHeight < THRESHOLD_DEVICE_MIN_HEIGHT) { // Height
			findViewById(R.id.home_main_cocorobo_logo).setVisibility(View.GONE);
		}
		
		// モデルの判別
		if (cocorobo.isPModel()) {
			// P models show the smell row. V2 models reuse the same row for humidity with a
			// different icon, title and a percent sign. Other models hide the row.
			findViewById(R.id.home_main_smell_layout).setVisibility(View.VISIBLE);
			//PMODEL
		    Drawable img = this.getResources().getDrawable( R.drawable.main_name_smell );
		    smellText.setCompoundDrawablesWithIntrinsicBounds(img,null,null,null);
		}else if(cocorobo.isV2Model()){
			// V2
			findViewById(R.id.home_main_smell_layout).setVisibility(View.VISIBLE);
			
			// 絵文字を設定
		    Drawable img = this.getResources().getDrawable( R.drawable.main_name_humidity );
		    humidityText.setCompoundDrawablesWithIntrinsicBounds(img,null,null,null);
		    
			// 文字を設定
			TextView titleText = (TextView)findViewById(R.id.home_main_smell_title);
			titleText.setText(getString(R.string.home_main_humidity));

			// %を表示
			findViewById(R.id.home_main_humidity_percent).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.home_main_smell_layout).setVisibility(View.GONE);
		}
		// ココロボ名を設定
		nameText.setText(cocorobo.Name);

		// ボタンのリスナー
		btnKansatu.setOnClickListener(this);
		btnSampo.setOnClickListener(this);
		btnDiary.setOnClickListener(this);
	}

	/**
	 * ステータスの更新済みフラグを初期化する
	 */
	private void initUpdateFlag() {
		didUpdateAfterMeeting = false;
		didUpdateAfterMoving = false;
		didUpdateMileage = false;
		didUpdateAfterCommunication = false;
	}

	/**
	 * Fills the four count views from the row stored for this robot's uID, so the screen shows the
	 * last known values before polling refreshes them; stored NO_DATA is shown as is.
	 */
	private void getStatusFromDataBase() {
		// レコードを取得
		DatabaseMainSQL database = new DatabaseMainSQL();
		JSONObject info = 
			database.qrySelectAllCOCOROBORecord(this, "uid", cocorobo.uID_CocoroboMACAddress);
		
		// Without a row for this robot the current texts stay.
		if (info == null) return;
		Log.i(TAG, info.toString());
		
		// 各ステータスを読み込む
		try {
			String value = info.get("AfterMeeting").toString();
			afterMeetingText.setText(value);
			// Only the singular unit is set here; for other values the unit keeps whatever the
			// layout or an earlier update put there.
			if (value.equals("0")||value.equals("1")){
				mTvAfterMeetingUnit.setText(R.string.home_main_day);
			}
			
			value = info.get("AfterMoving").toString();
			afterMovingText.setText(value);
			if (value.equals("0")||value.equals("1")){
				mTvAfterMovingUnit.setText(R.string.home_main_hour);
			}
			
			value = info.get("Mileage").toString();
			mileageText.setText(value);
			
			value = info.get("AfterCommunication").toString();
			afterCommunicationText.setText(value);
			if (value.equals("0")||value.equals("1")){
				mTvAfterCommunicationUnit.setText(R.string.home_main_day);
			}
			
		} catch (JSONException e) {
			// A missing key stops the reading, and counts read before it stay applied.
			Log.d(TAG, "No data in database");
		}
	}

	/**
	 * Starts a fresh polling round. It reloads the stored counts, clears the done flags so every
	 * count slot is queried again, resets the slot index and the toast flag, and redraws the
	 * image. It returns early without a robot or while isAnyoneLogin is set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// ポーリングの待ち時間を設定
		setPollingDuration(SLEEP_POLLING_THREAD);

		// ココロボの設定がされていない時、ログイン中の時は何もしない
		cocorobo = getCocorobo();
		if (cocorobo == null || isAnyoneLogin) {
			return;
		}

		// 各ステータスをDBから取得
		getStatusFromDataBase();
		
		// ステータスの取得
		initUpdateFlag();
		currentGetStatus = 0;
		isShowedToast = false;
		
		// 画像をセット
		showCocoroboImage();

		// 名前を設定
		nameText.setText(cocorobo.Name);

	    // 保存されたバッテリー残量を表示
		int cocoroboBatteryLevel = cocorobo.BatteryRemainPercent;
		// A stored level of exactly 0 or 100 is not shown here; the current battery image stays
		// until polling reports a level.
		if (cocoroboBatteryLevel != 0 && cocoroboBatteryLevel != 100) {
			batteryLevel = cocoroboBatteryLevel;
			updateBatteryImage(batteryLevel);
		}
		
		// センサー類の有無を調べる
		final SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		final List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

		// 加速度センサーと磁気センサーが揃っていなければ、散歩の制御値を0にする
		int sensorFlags = 0;
		// Bit 1 marks an accelerometer and bit 2 a magnetic sensor, so both together give 3.
		for (Sensor s : list) {
			if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorFlags |= 1;
			} else if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorFlags |= 2;
			}
		}
		// Without both sensors the walk control preference is forced to key-only input; with both,
		// the stored choice is left untouched.
		if (sensorFlags != 3) {
			SharedPreferences pref = getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(SettingMainActivity.PREF_KEY_WALKCONTROL, SettingMainActivity.WALKCONTROL_TYPE_KEYONLY);
			editor.commit();
		}
	}


	/**
	 * Rebuilds the layout inside the existing mainLayout for the new orientation and rebinds the
	 * views. It then repaints the readings from the kept fields through the same handler that
	 * polling uses, starts polling again and resizes the image for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 向きを取得する
		final int orientation = newConfig.orientation;

		// 画面を消す
		LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLayout.removeAllViews();
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			inflate.inflate(R.layout.home_main, mainLayout);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			inflate.inflate(R.layout.home_main_land, mainLayout);
			break;
		default:
			inflate.inflate(R.layout.home_main, mainLayout);
			break;
		}
		getLayoutContents();
		// A -1 reading from before any poll is dropped by the handler's checks, leaving the
		// layout's default text.
		updateUIValue(SENSOR_TEMPERATURE, temperature);
		updateBatteryImage(batteryLevel);
		if (cocorobo.isPModel()) {
			updateUIValue(SENSOR_GUS, smell);
		}
		if (cocorobo.isV2Model()) {
			updateUIValue(SENSOR_HUMIDITY, humidity);
		}
		getStatusFromDataBase();	// 各ステータスをDBから取得
		startPollingThread();
		showCocoroboImage();
	}

	/**
	 * ココロボのイメージを表示する
	 */
	private void showCocoroboImage() {
		// Waits 100 ms so the new layout is measured; setCocoroboImageSize may read the status box
		// size, which is zero before layout.
		mainLayout.postDelayed(new Runnable() {
			public void run() {
				setCocoroboImageSize();
				getCocoroboImage();
			}
		}, 100);
	}

	/**
	 * ココロボの画像のサイズを設定する
	 */
	private void setCocoroboImageSize() {

		// Uses the size stored for the current orientation. When none is stored, or it equals the
		// other orientation's size, the size is measured from the status box. Example: a box 400
		// high and 600 wide gives min(380, 270) = 270.
		int cocoroboLength = getCocoroboImageSize(isLandscape());
		int anotherLength = getCocoroboImageSize(!isLandscape());
		if (cocoroboLength == 0 || cocoroboLength == anotherLength) {
			// ステータスの枠を基準にする
			View statusBox = mainLayout.findViewById(R.id.home_status_box);
			int maxHeight = (int)(statusBox.getHeight()*  0.95F);
			int maxWidth  = (int)(statusBox.getWidth() * 0.45F);
			cocoroboLength = Math.min(maxHeight, maxWidth);

			// 大きさをsharedPreferencesに保存
			SharedPreferences pref = getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			if (isLandscape()) {
				editor.putInt("LandscapeSize", cocoroboLength);
				// The first measurement is also stored for the other orientation, so that
				// orientation has a value until it is measured itself.
				if (anotherLength == 0) {
					editor.putInt("Size", cocoroboLength);
				}
			} else {
				editor.putInt("Size", cocoroboLength);
				if (anotherLength == 0) {
					editor.putInt("LandscapeSize", cocoroboLength);
				}
			}
			editor.commit();
		}

		//イメージリソースを読み込み前にViewの大きさを設定
		if (cocoroboLength == 0) {
			// If the measurement gave 0, the other orientation's size is used instead; if that is
			// also 0, the view keeps its layout size.
			if (cocoroboLength == anotherLength) return;
			cocoroboLength = anotherLength;
		}
		imageCocorobo.setLayoutParams(new LinearLayout.LayoutParams(cocoroboLength, cocoroboLength));
	}

	
	/**
	 * ココロボの画像の大きさを取得する
	 * @param isLandscape 横向き時はtrue、縦向きの時はfalse
	 * @return 保存された大きさ、未保存の時は0
	 */
	private int getCocoroboImageSize(boolean isLandscape) {
		SharedPreferences pref = getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
		return (isLandscape ? pref.getInt("LandscapeSize", 0) : pref.getInt("Size", 0));
	}

	/**
	 * ココロボの画像をキャッシュから読み込む
	 */
	private void getCocoroboImage() {
		// With no stored size no cache lookup is tried. A missing bitmap falls back to the default
		// photo scaled to fit, while a cached bitmap is shown unscaled and centred, since it was
		// requested at 90% of the view side.
		ImageManager imageManager = new ImageManager(this);
		
		int baseLength = (int) (getCocoroboImageSize(isLandscape()) * SCALE_IMAGE);
		Bitmap bmp = null;
		if (baseLength != 0) {
			bmp = imageManager.loadCacheImage(baseLength, cocorobo.uID_CocoroboMACAddress);
		}
		if (bmp == null) {
			imageCocorobo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageCocorobo.setImageResource(R.drawable.friend_photo_default4);
		} else {
			imageCocorobo.setScaleType(ImageView.ScaleType.CENTER);
			imageCocorobo.setImageBitmap(bmp);
		}
	}


	/**
	 * 各ボタンまたはココロボの画像が押された時に実行
	 * @param view
	 */
	@Override
	public void onClick(View view) {

		// Each target opens its screen through ActivityLoader and passes the current battery
		// level; the observation screen also receives the temperature text, smell and humidity.
		if (view.equals(btnKansatu)) {
			if (isClickable){
				isClickable = false;
				Intent intent = new Intent(this, ObservationActivity.class);
				intent.putExtra("Temperture", temperatureString);
				intent.putExtra("Smell", smell);
				//v2
				intent.putExtra("Humidity", humidity);
				// 電池情報をIntentで伝播する
				intent.putExtra("BATTERY", batteryLevel);
				ActivityLoader.call(this, intent);
				
				isClickable = true;
			}
		} else if (view.equals(btnSampo)) {
			if (isClickable){
				isClickable = false;

				ActivityLoader.call(this, WalkStreamingActivity.class, batteryLevel);
				
				isClickable = true;
			}
		} else if (view.equals(btnDiary)) {
			if (isClickable){
				isClickable = false;

				ActivityLoader.call(this, DiaryActivity.class, batteryLevel);
				isClickable = true;				

			}
		} else if (view.equals(imageCocorobo)) {
			
			if (isClickable){
				isClickable = false;

				// 画像選択画面へ移動
				ActivityLoader.call(this, ImageSelectActivity.class, batteryLevel);	
				isClickable = true;
			}
		}
	}

	/**
	 * Backボタン押下時の処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backProcess();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void backProcess() {
		// Polling stops first, so no further status requests start while leaving.
		stopPollingThread();

		// ログアウトを実行(ActivityLoaderより先に行う)
		if (cocorobo != null && cocoroboApi != null) {
			// The logout runs on its own thread after a 500 ms delay, so this thread goes straight
			// on to the mode select screen; an interrupt during the delay skips the logout.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
						onExecuteLogout();
					} catch (InterruptedException e) {
						Log.i(TAG, "Logout thread:" + e.toString());
					}
				}
			}).start();		
		}
		
		// モード選択画面に移動	
		ActivityLoader.call(this, ModeSelectActivity.class);
		this.finish();
	
	}
	/**
	 * 各項目を定期的に更新する
	 */
	@Override
	protected void actionPolling(CocoroboCGIApi api) {

		// Each call handles one slot chosen by currentGetStatus. A slot with nothing to do
		// increments currentGetStatus and falls through into the next case, so one call can pass
		// several slots, and the last line then moves past the slot that ran. Example: at slot 2,
		// on a model with neither smell nor humidity and with the meeting count still open, the
		// index becomes 3, updateAfterMeeting runs, and the next call starts at 4.
		final String cgiUrl = cocorobo.getCgiUrl();
		final String phoneMACAddress = cocorobo.PhoneMACAddress;

		// 必要項目の設定がされていない時は更新処理を行わない
		if (phoneMACAddress == null || phoneMACAddress.equals("")) {
			return;
		}

		// 各項目の更新
		// 処理を行わない項目はcurrentGetStatusを一つ進めて次の項目へ進む
		switch (currentGetStatus) {

		// 温度の取得
		case 0:
			updateTemperature(cgiUrl, phoneMACAddress);
			break;
			
		// バッテリーの取得
		case 1:
			updateBattery(cgiUrl, phoneMACAddress);
			break;
			
		// 匂い・湿度の取得
		case 2:
			
			//モデル判別
			if (cocorobo.isPModel()) {
				updateSmell(cgiUrl, phoneMACAddress);
				break;
			}
			if(cocorobo.isV2Model()){
				updateHumidity(cgiUrl, phoneMACAddress);
				break;
			}
			// 処理を行わない場合はcurrentGetStatusを一つ進める
			currentGetStatus++;
			
		// 会ってからの取得
		case 3:
			// A true result marks the slot done for this resume; false leaves it open so the next
			// round asks again.
			if (!didUpdateAfterMeeting) {
				didUpdateAfterMeeting = updateAfterMeeting(cgiUrl, phoneMACAddress);
				break;
			}
			// 処理を行わない場合はcurrentGetStatusを一つ進める
			currentGetStatus++;

		// 動いてからの取得
		case 4:
			if (!didUpdateAfterMoving) {
				didUpdateAfterMoving = updateAfterMoving(cgiUrl, phoneMACAddress);
				break;
			}
			// 処理を行わない場合はcurrentGetStatusを一つ進める
			currentGetStatus++;

		// 走行距離の取得
		case 5:
			if (!didUpdateMileage) {
				didUpdateMileage = updateMileage(cgiUrl, phoneMACAddress);
				break;
			}
			// 処理を行わない場合はcurrentGetStatusを一つ進める
			currentGetStatus++;
			
		// 前回通信からの取得
		case 6:
			if (!didUpdateAfterCommunication) {
				didUpdateAfterCommunication = updateAfterCommunication(cgiUrl, phoneMACAddress);
				break;
			}
			// 処理を行わない場合はcurrentGetStatusを一つ進める
			currentGetStatus++;
			
		// 次へ行くためにアクティビティが生きているかチェック
		case 7:
			// Slot 7 ends each round with an error code query; if that query returns false,
			// polling stops.
			if (isThreadCancelled()) {
				break;
			} else {
				Log.v(TAG, "getErrorCode");
				if (!onExecuteGetErrorCode(cocoroboApi)) {
					stopPollingThread();
				}
			}
			break;
		}
		// Wraps 7 back to 0, so the next round starts with temperature.
		currentGetStatus = (currentGetStatus + 1) % STATUS_NUM;
	}

	/**
	 * 匂い判定を更新する
	 * @param cgiUrl
	 * @param phoneMACAddress
	 */
	private void updateSmell(String cgiUrl, String phoneMACAddress) {

		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return;

		Log.v(TAG, "updateSmell");

		// センサーデータ取得
		final String answer = cocoroboApi.getSensorData(cgiUrl, phoneMACAddress, CocoroboCGIApi.SENSOR_GUS);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return;

		// 正常な返事であれば更新
		if (answer == null) return;
		try {
			// 匂いセンサーの値を反映する
			int smell = Integer.parseInt(answer);
			// The handler accepts only 0 and 1, so other numbers are dropped there; answers that
			// are not numbers are dropped by the catch.
			updateUIValue(SENSOR_GUS, smell);
			
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
	}
	
	/**
	 * 湿度 取得し更新する
	 * @param cgiUrl
	 * @param phoneMACAddress
	 */
	private void updateHumidity(String cgiUrl, String phoneMACAddress) {

		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return;

		Log.v(TAG, "updateHumidity");

		// センサーデータ取得
		final String answer = cocoroboApi.getSensorData(cgiUrl, phoneMACAddress, CocoroboCGIApi.SENSOR_HUMIDITY);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return;

		// 正常な返事であれば更新
		if (answer == null) return;
		try {
			// 湿度センサーの値を反映する
			int humidity = Integer.parseInt(answer);
			// The 0 to 100 range is checked by the handler.
			updateUIValue(SENSOR_HUMIDITY, humidity);
			
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
	}
	
	/**
	 * バッテリー残量を取得し更新する
	 * @param cgiUrl
	 * @param phoneMACAddress
	 */
	private void updateBattery(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return;

		Log.v(TAG, "updateBattery");

		final String answer = cocoroboApi.getSensorData(cgiUrl, phoneMACAddress, CocoroboCGIApi.SENSOR_BATTERY);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return;

		// 正常な返事であれば更新
		if (answer == null) return;
		try {
			int batteryLevel = Integer.parseInt(answer);
			// The 0 to 100 range is checked by the handler, which also updates the battery image.
			updateUIValue(SENSOR_BATTERY, batteryLevel);
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
	}

	/**
	 * 温度を取得し更新する
	 * @param cgiUrl
	 * @param phoneMACAddress
	 */
	private void updateTemperature(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return;

		Log.v(TAG, "updateTemperature");

		String answer = cocoroboApi.getSensorData(cgiUrl, phoneMACAddress, 
				CocoroboCGIApi.SENSOR_TEMPERATURE);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return;

		// 正常な返事であれば更新
		if (answer == null) return;

		int temperature = -1;

		try {
			temperature = Integer.parseInt(answer);
			// The range is checked here as well as in the handler, so only 0 to 100 reaches the
			// message queue.
			if (temperature < 0 || temperature > 100) return;
			
			updateUIValue(SENSOR_TEMPERATURE, temperature);
		} catch (NumberFormatException e) {
			return;
		}
	}

	/**
	 * 会ってから
	 * @param cgiUrl
	 * @param phoneMACAddress
	 * @return
	 */
	private boolean updateAfterMeeting(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return false;

		// Returns true when the slot is finished for this resume: after a value is shown and
		// saved, or when the clock is unset. It returns false on an error answer, an answer that
		// is not a number, or an event time before the base, so the slot is retried next round.
		Log.v(TAG, "updateAfterMeeting");

		String answer = cocoroboApi.getStatus(
				cgiUrl, 
				phoneMACAddress, 
				CocoroboCGIApi.STATUS_AFTER_MEETING);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return false;

		try {
			// An answer equal to the base value means the robot clock was never set. The toast
			// handler blanks the time counts, and all three time slots are marked done here.
			if (answer.equals(BASE_TIME_STRING)) {
				handleToast.sendEmptyMessage(0);
				didUpdateAfterMeeting = true;
				didUpdateAfterMoving = true;
				didUpdateAfterCommunication = true;
				return true;
			}
			int lastSecond = Integer.parseInt(answer);

			// 経過時間の計算
			int passedTime = calcPassedSecond(lastSecond);
			// -2 from calcPassedSecond is handled like the base string above.
			if (passedTime == ERROR_NO_SETTING_TIME) {
				handleToast.sendEmptyMessage(0);
				return true;
			} else if (passedTime < 0) {
				return false;
			}

			// Seconds become whole days by truncation: 200000 s is 2.31 days and is shown as 2;
			// the value is capped at 9999.
			int day = (int) ((float) passedTime / 60 / 60 / 24);
			if (day < 0) day = 0;
			if (day > 9999) day = 9999;
			updateUIValue(STATUS_AFTER_MEETING, day);

			// データベースを更新
			DatabaseMainSQL database = new DatabaseMainSQL();
			final String cocoroboId = cocorobo.uID_CocoroboMACAddress;
			final String dataString = String.valueOf(day);
			// The status index is the code minus STATUS_AFTER_MEETING: 0 meeting, 1 moving, 2
			// mileage, 3 communication. handleToast uses the same indices.
			database.qryUpdateCOCOROBOStatusUpdate(
					this, 
					cocoroboId,
					STATUS_AFTER_MEETING - STATUS_AFTER_MEETING,
					dataString);

			return true;
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
		return false;
	}

	/**
	 * 動いてから
	 * @param cgiUrl
	 * @param phoneMACAddress
	 * @return
	 */
	private boolean updateAfterMoving(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return false;

		// Waits until the meeting count shows something other than NO_DATA, which handleToast sets
		// for an unset clock; returning false keeps the slot open for a later round.
		Log.v(TAG, "updateAfterMoving");

		// 会ってから累積時間が設定されていなければなにもしない
		if (afterMeetingText == null || afterMeetingText.getText().equals(NO_DATA)) {
			return false;
		}

		String answer = cocoroboApi.getStatus(
				cgiUrl, 
				phoneMACAddress, 
				CocoroboCGIApi.STATUS_AFTER_MOVING);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return false;

		try {

			int lastSecond = Integer.parseInt(answer);

			// 経過時間の計算
			int passedTime = calcPassedSecond(lastSecond);
			// Here -2 ends the slot without touching the view.
			if (passedTime == ERROR_NO_SETTING_TIME) {
				return true;
			} else if (passedTime < 0) {
				return false;
			}

			// Seconds become whole hours: 7200 s gives 2 and 5399 s gives 1; the value is capped
			// at 999.
			int hour = (int) ((float) passedTime / 60 / 60);
			if (hour < 0) hour = 0;
			if (hour > 999) hour = 999;
			updateUIValue(STATUS_AFTER_MOVING, hour);

			// データベースを更新
			DatabaseMainSQL database = new DatabaseMainSQL();
			final String cocoroboId = cocorobo.uID_CocoroboMACAddress;
			final String dataString = String.valueOf(hour);
			database.qryUpdateCOCOROBOStatusUpdate(this, 
					cocoroboId,
					STATUS_AFTER_MOVING - STATUS_AFTER_MEETING,
					dataString);

			return true;
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
		return false;
	}

	/**
	 * 走行距離
	 * @param cgiUrl
	 * @param phoneMACAddress
	 * @return
	 */
	private boolean updateMileage(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return false;

		Log.v(TAG, "updateMileage");

		String answer = cocoroboApi.getStatus(
				cgiUrl, 
				phoneMACAddress, 
				CocoroboCGIApi.STATUS_MILEAGE);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return false;

		try {
			int mileageInt = Integer.parseInt(answer);

			// キロメートル単位に変換	KMまで表示
			int mileage;
			// Divides by one million and truncates: 2500000 gives 2; the value is capped at 999.
			mileage = (int)((float)mileageInt / 1000 / 1000);
			if (mileage < 0) mileage = 0;
			if (mileage > 999) mileage = 999;

			updateUIValue(STATUS_MILEAGE, mileage);

			// データベースを更新
			DatabaseMainSQL database = new DatabaseMainSQL();
			final String cocoroboId = cocorobo.uID_CocoroboMACAddress;
			final String dataString = String.valueOf(mileage);
			database.qryUpdateCOCOROBOStatusUpdate(
					this, 
					cocoroboId,
					STATUS_MILEAGE - STATUS_AFTER_MEETING,
					dataString);

			return true;
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
		return false;
	}	
	
	/**
	 * 前回通信から
	 * @param cgiUrl
	 * @param phoneMACAddress
	 * @return
	 */
	private boolean updateAfterCommunication(String cgiUrl, String phoneMACAddress) {
		// アクティビティが既に表示されていなければ中断(終了)
		if (isThreadCancelled()) return false;

		// Same gate as updateAfterMoving: nothing is requested while the meeting count shows
		// NO_DATA.
		Log.v(TAG, "updateAfterCommunication");

		// 会ってから累積時間が設定されていなければなにもしない
		if (afterMeetingText == null || afterMeetingText.getText().equals(NO_DATA)) {
			return false;
		}

		String answer = cocoroboApi.getStatus(
				cgiUrl, 
				 phoneMACAddress, 
				CocoroboCGIApi.STATUS_AFTER_COMMUNICATION);
		// エラーメッセージ表示
		if (showErrorMessage(answer))	return false;

		try {

			int lastSecond = Integer.parseInt(answer);

			// 経過時間の計算
			int passedTime = calcPassedSecond(lastSecond);
			if (passedTime == ERROR_NO_SETTING_TIME) {
				return true;
			} else if (passedTime < 0) {
				return false;
			}

			// Whole days as in updateAfterMeeting, but capped at 99.
			int day = (int) ((float) passedTime / 60 / 60 / 24);
			if (day < 0) day = 0;
			if (day > 99) day = 99;
			updateUIValue(STATUS_AFTER_COMMUNICATION, day);

			// データベースを更新
			DatabaseMainSQL database = new DatabaseMainSQL();
			final String cocoroboId = cocorobo.uID_CocoroboMACAddress;
			final String dataString = String.valueOf(day);
			database.qryUpdateCOCOROBOStatusUpdate(this, 
					cocoroboId,
					STATUS_AFTER_COMMUNICATION - STATUS_AFTER_MEETING,
					dataString);

			return true;
		} catch (NumberFormatException e) {
			// 数字に変換できなかった場合
			//nop
		}
		return false;
	}	
	/**
	 * 時刻の計算
	 * @param lastSecond	最終イベントの時刻(秒)
	 * @return	経過秒数、時刻未設定の時は-2、異常な時は-1
	 */
	private int calcPassedSecond(int lastSecond) {
		// 現在のAndroid時間
		long currentTime = System.currentTimeMillis();

		// 以前のイベントからの時間
		long passedTimeFromLastEvent = (long)lastSecond - BASE_TIME_2012;
		// The offset becomes milliseconds in a long, so large offsets do not overflow int.
		// Example: lastSecond = BASE_TIME_2012 + 86400 gives 86400000 ms.
		passedTimeFromLastEvent *= 1000;	// ミリ秒に変換

		// 時刻設定がされていない
		if (passedTimeFromLastEvent == 0) {
			return ERROR_NO_SETTING_TIME;
		}

		// 正常でない
		if (passedTimeFromLastEvent < 0) {
			return -1;
		}

		// Android時間を取得
		Calendar calendar = Calendar.getInstance();

		// 現在時間を2012年1月1日0時0分0秒に変更
		calendar.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
		// The base instant is midnight on 1 January 2012 in the device's default time zone,
		// because Calendar.getInstance uses that zone.
		calendar.set(Calendar.MILLISECOND, 0);

		// ミリ秒に変換
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS zz");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf.format(calendar.getTime());            
		// The result is now minus (base plus offset), in whole seconds. With the event one day
		// after the base and the clock one day and one hour after it, the result is 3600.
		long baseTimeFrom1970 = calendar.getTimeInMillis();

		// ミリ秒を合計
		baseTimeFrom1970 += passedTimeFromLastEvent;

		// この時間からの差が秒数
		return (int)((currentTime - baseTimeFrom1970) / 1000.0F);
	}	
	
	/**
	 * エラーを表示する(RES_FAILED、ERROR_TIME_OUTの時は表示しない)
	 * @param answer
	 * @return
	 */
	@Override
	public boolean showErrorMessage(String answer) {
		// RES_FAILED and ERROR_TIME_OUT return false without a message, so the caller goes on to
		// parse them, and an answer that is not a number ends in its NumberFormatException catch.
		// All other answers go to the base class.
		if (answer != null) {
			if (answer.equals(CocoroboCGIApi.RES_FAILED) || answer.equals(CocoroboCGIApi.ERROR_TIME_OUT)) return false;
		}

		return super.showErrorMessage(answer);
	}
	
	/**
	 * Packs the code into arg1 and the value into arg2 and posts the message to
	 * handleUpdateStatus, so polling code never writes views itself.
	 */
	private void updateUIValue(int info, int value) {
		Message msg = Message.obtain();
		msg.arg1 = info;
		msg.arg2 = value;
		handleUpdateStatus.sendMessage(msg);
	}

	private boolean isAnyViewNull() {
		// True until getLayoutContents has bound every view; humidityText is not listed because it
		// is the same view as smellText.
		return (imageCocorobo == null || 
				btnKansatu == null || 
				btnSampo == null || 
				btnDiary == null || 
				nameText == null || 
				temperatureText == null || 
				smellText == null || 
				afterMeetingText == null || 
				afterMovingText == null || 
				mileageText == null || 
				afterCommunicationText == null || 
				mTvAfterMeetingUnit == null || 
				mTvAfterMovingUnit == null || 
				mTvAfterCommunicationUnit == null);
	}
}
