/*
 * Shows the robot's settings menu, reads each current value from the robot through the CGI API,
 * and writes the user's choice back; walk control and movie options are kept on the phone instead.
 * onCreate builds the row titles and summaries for the model and the phone's sensors. onItemClick
 * maps the clicked row to a SETTING_* value and then opens the name editor, opens a list dialog
 * filled by a ListAdapter, or toggles an option. Every robot read and every doCommand write
 * follows the same pattern: retry once on a failed reply, log in again on a login error, then show
 * a toast or an error dialog. A background thread started in onResume polls the key-sound state
 * and enables the menu once a valid reply arrives, handing its results to the UI thread through
 * handleUpdateStatus.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.settings.SettingsRecordActivity;
import jp.co.welrirel.cocorobosquare.home.walk.DeviceChecker;

import org.json.JSONException;

/**
 * SettingMainActivity class.<br>
 * The class is setting an activity. <br>
 */
public class SettingMainActivity extends MenuActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = SettingMainActivity.class.getName();

	// Range check modes for values got from cocorobo.
	private static final int GET_LANGUAGE = 11;
	/**
	 * These are kept apart from the LIST_* values (1 to 4) because rangeCheck switches over both
	 * sets in one statement.
	 */
	private static final int GET_SPOTAREA = 10;

	private static final int GET_PERSONAL = 12;

	private static final int GET_KEYSOUND = 13;

	// Opened typed menu list flag. onItemClick
	private static final int LIST_SPOTAREA = 1;

	/**
	 * LIST_* values pick the adapter data, the dialog title and the click handling in
	 * createListDialog, all through currentMode.
	 */
	private static final int LIST_LANGUAGE = 2;

	private static final int LIST_PERSONAL = 3;

	private static final int LIST_WALKREMO = 4;

	// Selected item flag
	private static final int SET_SPOTAREA = 1;

	private static final int SET_LANGUAGE = 2;

	private static final int SET_PERSONAL = 3;

	private static final int SET_KEYSOUND = 4;

	// Setting menu positions
	private static final int SETTING_SET_NAME = 0;

	private static final int SETTING_REC_NAME = 1;

	private static final int SETTING_SPOT_AREA = 2;

	private static final int SETTING_LANGUAGE = 3;

	private static final int SETTING_CHARACTER = 4;

	private static final int SETTING_KEY_SOUND = 5;

	/**
	 * Row 6 opens the walk-control list only when sensors are usable; on the layouts without
	 * sensors the movie row sits at this position, so onItemClick and the adapter treat it as the
	 * movie toggle.
	 */
	private static final int SETTING_MANUAL_SENSOR = 6;

	private static final int SETTING_MOVIE = 7;

	private static final String INVALID_VALUE = "E-99"; // invalid value

	private static final String LOGIN_ERROR = "E-4"; // login error

	/**
	 * What codes for handleUpdateStatus: a key-sound poll result with the value in arg1, and a
	 * confirmed new name waiting to be sent.
	 */
	private static final int THREAD_CHECK_SND = 998;

	private static final int THREAD_ALERT_OK = 999;

	/**
	 * Milliseconds showErrMsg waits after its failure toast before it closes the activity.
	 */
	private static final int TOAST_DISPLAY_DELAY = 2500;

	public static final String SHARED_PREFFILE_NAME = "cocorobo";

	/** Config key name for Walk setting. */
	public static final String PREF_KEY_WALKCONTROL = "WALK_CONTROL_KEY";
	/** Type value. only keyboard of walk remocon operation */
	public static final int WALKCONTROL_TYPE_KEYONLY = 0;
	/** Type value. keyboard and sensor of walk remocon operation */
	public static final int WALKCONTROL_TYPE_KEY_AND_SENSOR = 1;
	/** Default value is keyboard and sensor */
	public static final int WALKCONTROL_TYPE_DEFAULT = WALKCONTROL_TYPE_KEY_AND_SENSOR;
	/** List index value. keyboard only */
	public static final int WALKCONTROL_LIST_INDEX_KEYONLY = 0;
	/** List index value. keyboard and sensor */
	public static final int WALKCONTROL_LIST_INDEX_KEY_AND_SENSOR = 1;

	/** 性格設定：やさしい */
	public static final int PERSONALITY_GENTLE = 0;
	/** 性格設定：陽気 */
	public static final int PERSONALITY_BOUNCY = 1;
	/** 性格設定：気まぐれ */
	public static final int PERSONALITY_MOODY = 2;

	/** 標準 */
	public static final int PERSONALITY_DEFAULT = 2;

	/** 性格設定のリスト番号：気まぐれ */
	public static final int PERSONALITY_LIST_INDEX_MOODY = 0;
	/** 性格設定のリスト番号：やさしい */
	public static final int PERSONALITY_LIST_INDEX_GENTLE = 1;
	/** 性格設定のリスト番号：陽気 */
	public static final int PERSONALITY_LIST_INDEX_BOUNCY = 2;

	/**
	 * Poll timing for onExecuteSoundCheck: 500 ms before each key-sound query and 5000 ms after
	 * it, so three attempts take at least 16.5 s.
	 */
	protected static final long SLEEP_CHECK_SOUND1 = 500;

	protected static final long SLEEP_CHECK_SOUND2 = 5000;

	private String[] titles = null;

	private String[] summerys = null;

	/**
	 * Re-entry guard set while a menu action or its dialog is in progress; dialog buttons, cancel
	 * listeners and showErrMsg clear it.
	 */
	private boolean eventFlag = false;

	private Handler handleUpdateStatus = null;

	private EditText nameEditText;

	private AlertDialog.Builder nameDialog;

	/**
	 * Checked name waiting to be sent by alertDialog_ok; it is also the value copied into the
	 * application's robot info after a successful write.
	 */
	private String newRobotName = "";

	/**
	 * Last name the user confirmed, used to refill the editor after the too-long warning.
	 */
	private String nowInputName = "";

	/**
	 * While true, the key-sound poll loop stops; only the error dialog's reaction clears it.
	 */
	private boolean isShowingErrDialog;

	/**
	 * Set in onStop and cleared in onResume; it ends the poll loop and keeps error dialogs from
	 * being shown.
	 */
	private boolean isStopActivity;

	/**
	 * Name read from the robot, already cleaned; the editor reopens with it when the user confirms
	 * an empty name.
	 */
	private String nowGetName = "";

	private int soundCheckRetryCount = 0;

	private ListView settingList = null;

	private AlertDialog listDialog;

	/**
	 * Which list dialog is open; the dialog's click listener reads it to decide how to apply the
	 * chosen row.
	 */
	private int currentMode = 0;

	/**
	 * Becomes true only when onExecuteGetKeySound gets a valid 0 or 1; the menu stays disabled
	 * until then.
	 */
	private boolean isCheckedSoundConf = false;

	/**
	 * Last confirmed key-sound state, used by the adapter to draw the checkbox.
	 */
	private boolean nowSoundConfState = false;

	/**
	 * True only when the phone has both an accelerometer and a magnetic field sensor; it decides
	 * whether the walk-control row exists.
	 */
	private boolean isUseableSensor;

	/** Current setting values. */
	private int nowSpotValue = -1;
	/**
	 * These hold list row indices, not raw robot values; -1 matches no row, so no radio button is
	 * marked until a read succeeds.
	 */
	private int nowLangValue = -1;
	private int nowCharValue = -1;
	private int nowWalkValue = -1;
	private COCOROBOInfo cocorobo;
	/**
	 * Row image views kept by SettingsListAdapter.getView so toggles can change a checkbox without
	 * rebuilding the list; they are null until those rows are drawn.
	 */
	private ImageView imgKeySound;
	private ImageView imgMovie;
	private String cgiUrl;
	private String mac;
	private String toastMsg = "";
	private CocoroboCGIApi cocoroboApi;
	private Toast toastInst;
	/**
	 * Result of the latest onExecuteGet* call; onItemClick reads it right after the call to decide
	 * whether to open the list dialog.
	 */
	private boolean isSuccess = false;

	/**
	 * With no robot info or API object, the activity only shows its layout; onResume checks the
	 * same pair and skips its work as well.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_main);

		cocorobo = this.getCocorobo();
		cocoroboApi = this.getCocoroboApi();

		if (cocorobo == null || cocoroboApi == null) {
			// 全ての処理を行わない
		} else {

			cgiUrl = cocorobo.getCgiUrl();
			mac = cocorobo.PhoneMACAddress;

			// Each accelerometer sets bit 0x01 and each magnetic field sensor sets bit 0x02, so
			// only a phone with both reaches 0x03 and offers walk control.
			SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);

			int sensorFlags = 0;
			for (Sensor s : sensors) {
				if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
					sensorFlags |= 0x01;
				} else if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					sensorFlags |= 0x02;
				}
			}
			if (sensorFlags == 0x03) {
				isUseableSensor = true;
			} else {
				isUseableSensor = false;
			}

			// titles and summerys must match in length and order, because the adapter indexes both
			// by row and onItemClick maps the same rows to SETTING_* values; the sizes are 5 for
			// V2 with sensors, 8 for other models with sensors, 4 for V2 without and 7 for others
			// without.
			if (isUseableSensor) {
				if (cocorobo.isV2Model()) {
					titles = new String[] {
							getString(R.string.home_setting_main_name),
							getString(R.string.home_setting_main_voice),
							getString(R.string.home_setting_main_language),
							getString(R.string.home_setting_main_walk),
							getString(R.string.home_setting_movie) };

					summerys = new String[] {
							getString(R.string.home_setting_main_name_info),
							getString(R.string.home_setting_main_voice_info),
							getString(R.string.home_setting_main_language_info),
							getString(R.string.home_setting_main_walk_info),
							getString(R.string.home_setting_movie_info) };

				} else {

					titles = new String[] {
							getString(R.string.home_setting_main_name),
							getString(R.string.home_setting_main_voice),
							getString(R.string.home_setting_main_area),
							getString(R.string.home_setting_main_language),
							getString(R.string.home_setting_main_prsonality),
							getString(R.string.home_setting_main_sound),
							getString(R.string.home_setting_main_walk),
							getString(R.string.home_setting_movie) };

					summerys = new String[] {
							getString(R.string.home_setting_main_name_info),
							getString(R.string.home_setting_main_voice_info),
							getString(R.string.home_setting_main_area_info),
							getString(R.string.home_setting_main_language_info),
							getString(R.string.home_setting_main_prsonality_info),
							getString(R.string.home_setting_main_sound_info),
							getString(R.string.home_setting_main_walk_info),
							getString(R.string.home_setting_movie_info) };

				}
			} else {
				if (cocorobo.isV2Model()) {
					titles = new String[] {
							getString(R.string.home_setting_main_name),
							getString(R.string.home_setting_main_voice),
							getString(R.string.home_setting_main_language),
							getString(R.string.home_setting_movie) };

					summerys = new String[] {
							getString(R.string.home_setting_main_name_info),
							getString(R.string.home_setting_main_voice_info),
							getString(R.string.home_setting_main_language_info),
							getString(R.string.home_setting_movie_info) };

				} else {

					titles = new String[] {
							getString(R.string.home_setting_main_name),
							getString(R.string.home_setting_main_voice),
							getString(R.string.home_setting_main_area),
							getString(R.string.home_setting_main_language),
							getString(R.string.home_setting_main_prsonality),
							getString(R.string.home_setting_main_sound),
							getString(R.string.home_setting_movie) };

					summerys = new String[] {
							getString(R.string.home_setting_main_name_info),
							getString(R.string.home_setting_main_voice_info),
							getString(R.string.home_setting_main_area_info),
							getString(R.string.home_setting_main_language_info),
							getString(R.string.home_setting_main_prsonality_info),
							getString(R.string.home_setting_main_sound_info),
							getString(R.string.home_setting_movie_info) };
				}
			}

			// The list is built after the arrays exist because the adapter reads them; it starts
			// disabled because isCheckedSoundConf is still false.
			createListView();

			nameDialog = new AlertDialog.Builder(this);

			// The handler is created on the UI thread, so messages from the poll thread and from
			// the name dialog are processed there.
			handleUpdateStatus = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case THREAD_CHECK_SND:
						checkSoundConfig(msg.arg1);
						break;
					case THREAD_ALERT_OK:
						alertDialog_ok();
						break;
					default:
						break;
					}
				}
			};

			super.setMenuBar((MenuBar) findViewById(R.id.mainmenuS));
			super.changeButtonFocus(MenuBar.BTN_SETTINGS);
			// The battery level passed in the intent is kept and handed on to every activity this
			// screen starts.
			batteryLevel = this.getIntent().getIntExtra("BATTERY", -1);
			updateBatteryImage(batteryLevel);
		}
	}

	/**
	 * Each resume restarts the key-sound check from zero retries with the menu disabled; nothing
	 * happens while the cocorobo fields are missing or the inherited isAnyoneLogin flag is set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (cocorobo == null || cocoroboApi == null || isAnyoneLogin) {
			// 全ての処理を行わない
		} else {
			isStopActivity = false;
			isCheckedSoundConf = false;
			settingList.setEnabled(false);
			soundCheckRetryCount = 0;
			onExecuteSoundCheck();
		}
	}

	@Override
	public void onPause() {
		// Polling is stopped before the superclass pause so no poll result arrives for a paused
		// screen.
		stopPollingThread();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Setting this ends the poll loop at its next check and stops showBackRecentActivityDialog
		// from showing anything.
		isStopActivity = true;
	}

	/**
	 * Saving parameter of walk control.<br>
	 * @param selectIndex selected index value in the list. Defined
	 *  {@link #WALKCONTROL_LIST_INDEX_KEYONLY} and {@link #WALKCONTROL_LIST_INDEX_KEY_AND_SENSOR}.
	 * @param selectName Description of selected index value. Nullable, but do not check.
	 */
	public void saveWalkRemoconSetting(int selectIndex, String selectName) {
		// Any row index other than 0 or 1 is stored as keyboard only; the value is written with a
		// blocking commit, then a toast made of the walk header, selectName and the common footer
		// is posted.
		int controlType = WALKCONTROL_TYPE_KEYONLY;
		switch (selectIndex) {
		case WALKCONTROL_LIST_INDEX_KEYONLY: // パッシブ
			controlType = WALKCONTROL_TYPE_KEYONLY;
			break;
		case WALKCONTROL_LIST_INDEX_KEY_AND_SENSOR: // アクティブ
			controlType = WALKCONTROL_TYPE_KEY_AND_SENSOR;
			break;
		default:
			// 値は0, 1で設定する前提のため、その他のインデックス値はパッシブ
			break;
		}
		SharedPreferences pref = getSharedPreferences(SHARED_PREFFILE_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(PREF_KEY_WALKCONTROL, controlType);
		editor.commit();

		try {
			StringBuffer bufMessage = new StringBuffer(
					getString(R.string.home_setting_walk_toast1));
			bufMessage.append(selectName);
			bufMessage.append(getString(R.string.home_setting_name_toast2));
			showToast(bufMessage.toString());
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Load parameter of walk control from local SharedPrefereces and initialize
	 * isntance value.<br>
	 */
	private void setWalkRemoconSettingIndex() {
		// When nothing is stored, the default KEY_AND_SENSOR selects row 1; an unknown stored
		// value selects row 0.
		int value = getWalkRemoconSetting();
		switch (value) {
		case WALKCONTROL_TYPE_KEYONLY:
			nowWalkValue = WALKCONTROL_LIST_INDEX_KEYONLY;
			break;
		case WALKCONTROL_TYPE_KEY_AND_SENSOR:
			nowWalkValue = WALKCONTROL_LIST_INDEX_KEY_AND_SENSOR;
			break;
		default:
			nowWalkValue = WALKCONTROL_LIST_INDEX_KEYONLY;
			break;
		}
	}

	/**
	 * Load parameter of walk control from local SharedPrefereces.<br>
	 * @return Walk setting value.
	 */
	private int getWalkRemoconSetting() {
		SharedPreferences pref = getSharedPreferences(SHARED_PREFFILE_NAME, MODE_PRIVATE);
		return pref.getInt(PREF_KEY_WALKCONTROL, WALKCONTROL_TYPE_DEFAULT);
	}

	/**
	 * When change robot name, name is not permitted, show alert dialog.<br>
	 */
	public void showFailedNameSettingDialog() {
		// 名前設定失敗のダイアログ表示。
		String message = getString(R.string.alert_setting_name);

		// OK and cancel both reopen the name editor with the text the user last entered, so it can
		// be shortened.
		CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);
		alertDialog.setAlertMessage(message);
		CustomDialogBuilder.OnReactionListener listener = new CustomDialogBuilder.OnReactionListener() {
			@Override
			public void reaction() {
				setupNameEditDialog(nowInputName);
			}
		};
		alertDialog.setPositiveButton(listener);
		alertDialog.setOnCancelListener(listener);
		alertDialog.create().show();
	}

	/**
	 * When Activity start. Start polling thread to get key sound setting.<br>
	 */
	private void onExecuteSoundCheck() {
		// The blocking CGI query runs on its own thread. The loop ends once a valid reply sets
		// isCheckedSoundConf, after three attempts (count 0, 1 and 2), when the activity stops,
		// while an error dialog is up, or on interrupt; each result is posted as THREAD_CHECK_SND,
		// with -1 on failure, which checkSoundConfig ignores.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isCheckedSoundConf
						&& soundCheckRetryCount <= 2
						&& !isStopActivity
						&& !isShowingErrDialog) {
					try {
						Thread.sleep(SLEEP_CHECK_SOUND1);
						 int keyCode = onExecuteGetKeySound();
						 Message msg = Message.obtain();
						 msg.what = THREAD_CHECK_SND;
						 msg.arg1 = keyCode;
						 handleUpdateStatus.sendMessage(msg);
						// The count goes up after each query whatever its result, so failed
						// replies also use up attempts.
						soundCheckRetryCount++;
						Thread.sleep(SLEEP_CHECK_SOUND2);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Alert dialog for robot names. Execute set name.<br>
	 */
	private void alertDialog_ok() {
		// Runs on the UI thread through THREAD_ALERT_OK; an empty name sends nothing.
		if (newRobotName != null && !newRobotName.equals("")) {
			onExecuteSetName(newRobotName);
		}
	}

	/**
	 * Control setting of playing key sound or not.<br>
	 */
	private void controlKeySound() {
		// Reads the current state first and writes the opposite: a reply of 1 sends 0 and shows
		// off, a reply of 0 sends 1 and shows on. The icon, state and toast change only after the
		// write succeeds. If the read fails (-1), nothing is sent and the flag is left for
		// showErrMsg and the caller to clear.
		if (eventFlag != true) {
			eventFlag = true;
			int keyCode = onExecuteGetKeySound();
			if (keyCode != -1) {
				String header = getString(
						R.string.home_setting_sound_toast1);
				String footer = getString(
						R.string.home_setting_name_toast2);
				if (keyCode == 1) {
					// onExecuteSetKeySound empties toastMsg, so doCommand shows nothing and the
					// toast below is the only one.
					int authStatus = onExecuteSetKeySound(0);
					if (isSuccessCode(authStatus)) {
						if (imgKeySound != null) {
							imgKeySound.setImageResource(android.R.drawable.checkbox_off_background);
						}
						nowSoundConfState = false;
						toastMsg = header + getString(R.string.home_setting_main_sound_off) + footer;
						showToast(toastMsg);
					}
				} else if (keyCode == 0) {
					int authStatus = onExecuteSetKeySound(1);
					if (isSuccessCode(authStatus)) {
						if (imgKeySound != null) {
							imgKeySound.setImageResource(android.R.drawable.checkbox_on_background);
						}
						nowSoundConfState = true;
						toastMsg = header + getString(R.string.home_setting_main_sound_on) + footer;
						showToast(toastMsg);
					}
				}
				eventFlag = false;
			}
		}
	}

	/**
	 * Check sound config in menu on the UI thread.<br>
	 *
	 * @param keyCode
	 */
	private void checkSoundConfig(int keyCode) {
		// The icon follows any valid value; the menu is enabled and the state stored only when
		// isCheckedSoundConf is set, which the same valid read does. A value of -1 changes
		// nothing.
		if (keyCode == 1) {
			if (imgKeySound != null) {
				imgKeySound.setImageResource(android.R.drawable.checkbox_on_background);
			}
			if (isCheckedSoundConf) {
				settingList.setEnabled(true);
				nowSoundConfState = true;
			}
		} else if (keyCode == 0) {
			if (imgKeySound != null) {
				imgKeySound.setImageResource(android.R.drawable.checkbox_off_background);
			}
			if (isCheckedSoundConf) {
				settingList.setEnabled(true);
				nowSoundConfState = false;
			}
		}
	}

	/**
	 * Select menu item.<br>
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// For V2 model.
		// -----------------------------------------------
		if (cocorobo.isV2Model()) {
			// V2 menus have no area, personality or key-sound rows, so positions are shifted onto
			// SETTING_* values: 2 to language (3), 3 to manual sensor (6), 4 to movie (7). On a V2
			// without sensors row 3 is the movie row, and the SETTING_MANUAL_SENSOR branch sends
			// it to selectMovieSetting.
			switch(position) {
			case 0:	// SETTING_SET_NAME
				break;
			case 1:	// SETTING_REC_NAME
				break;
			case 2:
				position = SETTING_LANGUAGE;
				break;
			case 3:
				position = SETTING_MANUAL_SENSOR;
				break;
			case 4:
				position = SETTING_MOVIE;
				break;
			default:
				position += 3;
				break;
			}
		}
		// -----------------------------------------------
		if (position == SETTING_SET_NAME) {
			if (eventFlag != true) {
				// The editor opens only for a non-empty name, and eventFlag is set only then, so a
				// failed read leaves the menu clickable; the name is cleaned first so the editor
				// never starts with characters the watcher would strip.
				String name = onExecuteGetName();
				if (name != null && !name.equals("")) {
					nowGetName = removePUAAndEscapeSequence(name);
					eventFlag = true;
					setupNameEditDialog(nowGetName);
				}
			}
		} else if (position == SETTING_REC_NAME) {
			if (eventFlag != true) {
				eventFlag = true;
				// The flag is cleared as soon as the record screen is requested, so the menu can
				// be used again on return.
				ActivityLoader.call(this,
						SettingsRecordActivity.class, batteryLevel);
				eventFlag = false;
			}
		} else if (position == SETTING_SPOT_AREA) {
			if (eventFlag != true) {
				eventFlag = true;
				// The getter fills nowSpotValue and isSuccess; the dialog opens only on a valid
				// reading, so its radio buttons show the robot's current value.
				onExecuteGetSpotArea();
				if (isSuccess) {
					showList(LIST_SPOTAREA); // show dialog
				}
				eventFlag = false;
			}
		} else if (position == SETTING_LANGUAGE) {
			if (eventFlag != true) {
				eventFlag = true;
				onExecuteGetLanguage();
				if (isSuccess) {
					showList(LIST_LANGUAGE);
				}
				eventFlag = false;
			}
		} else if (position == SETTING_CHARACTER) {
			if (eventFlag != true) {
				eventFlag = true;
				onExecuteGetPersonal();
				if (isSuccess) {
					showList(LIST_PERSONAL);
				}
				eventFlag = false;
			}
		} else if (position == SETTING_KEY_SOUND) {
			// The flag is cleared here whatever path controlKeySound took.
			controlKeySound();
			eventFlag = false;
		} else if (position == SETTING_MANUAL_SENSOR) {
			// Without sensors this row is the movie toggle, as in the sensor-less title arrays.
			if (isUseableSensor) {
				if (eventFlag != true) {
					eventFlag = true;
					setWalkRemoconSettingIndex();
					showList(LIST_WALKREMO);
					eventFlag = false;
				}
			} else {
				selectMovieSetting();
			}
		} else if (position == SETTING_MOVIE) {
			selectMovieSetting();
		}
	}

	/**
	 * Flips the stored movie setting through DeviceChecker, updates the row image kept by the
	 * adapter, and shows a toast using the same on and off words as key sound. imgMovie must
	 * already have been set by the adapter drawing the movie row.
	 */
	private void selectMovieSetting() {
		boolean isEnabled;
		if (!DeviceChecker.isEnabledMovie(this)) {
			isEnabled = true;
		} else {
			isEnabled = false;
		}
		DeviceChecker.setMovieSetting(this, isEnabled);

		if (isEnabled) {
			imgMovie.setImageResource(android.R.drawable.checkbox_on_background);
		} else {
			imgMovie.setImageResource(android.R.drawable.checkbox_off_background);
		}

		String header = getString(
				R.string.home_setting_movie_toast1);
		String footer = getString(
				R.string.home_setting_name_toast2);
		String setting;
		if (isEnabled) {
			setting = getString(R.string.home_setting_main_sound_on);
		} else {
			setting = getString(R.string.home_setting_main_sound_off);
		}
		showToast(header + setting + footer);
	}

	/**
	 * The enabled state follows isCheckedSoundConf so a rebuilt list never becomes clickable
	 * before the key-sound state is known.
	 */
	private void createListView() {
		if (settingList == null) {
			settingList = (ListView) findViewById(R.id.SetMainlistView);
		}
		SettingsListAdapter adapter = new SettingsListAdapter(this, 0, titles);
		settingList.setAdapter(adapter);
		if (isCheckedSoundConf) {
			settingList.setEnabled(true);
		} else {
			settingList.setEnabled(false);
		}
		settingList.setOnItemClickListener(this);

	}

	/**
	 * Rows keep their views in a Holder stored in the view tag; the V2 position switch must stay
	 * in step with the one in onItemClick.
	 */
	private class SettingsListAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater = (LayoutInflater) SettingMainActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Holder holder;

		public SettingsListAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.lvtextcolor, null);
				TextView title = (TextView) v.findViewById(android.R.id.text1);
				TextView summary = (TextView) v.findViewById(android.R.id.text2);
				ImageView image = (ImageView) v.findViewById(R.id.ItemImage);

				holder = new Holder();
				holder.title = title;
				holder.summary = summary;
				holder.image = image;
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			// Titles and summaries are read by the raw row position, before the V2 remap, because
			// the arrays are already in display order.
			holder.title.setText(titles[position]);
			holder.summary.setText(summerys[position]);
			// set visible imageview.
			holder.image.setVisibility(View.VISIBLE);

			// For V2 model.
			// -----------------------------------------------
			if (cocorobo.isV2Model()) {
				switch(position) {
				case 0:	// SETTING_SET_NAME
					break;
				case 1:	// SETTING_REC_NAME
					break;
				case 2:
					position = SETTING_LANGUAGE;
					break;
				case 3:
					position = SETTING_MANUAL_SENSOR;
					break;
				case 4:
					position = SETTING_MOVIE;
					break;
				default:
					position += 3;
					break;
				}
			}
			// -----------------------------------------------
			switch (position) {
			case SETTING_SPOT_AREA: // Show android default image.
			case SETTING_LANGUAGE:
			case SETTING_CHARACTER:

				holder.image.setImageResource(android.R.drawable.ic_menu_more);
				break;

			// The view is kept for controlKeySound and checkSoundConfig; the box is checked only
			// when the state is both confirmed and on.
			case SETTING_KEY_SOUND: // Show each image. Image can change by
									// status.
				if (isCheckedSoundConf
						&& nowSoundConfState) {
					holder.image.setImageResource(android.R.drawable.checkbox_on_background);
				} else {
					holder.image.setImageResource(android.R.drawable.checkbox_off_background);
				}
				imgKeySound = holder.image;
				break;

			// With usable sensors this row opens a list; without them it is the movie checkbox and
			// its view is kept in imgMovie.
			case SETTING_MANUAL_SENSOR:
				if (isUseableSensor) {
					holder.image.setImageResource(android.R.drawable.ic_menu_more);
				} else {
					if (DeviceChecker.isEnabledMovie(SettingMainActivity.this)) {
						holder.image.setImageResource(android.R.drawable.checkbox_on_background);
					} else {
						holder.image.setImageResource(android.R.drawable.checkbox_off_background);
					}
					imgMovie = holder.image;
				}
				break;
			case SETTING_MOVIE:
				if (DeviceChecker.isEnabledMovie(SettingMainActivity.this)) {
					holder.image.setImageResource(android.R.drawable.checkbox_on_background);
				} else {
					holder.image.setImageResource(android.R.drawable.checkbox_off_background);
				}
				imgMovie = holder.image;
				break;
			// The name and record rows open other screens and need no image.
			default: // Invisible the imageview. not need be select.
				holder.image.setVisibility(View.GONE);
				break;
			}
			return v;
		}
	}

	/**
	 * View references for one menu row, stored in the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class Holder {
		TextView title;
		TextView summary;
		ImageView image;
	}


	/**
	 * Shows the alert dialog to edit the robot name.<br>
	 */
	private void setupNameEditDialog(String nowName) {
		// ConfigurationをApplicationから得る
		CocoroboApplication ca = (CocoroboApplication) getApplication();
		// The robot info is fetched again from the application before the dialog is built.
		cocorobo = ca.getCocorobo();

		// A new EditText is made on each call because nameDialog is a reused builder; the parent
		// check detaches the view if it already has one.
		nameEditText = new EditText(this);
		nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		nameEditText.setText(nowName);
		nameEditText.setSelection(nameEditText.getText().length());
		// Strips disallowed characters while typing; setText calls onTextChanged again, but the
		// cleaned text is unchanged by a second pass, so it stops there.
		nameEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String text = removePUAAndEscapeSequence(s.toString());
				if (!text.equals(s.toString())) {
					nameEditText.setText(text);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			public void afterTextChanged(Editable s) {
				// do nothing
			}

		});
		ViewGroup parent = (ViewGroup) nameEditText.getParent();
		if (parent != null) {
			parent.removeView(nameEditText);
		}

		nameDialog.setTitle(R.string.home_setting_name)
				.setView(nameEditText)
				.setPositiveButton(R.string.alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								eventFlag = false;
								dialog.dismiss();
								String name = nameEditText.getText()
										.toString();
								Log.d(TAG, name);

								// The text is cleaned again before its length is measured.
								name = removePUAAndEscapeSequence(name);
								nowInputName = name;

								try {
									// The limit is counted in Shift_JIS bytes, where ASCII takes
									// one byte and full-width Japanese characters take two: 16
									// ASCII letters or 8 kana pass, and 17 letters are refused.
									// Empty input reopens the editor with the robot's name.
									int len = name.getBytes("Shift_JIS").length;
									if (len > 16) {
										showFailedNameSettingDialog();
										return;
									} else if (len <= 0) {
										// 戻る
										setupNameEditDialog(nowGetName);
										return;
									} else {
										// newRobotNameに値だけ入れる
										newRobotName = name;
									}
								} catch (UnsupportedEncodingException e) {
									Log.e(TAG, e.toString());
								}
								// The name is sent through the handler, after this dialog has been
								// dismissed.
								handleUpdateStatus.sendEmptyMessage(THREAD_ALERT_OK);
							}
						})
				.setNegativeButton(R.string.alert_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								eventFlag = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						eventFlag = false;
					}
				});
		nameDialog.create().show();
	}

	/**
	 * Walks the text by char index and tests the code point at each index. A PUA code point is
	 * dropped together with its trailing surrogate; C0 controls, DEL and double quotes are
	 * dropped; every other char is copied one at a time, so surrogate pairs outside the PUA keep
	 * both halves. For example, A, a tab, B, a double quote and C become ABC.
	 */
	private String removePUAAndEscapeSequence(String text) {

		StringBuilder buf = new StringBuilder();
		for (int i = 0, size = text.length(); i < size; i++) {
			if (isPUA(text.codePointAt(i))) {
				i += Character.charCount(text.codePointAt(i)) - 1; // disable surrogate pair
				continue;
			}
			if (isEscapeSequence(text.codePointAt(i))) {
				continue;
			}
			if (text.charAt(i) == '"') {
				continue;
			}
			// use only 1 characters (surrogate pair is uninclude).
			buf.append(text.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * For Private Use Area.<br>
	 */
	private boolean isPUA(int code) {
		// Covers the BMP Private Use Area U+E000 to U+F8FF and the private use planes 15 and 16,
		// except the last two code points of each plane, which are noncharacters.
		if ((0xE000 <= code && code <= 0xF8FF)
				|| (0xF0000 <= code && code <= 0xFFFFD)
				|| (0x100000 <= code && code <= 0x10FFFD)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A escape sequenceまたはDEL文字の場合にtrue<br>
	 */
	private boolean isEscapeSequence(int code) {
		// C0 control characters U+0000 to U+001F and DEL.
		if ((code >= 0x0000 && code <= 0x001F) || code == 0x007F) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows list dialog.<br>
	 * @param mode
	 */
	private void showList(int mode) {

		// currentMode must be set before the dialog is built, because createListDialog and its
		// click listener read it.
		currentMode = mode;
		listDialog = createListDialog(mode);

		listDialog.show();
	}

	/**
	 * The method create the list dialog from argument.<br>
	 * @param mode Dialog type
	 * @return AlertDialog Instance
	 */
	private AlertDialog createListDialog(int mode) {
		View layout = LayoutInflater.from(this).inflate(
				R.layout.setting_list_dialog, null);
		ListView list = (ListView) layout.findViewById(R.id.home_setting_main_list);
		TextView title = (TextView) layout.findViewById(R.id.home_setting_main_list_title);

		ListAdapter adapter = new ListAdapter(mode);
		list.setAdapter(adapter);

		// This switch reads currentMode, which showList set just before calling.
		switch (currentMode) {
		case LIST_SPOTAREA:
			title.setText(R.string.home_setting_main_area);
			break;
		case LIST_LANGUAGE:
			title.setText(R.string.home_setting_main_language);
			break;
		case LIST_PERSONAL:
			title.setText(R.string.home_setting_main_prsonality);
			break;
		case LIST_WALKREMO:
			title.setText(R.string.home_setting_main_walk);
			break;
		default:
			break;
		}

		// Walk rows skip the range check; other rows must pass the LIST_* bounds. The toast text
		// is built before the command so doCommand can show it on success, and the walk choice is
		// saved on the phone, not sent to the robot.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (currentMode == LIST_WALKREMO
						|| rangeCheck(currentMode, position)) {
					eventFlag = false;
					int resId = -1;
					String[] content = null;
					if (currentMode == LIST_SPOTAREA) {
						resId = R.string.home_setting_spot_toast1;
						content = getResources().getStringArray(
								R.array.home_setting_spot_list);
					} else if (currentMode == LIST_LANGUAGE) {
						resId = R.string.home_setting_language_toast1;
						// A Dvalue of 1 selects the Taiwan language list, whose order differs from
						// the robot's codes.
						if (cocorobo.Dvalue
								/* 1:台湾 */== 1) {
							content = getResources()
									.getStringArray(
											R.array.home_setting_language_toast_list_taiwan);
						} else {
							content = getResources().getStringArray(
									R.array.home_setting_language_toast_list);
						}
					} else if (currentMode == LIST_PERSONAL) {
						resId = R.string.home_setting_prsonality_toast1;
						content = getResources()
								.getStringArray(
										R.array.home_setting_prsonality_toast_list);
					} else if (currentMode == LIST_WALKREMO) {
						resId = R.string.home_setting_walk_toast1;
						content = getResources().getStringArray(
								R.array.home_setting_walk_list);

						// saving settings.
						saveWalkRemoconSetting(position, content[position]);
					}
					String header = getString(resId);
					String footer = getString(R.string.home_setting_name_toast2);
					// toastMsg is the shared field doCommand shows after a successful write.
					toastMsg = header + content[position] + footer;

					if (currentMode != LIST_WALKREMO) {
						Log.d(TAG, "CurrentMode:" + currentMode + " POS:"
								+ position);
						if (currentMode == LIST_SPOTAREA) {
							onExecuteSetSpotArea(position);
						} else if (currentMode == LIST_LANGUAGE) {
							int param = position;
							// Taiwan rows 0, 1, 2 and 3 send codes 4, 5, 0 and 2;
							// onExecuteGetLanguage applies the reverse mapping.
							if (cocorobo.Dvalue/* 1:台湾 */== 1) {
								// Map Taiwan list index to language code.
								if (position == 0) {
									param = 4;
								} else if (position == 1) {
									param = 5;
								} else if (position == 2) {
									param = 0;
								} else if (position == 3) {
									param = 2;
								}
							}
							onExecuteSetLanguage(param);
						} else if (currentMode == LIST_PERSONAL) {
							onExecuteSetPersonal(position);
						}
					}
					// The dialog closes only after a valid row; an out-of-range row leaves it open
					// and eventFlag set.
					listDialog.dismiss();
				}
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(layout);

		dialog.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closing the dialog without a choice must clear the guard, or the menu would stay
				// blocked.
				eventFlag = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				eventFlag = false;
			}
		});

		return dialog.create();
	}

	/**
	 * Sends the command to change the spot area.<br>
	 * @param param list index of the spot area
	 */
	private void onExecuteSetSpotArea(final int param) {
		command com = new command() {
			public int cgi() {
				// List rows 0 to 2 become robot area codes 2 to 4, so row 1 sends 3;
				// onExecuteGetSpotArea subtracts 2 again.
				return cocoroboApi.setSpotArea(cgiUrl, mac, (param + 2));
			}
		};
		doCommand(com);
	}

	/**
	 * Sends the command to change the language code.<br>
	 * @param param Parameter of change
	 *
	 */
	private void onExecuteSetLanguage(final int param) {
		command com = new command() {
			public int cgi() {
				return cocoroboApi.setLanguage(cgiUrl, mac, param);
			}
		};
		doCommand(com);
	}

	/**
	 * Sends the command to change the personality.<br>
	 * @param param Parameter of change
	 */
	private void onExecuteSetPersonal(final int param) {
		command com = new command() {
			public int cgi() {
				// setPersonalityIndex turns the row into the robot's value, so row 0 (moody) sends
				// 2.
				return cocoroboApi.setCharacter(cgiUrl, mac,
						setPersonalityIndex(param));
			}
		};
		doCommand(com);
	}

	/**
	 * Wraps a single CGI write so doCommand can repeat it.
	 */
	private interface command {
		int cgi();

	}

	/**
	 * Makes at most three calls: the first, one retry after a failed reply, and one more after a
	 * fresh login if the status is a login error. On success it shows toastMsg, which showToast
	 * skips when empty; otherwise it calls showErrorMessage. The final status is returned.
	 */
	private int doCommand(command com) {
		int authStatus = com.cgi();
		Log.d(TAG, "Spot:" + authStatus);
		if (isResFailedCode(authStatus)) {
			authStatus = com.cgi();
		}
		if (isLoginErrorCode(authStatus)) {
			authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				authStatus = com.cgi();
			}
		}
		if (isSuccessCode(authStatus)) {
			showToast(toastMsg);
		} else {
			showErrorMessage(authStatus);
		}
		return authStatus;
	}

	/**
	 * Sends the command to change the key sound state.<br>
	 * @param param Parameter of change
	 * @return Return code of sending command.
	 */
	private int onExecuteSetKeySound(final int param) {
		command com = new command() {
			public int cgi() {
				return cocoroboApi.setKeySound(cgiUrl, mac, param);
			}
		};
		// The caller shows its own message on success, so doCommand shows none.
		toastMsg = "";
		return doCommand(com);
	}

	/**
	 * Sends the command to change the robot name.<br>
	 * @param name New name of Cocorobo
	 */
	private void onExecuteSetName(final String name) {
		command com = new command() {

			public int cgi() {
				// 99 is returned when setName throws JSONException.
				int authStatus = 99;
				try {
					authStatus = cocoroboApi.setName(cgiUrl, mac, name);
				} catch (JSONException e) {
					// no operation.
				}
				return authStatus;
			}
		};
		// A success message is shown below, so doCommand shows none.
		toastMsg = "";
		int authStatus = doCommand(com);
		if (isSuccessCode(authStatus)) {
			String toastHeader = getString(R.string.home_setting_name_toast1);
			String toastFooter = getString(R.string.home_setting_name_toast2);
			toastMsg = toastHeader + newRobotName + toastFooter;
			showToast(toastMsg);

			// The application's robot info gets the new name so other screens read the same value.
			CocoroboApplication app = (CocoroboApplication) getApplication();
			cocorobo = app.getCocorobo();
			cocorobo.Name = newRobotName;
			app.setCocorobo(cocorobo);
		}
	}

	/**
	 * Gets the spot area setting from cocorobo.<br>
	 */
	private int onExecuteGetSpotArea() {
		// Retries once on E-99, and on E-4 logs in and retries. A reply containing OK has OK-
		// removed and is parsed; area codes 2 to 4 are stored as rows 0 to 2, so OK-4 gives 2.
		// Anything else reports an error and returns 99 with isSuccess false.
		String res = cocoroboApi.getSpotArea(cgiUrl, mac);
		isSuccess = false;
		if (res.equals(INVALID_VALUE)) {
			res = cocoroboApi.getSpotArea(cgiUrl, mac);
		}
		if (res.equals(LOGIN_ERROR)) {
			int authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				res = cocoroboApi.getSpotArea(cgiUrl, mac);
			}
		}
		if (res.contains("OK")) {
			int areaCode = Integer.parseInt(res.replace("OK-", ""));
			if (rangeCheck(GET_SPOTAREA, areaCode)) {
				isSuccess = true;
				nowSpotValue = (areaCode - 2);
				return nowSpotValue;
			} else {
				showErrMsg(INVALID_VALUE);
			}
		} else {
			showErrMsg(res);
		}
		return 99;
	}

	/**
	 * Gets the language setting from cocorobo.<br>
	 */
	private int onExecuteGetLanguage() {
		String res = cocoroboApi.getLanguage(cgiUrl, mac);
		isSuccess = false;
		if (res.equals(INVALID_VALUE)) {
			res = cocoroboApi.getLanguage(cgiUrl, mac);
		}
		if (res.equals(LOGIN_ERROR)) {
			int authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				res = cocoroboApi.getLanguage(cgiUrl, mac);
			}
		}
		if (res.contains("OK")) {
			// The code is stored as is, except on Taiwan devices, where it becomes a Taiwan row: 4
			// to 0, 5 to 1, 0 to 2, and any other valid code to 3.
			int languageCode = Integer.parseInt(res.replace("OK-", ""));
			if (rangeCheck(GET_LANGUAGE, languageCode)) {
				nowLangValue = languageCode;
				if (cocorobo.Dvalue/* 1:台湾 */== 1) {
					// Map language code to Taiwan list index.
					if (languageCode == 4) {
						nowLangValue= 0;
					} else if (languageCode == 5) {
						nowLangValue= 1;
					} else if (languageCode == 0) {
						nowLangValue= 2;
					} else {
						nowLangValue= 3;
					}
				}
				isSuccess = true;
				return nowLangValue;
			} else {
				showErrMsg(INVALID_VALUE);
			}
		} else {
			showErrMsg(res);
		}
		return 99;
	}

	/**
	 * Gets the character setting from cocorobo.<br>
	 * @return Character setting on cocorobo.
	 */
	private int onExecuteGetPersonal() {
		String res = cocoroboApi.getCharacter(cgiUrl, mac);
		isSuccess = false;
		if (res.equals(INVALID_VALUE)) {
			res = cocoroboApi.getCharacter(cgiUrl, mac);
		}
		if (res.equals(LOGIN_ERROR)) {
			int authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				res = cocoroboApi.getCharacter(cgiUrl, mac);
			}
		}
		if (res.contains("OK")) {
			int charValue = Integer.parseInt(res.replace("OK-", ""));

			// The robot's value is turned into a row before the range check, so OK-2 gives row 0;
			// values outside 0 to 2 become -1 and fail the check.
			charValue = getPersonalityIndex(charValue);

			if (rangeCheck(GET_PERSONAL, charValue)) {
				isSuccess = true;
				nowCharValue = charValue;
				return nowCharValue;
			} else {
				showErrMsg(INVALID_VALUE);
			}
		} else {
			showErrMsg(res);
		}
		return -1;
	}

	/**
	 * Gets the key sound setting from cocorobo.<br>
	 *
	 * @return Current sound and status's key code.
	 */
	private int onExecuteGetKeySound() {
		// A valid 0 or 1 also sets isCheckedSoundConf, which lets checkSoundConfig enable the menu
		// and ends the poll loop; both the poll thread and controlKeySound call this.
		String res = cocoroboApi.getKeySound(cgiUrl, mac);
		isSuccess = false;
		if (res.equals(INVALID_VALUE)) {
			res = cocoroboApi.getKeySound(cgiUrl, mac);
		}
		if (res.equals(LOGIN_ERROR)) {
			int authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				res = cocoroboApi.getKeySound(cgiUrl, mac);
			}
		}
		if (res.contains("OK")) {
			res = res.replace("OK-", "");
			int keySound = Integer.parseInt(res);
			if (rangeCheck(GET_KEYSOUND, keySound)) {
				isSuccess = true;
				isCheckedSoundConf = true;
				// The reply is returned as parsed, so 1 means on and 0 means off for the callers.
				return Integer.parseInt(res);
			} else {
				showErrMsg(INVALID_VALUE);
			}
		} else {
			showErrMsg(res);
		}
		Log.d(TAG, "KeySnd:" + res);
		return -1;
	}

	/**
	 * Gets the name from cocorobo.<br>
	 * @return Current name of cocorobo.
	 */
	private String onExecuteGetName() {
		String res;
		isSuccess = false;
		// Only an OK- prefix counts as success, and the rest is returned unchanged, so OK-Robo
		// gives Robo; a failure returns an empty string.
		res = cocoroboApi.GetName(cgiUrl, mac);
		if (res.equals(INVALID_VALUE)) {
			res = cocoroboApi.GetName(cgiUrl, mac);
		}
		if (res.equals(LOGIN_ERROR)) {
			int authStatus = onExecuteLogin();
			if (isSuccessCode(authStatus)) {
				res = cocoroboApi.GetName(cgiUrl, mac);
			}
		}
		if (res.startsWith("OK-")) {
			isSuccess = true;
			return res.substring(3);
		} else {
			showErrMsg(res);
			Log.d(TAG, "GetName:" + res);
			return "";
		}
	}

	/**
	 * Handles the CGI error code.<br>
	 * @param str Error code.
	 */
	private void showErrMsg(String str) {
		// Only replies starting with E- lead to an action, and a non-numeric code after the prefix
		// does nothing. Every call sets isShowingErrDialog, which stops the poll loop.
		eventFlag = false;
		isShowingErrDialog = true;
		if (str != null && str.startsWith("E-")) {
			str = str.replace("E-", "");
			try {
				int ecode = Integer.parseInt(str);
				switch (ecode) {
				case CocoroboCGIApi.CODE_TIME_OUT:
					showBackRecentActivityDialog(ecode);
					break;

				case CocoroboCGIApi.CODE_RES_FAILED:
					// Before key sound is confirmed the menu never became usable, so the screen
					// closes once the toast has shown for 2.5 s; after that only the toast
					// appears.
					if (!isCheckedSoundConf) {
						String failMsg = this.getString(R.string.toast_command_failed);
						showToast(failMsg);
						Timer timer = new Timer(false);
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								stopPollingThread();
								finish();
							}
						}, TOAST_DISPLAY_DELAY);
					} else {
						String failMsg = this.getString(R.string.toast_command_failed);
						showToast(failMsg);
					}
					break;
				default:
					// Other codes show the error dialog and stop polling at once.
					showBackRecentActivityDialog(ecode);
					stopPollingThread();
					break;
				}
			} catch (NumberFormatException e) {
				// no operation.
			}
		}
	}

	private void showToast(final String message) {
		// Posted through the UI handler so any thread can call it; one Toast is reused so a newer
		// message replaces the shown one, and null or empty messages are ignored.
		handleUpdateStatus.post(new Runnable() {
			public void run() {
				if (message != null && !message.equals("")) {
					if (toastInst == null) {
						toastInst = Toast.makeText(SettingMainActivity.this, message, Toast.LENGTH_SHORT);
						toastInst.setGravity(Gravity.CENTER, 0, 0);
					}
					toastInst.setText(message);
					toastInst.show();
				}
			}
		});
	}

	/**
	 * Any code gets a message, and unknown codes get the generic one. OK and cancel both clear the
	 * error flag, stop polling, open ModeSelectActivity with the battery level and finish this
	 * screen.
	 */
	public void showBackRecentActivityDialog(int errorCode) {
		// Dialog that show when error.
		int stringId;
		switch (errorCode) {
		case CocoroboCGIApi.CODE_PAIRING_FAILED: // custom
			stringId = R.string.alert_failed_pairing;
			break;
		case CocoroboCGIApi.CODE_RES_FAILED: // custom
			stringId = R.string.alert_res_failed;
			break;
		case CocoroboCGIApi.CODE_GET_NO_PHOTO_ERROR: // custom
			stringId = R.string.home_observe_alert_get_no_picture;
			break;
		case CocoroboCGIApi.CODE_GET_ANY_PHOTO_ERROR: // custom
			stringId = R.string.home_observe_alert_get_any_picture;
			break;

		case CocoroboCGIApi.CODE_UID_ERROR:
			stringId = R.string.alert_other_error;
			break;
		case CocoroboCGIApi.CODE_PASSWORD_ERROR:
			stringId = R.string.alert_illegal_password;
			break;
		case CocoroboCGIApi.CODE_ALREADY_LOGIN:
			stringId = R.string.alert_someone_already_loggedin;
			break;
		case CocoroboCGIApi.CODE_NOT_LOGIN:
			stringId = R.string.alert_other_error;
			break;
		case CocoroboCGIApi.CODE_CGI_RESERVED:
			stringId = R.string.alert_cgi_block_mode;
			break;
		case CocoroboCGIApi.CODE_OTHER_ERROR:
			stringId = R.string.alert_other_error;
			break;
		case CocoroboCGIApi.CODE_TIME_OUT:
			stringId = R.string.alert_not_response;
			break;
		default:
			stringId = R.string.alert_other_error;
			break;
		}
		final CustomDialogBuilder dialog = new CustomDialogBuilder(this);
		dialog.setAlertMessage(getString(stringId));
		CustomDialogBuilder.OnReactionListener listener = new CustomDialogBuilder.OnReactionListener() {
			@Override
			public void reaction() {
				isShowingErrDialog = false;
				stopPollingThread();
				ActivityLoader.call(SettingMainActivity.this, ModeSelectActivity.class,
						batteryLevel);
				finish();
			}
		};
		dialog.setPositiveButton(listener);
		dialog.setOnCancelListener(listener);
		// Activity停止中はダイアログを表示しない
		if (!isStopActivity) {
			// Showing is posted to the UI handler because callers may run on other threads.
			handleUpdateStatus.post(new Runnable() {
				@Override
				public void run() {
					dialog.create().show();
				}
			});
		}
	}

	/**
	 * Correspond personal value. return implementation value, no correspond →
	 * return -1.<br>
	 * @param param Value of Personality
	 * @return Translated value of Charactor setting.
	 */
	private int setPersonalityIndex(int param) {
		// List rows in the order moody, gentle, bouncy map to robot values 2, 0 and 1; anything
		// outside 0 to 2 gives -1.
		int res = -1;
		if (param >= 0 && param <= 2) {
			switch (param) {
			case PERSONALITY_LIST_INDEX_MOODY:
				res = PERSONALITY_MOODY;
				break;
			case PERSONALITY_LIST_INDEX_GENTLE:
				res = PERSONALITY_GENTLE;
				break;
			case PERSONALITY_LIST_INDEX_BOUNCY:
				res = PERSONALITY_BOUNCY;
				break;
			default:
				break;
			}
		} else {
			res = -1;
		}
		return res;
	}

	/**
	 * Correspond personal value. correspond real → return list index, no
	 * correspond → return -1.<br>
	 * @param param Value of Personality
	 * @return Translated value of Charactor setting.
	 */
	private int getPersonalityIndex(int param) {
		// Reverse of setPersonalityIndex: robot values 0, 1 and 2 give rows 1, 2 and 0, and
		// anything else gives -1.
		int res = -1;
		if (param >= 0 && param <= 2) {
			switch (param) {
			case PERSONALITY_GENTLE:
				res = PERSONALITY_LIST_INDEX_GENTLE;
				break;
			case PERSONALITY_BOUNCY:
				res = PERSONALITY_LIST_INDEX_BOUNCY;
				break;
			case PERSONALITY_MOODY:
				res = PERSONALITY_LIST_INDEX_MOODY;
				break;
			default:
				break;
			}
		} else {
			res = -1;
		}
		return res;
	}

	/**
	 * Rows come from the string array for listType, and the row whose index equals the matching
	 * now*Value gets the filled radio button; a new adapter is built for each dialog, so it shows
	 * the values read just before.
	 */
	private class ListAdapter extends BaseAdapter {
		private List<String> dataList = new ArrayList<String>();
		private int listType;

		public ListAdapter(int listType) {
			String[] data = null;
			this.listType = listType;

			switch (listType) {
			case LIST_SPOTAREA:
				data = getResources().getStringArray(R.array.home_setting_spot_list);
				break;
			case LIST_LANGUAGE:
				if (cocorobo.Dvalue
						/* 1:台湾 */== 1) {
					data = getResources()
							.getStringArray(
									R.array.home_setting_language_list_taiwan);
				} else {
					data = getResources().getStringArray(
							R.array.home_setting_language_list);
				}
				break;
			case LIST_PERSONAL:
				data = getResources().getStringArray(
						R.array.home_setting_prsonality_list);
				break;
			case LIST_WALKREMO:
				data = getResources()
						.getStringArray(R.array.home_setting_walk_list);
				break;
			}
			for (String mode : data) {
				dataList.add(mode);
			}
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.setting_list, null);
			}

			TextView text = (TextView) v
					.findViewById(R.id.home_setting_list_text);
			ImageView image = (ImageView) v
					.findViewById(R.id.home_setting_list_image);

			// A stored -1 matches no position, so every radio button is shown empty.
			int value = 0;
			if (listType == LIST_SPOTAREA) {
				value = nowSpotValue;
			} else if (listType == LIST_LANGUAGE) {
				value = nowLangValue;
			} else if (listType == LIST_PERSONAL) {
				value = nowCharValue;
			} else if (listType == LIST_WALKREMO) {
				value = nowWalkValue;
			}
			if (position == value) {
				image.setImageResource(android.R.drawable.radiobutton_on_background);
			} else {
				image.setImageResource(android.R.drawable.radiobutton_off_background);
			}

			text.setText(getItem(position).toString());

			return v;
		}

	}

	/**
	 * For Spot Area, Languege, Personal, it has upper and lowrer limit,
	 * therefore check the return value. checking switch, judge the list-index
	 * value repeady or change.<br>
	 * @param mode actual list number of Status.(spot area, language, personal)
	 * @param value judge value.
	 * @return return boolean. if get actual value, return true, otherwise false.
	 */
	private boolean rangeCheck(int mode, int value) {
		// Bounds: area code 2 to 4 and area row 0 to 2; language 0 to 5 in both modes; personality
		// 0 to 2; key sound 0 to 1; walk row 0 to 1.
		boolean result = true;
		switch (mode) {
		// The GET_* checks apply to raw device values, and the LIST_* checks to list indices. Any
		// other mode fails.
		case GET_SPOTAREA:
			// SPOT_AREA
			if (value >= 2 && value <= 4) {
				result = true;
			} else {
				result = false;
			}
			break;
		case GET_LANGUAGE:
			// LANGUAGE
			if (value >= 0 && value <= 5) {
				result = true;
			} else {
				result = false;
			}
			break;
		case GET_PERSONAL:
			// PERSONAL
			if (value >= 0 && value <= 2) {
				result = true;
			} else {
				result = false;
			}
			break;
		case GET_KEYSOUND:
			// KEY SOUND
			if (value >= 0 && value <= 1) {
				result = true;
			} else {
				result = false;
			}
			break;
		case LIST_SPOTAREA:
			// SPOT_AREA
			if (value >= 0 && value <= 2) {
				result = true;
			} else {
				result = false;
			}
			break;
		case LIST_LANGUAGE:
			// LANGUAGE
			if (value >= 0 && value <= 5) {
				result = true;
			} else {
				result = false;
			}
			break;
		case LIST_PERSONAL:
			// PERSONAL
			if (value >= 0 && value <= 2) {
				result = true;
			} else {
				result = false;
			}
			break;

		case LIST_WALKREMO:
			// WALK REMOCON
			if (value >= 0 && value <= 1) {
				result = true;
			} else {
				result = false;
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
}
