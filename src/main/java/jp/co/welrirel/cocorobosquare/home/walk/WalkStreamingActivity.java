/*
 * Shows a live video stream from the robot and lets the user drive it from the phone: starting or
 * pausing walk modes, sending it home to dock, driving by touching arrow buttons or by tilting the
 * phone, recording voice, choosing phrases to read aloud, taking a still picture and sharing a
 * text. Robot requests run on short-lived worker threads, which hand every view change to the main
 * thread through four Handlers. Flags such as isClickable, isTouching, isMoving, isManualMode and
 * currentMode are written from both the UI and worker threads, and they decide which input is
 * accepted. Manual driving keeps one repeating command thread (threadManualControl) and one
 * delayed retry thread (thLastCommand); starting, stopping and retrying each cancel the threads
 * already running. onCreate wires views and state, onResume registers sensors and starts the
 * stream, and onStop or actionScreenOff release the stream, stop driving and may log out.
 */
package jp.co.welrirel.cocorobosquare.home.walk;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.cgiapi.PictureGetter;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.DateTime;
import jp.co.welrirel.cocorobosquare.common.ImageManager;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.common.ProgressAsyncTask;
import jp.co.welrirel.cocorobosquare.common.Ticker;
import jp.co.welrirel.cocorobosquare.database.DiaryQuery;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;

public class WalkStreamingActivity extends MenuActivity implements
		View.OnClickListener, View.OnTouchListener, SensorEventListener {

	// Debug
	private static final String TAG = WalkStreamingActivity.class.getName();

	// MenuBar
	private MenuBar menuBar;

	/**
	 * The dialog currently built by createListDialog(); its item, cancel-button and cancel
	 * listeners dismiss it through this field and re-enable clicks.
	 */
	private AlertDialog listDialog;

	/**
	 * Only the first diary entry, whether from recordDiary() or from a saved picture, carries the
	 * recent temperature and humidity or smell readings; every later entry passes null for both.
	 */
	private boolean isFirstDiary = true;

	/**
	 * Read from the "WALK_CONTROL_KEY" preference in onResume(), defaulting to 1. With 0 the tilt
	 * sensors are not registered, the rotate button is hidden and the streaming handler lets the
	 * screen follow the full sensor; any other value enables tilt driving and the rotate button.
	 */
	private int controlType;

	// Streaming
	public static final int CHANGE_SCREEN_STREAMING = 0;

	/**
	 * Streaming message codes handled by handleStreaming. They are public and StreamingSurfaceView
	 * receives handleStreaming in its constructor, so both sides share the codes.
	 * CREATE_MEDIAPLAYER builds a fresh surface view for the stream URL.
	 */
	public static final int CREATE_MEDIAPLAYER = 6;

	public static final int DISPLAY_STREAMING_VIDEO = 7;

	public static final int TOAST_STREAMING_PREPARE = 2;

	public static final int TOAST_STREAMING_START = 3;
	
	public static final int TOAST_STREAMING_FAILED = 4;
	
	public static final int TOAST_STREAMING_BUFFEREING = 5;

	// Result of getting picture
	private final int ERROR_FAILED_GET_PICTURE = 0;

	private final int ERROR_FAILED_SAVE_PICTURE = 1;

	// Handler Type
	private static final int CHANGE_SCREEN_BUTTON = 1;

	private static final int CHANGE_SCREEN_TOAST = 2;

	private static final int CHANGE_SCREEN_NOTIFICATION = 3;

	// Mode
	private static final int MODE_AUTO = 0;

	private static final int MODE_SHOWER = 1;

	private static final int MODE_WALL = 2;

	private static final int MODE_SPOT1 = 3;

	private static final int MODE_SPOT2 = 4;

	private static final int MODE_MANUAL = 5;

	private static final int MODE_NONE = 6;

	private static final int SENSOR_NONE = 0;

	private static final int SENSOR_AHEAD = 1;

	private static final int SENSOR_LEFT = 2;

	private static final int SENSOR_BACK = 4;

	private static final int SENSOR_RIGHT = 3;

	// Change Button
	private static final int BUTTON_SANPO = 1;

	private static final int BUTTON_REST = 2;

	private static final int BUTTON_MANUAL_NORMAL = 3;

	private static final int BUTTON_MANUAL_VISIBLE = 4;

	private static final int BUTTON_MANUAL_INVISIBLE = 5;

	private static final int BUTTON_GOAHEAD = 6;

	private static final int BUTTON_LEFT_ROTATION = 7;

	private static final int BUTTON_RIGHT_ROTATION = 8;

	private static final int BUTTON_MIC_NORMAL = 9;

	private static final int BUTTON_MIC_REACTION = 10;

	private static final int BUTTON_LAND_SANPO = 11;

	private static final int BUTTON_LAND_REST = 12;

	private static final int BUTTON_MIC_STOP = 13;

	// Toast
	private static final int TOAST_MODE_SETTING = 0;

	private static final int TOAST_GO_HOME = 1;

	private static final int TOAST_NOT_USEABLE = 2;

	/**
	 * Used only as a handleStreaming code, where 1 is taken by no public streaming constant, so it
	 * cannot be confused with them.
	 */
	private static final int TOAST_STREAMING_AVAILABLE = 1;

	// Notification
	private static final int NOTIFICATION_BREAK = 0;

	private static final int NOTIFICATION_WALK = 1;

	private static final int NOTIFICATION_READ = 2;

	private static final int NOTIFICATION_SAVE = 3;

	// Read
	private static final int READ_LOVE = 1;

	private static final int READ_SORRY = 2;

	private static final int READ_LUNCH = 3;

	private static final int READ_SLEEP = 4;

	// List
	private static final int LIST_MODE = 0;

	private static final int LIST_READ = 1;

	// Cache filename
	private static final String CACHE_FILE_NAME = "0";

	/**
	 * onSensorChanged() skips this many readings before computing an attitude; with 1, once both
	 * sensors have data, every second reading is used and the skipped one resets nothing.
	 */
	static final int MAX_DISCARD_COUNT = 1;

	/**
	 * touchMultiTouchLayout() ignores events with more than two pointers down.
	 */
	private static final int MAX_POINT_NUM = 2;

	/**
	 * Number of consecutive same-direction readings that must follow the first before a tilt
	 * command is sent or a level phone stops driving. The first reading in a new direction resets
	 * the count to 0, so the fourth consecutive reading reaches 3 and acts.
	 */
	private static final int CONTINUOUS_COMMAND = 3;

	// Threshold of slope
	private static final float THRESHOLD_FR_SLOPE = 15.0f;

	/**
	 * Tilt thresholds in degrees, measured against the attitude taken at the first reading after
	 * sensorInit(): pitch must change by more than 15 and roll by more than 20 to count as a tilt.
	 */
	private static final float THRESHOLD_LR_SLOPE = 20.0f;

	// Minimum recording time before a recording is sent
	private static final long SLEEP_SHORT_TAP_TIME = 1000;

	// Minimum time a manual move command runs when a button is tapped
	private static final long SLEEP_DURATION_TOUCH = 500;

	// Time to repost manual move command each thread
	private static final long SLEEP_MANUAL_REPEAT_TIME = 3000;

	/**
	 * Delay before a failed manual command is resent, both in the repeat thread and in
	 * onExecuteLastCommand().
	 */
	private static final long SLEEP_REPOST_COMMAND = 500;

	/**
	 * Extra wait after a still picture has been fetched before the stream is prepared again.
	 */
	private static final long SLEEP_START_STREAMING = 2000;

	/**
	 * Upper bound on how long the release task polls for the player to go away before navigating
	 * anyway.
	 */
	protected static final long SLEEP_MAX_RELEASE_TIME = 10000;

	// Flag
	private boolean isActivityStop;

	/**
	 * True while the robot is taken to be walking, docking or driven manually; it picks the rest
	 * or walk image for the walk buttons and makes clickWalk() pause instead of start.
	 */
	private boolean isMoving;

	/**
	 * Gate for onClick() and onTouch(): cleared while a command thread, dialog or manual stop is
	 * in progress and set again when it finishes or fails.
	 */
	private boolean isClickable;

	/**
	 * Fixed in init() from DeviceChecker; decides whether the surface view gets the stream URL and
	 * whether leaving the screen goes through a stream release.
	 */
	private boolean isEnabledMovie;

	/**
	 * While true, tilt readings are ignored so the phone can be held to take the picture.
	 */
	private boolean isGettingPicture;

	/**
	 * Loop condition of the repeat thread; every place that interrupts threadManualControl sets it
	 * first so the loop also ends when it is between sleeps.
	 */
	private boolean isInterruptThread;

	private boolean isManualMode;

	/**
	 * Keeps stopManualControlThread() from starting a second stop thread while one is still
	 * sending its stop command.
	 */
	private boolean isManualThreadStopping;

	/**
	 * Shooting and sharing are refused while this is false on a device that can play video; it is
	 * also set true on streaming failure so those actions remain usable.
	 */
	private boolean isPreparedStreaming;

	private boolean isRegisterSensorReceiver;

	/**
	 * Cleared when streaming fails; afterwards onResume() and endProcess() no longer try to build
	 * a new stream.
	 */
	private boolean isStreamableCocorobo;

	/**
	 * True while a finger holds a manual arrow; clicks are ignored and tilt readings send no
	 * commands until it is cleared.
	 */
	private boolean isTouching;

	// Mode
	private String modeString;

	/**
	 * One of the MODE_* values; MODE_NONE means the state is unknown, which makes onResume() ask
	 * the robot whether it is moving.
	 */
	private int currentMode;

	// Last move command
	private int sensorMode;

	/**
	 * Direction the repeat thread is currently sending, set on each loop pass and reset to
	 * SENSOR_NONE after a failed command or a stop; the tilt handler compares it with sensorMode
	 * to avoid restarting a direction that is already running.
	 */
	private int manualMovingMode;

	/**
	 * Counts consecutive readings in the same tilt state; see CONTINUOUS_COMMAND.
	 */
	private int continuousCommandCount;

	// Embedded View
	private StreamingSurfaceView streamingSurface;

	private ImageView imageBack;

	private LinearLayout layoutBackVideo;

	private LinearLayout layoutOsanpo;

	private FrameLayout layoutMultiTouch;

	// Button
	private Button btnGoHome;

	private Button btnWalk;

	private Button btnMode;

	private Button btnRead;

	private Button btnShooting;

	private ImageView btnMic;

	private Button btnShare;

	private ImageView btnGoAhead;

	private ImageView btnLeftRotation;

	private ImageView btnRightRotation;

	private Button btnRotate;

	private Button btnLandMenu;

	private Button btnLandWalk;

	private Button btnLandGoHome;

	private Button btnLandHome;

	// Manual move command
	private long commandPostTime;

	/**
	 * The single thread that resends the current manual command every SLEEP_MANUAL_REPEAT_TIME;
	 * null when no manual move is running.
	 */
	private Thread threadManualControl;

	/**
	 * Delayed retry thread started by onExecuteLastCommand(); any new command, stop or retry
	 * interrupts it first.
	 */
	private Thread thLastCommand;

	/**
	 * Set on each new manual command so the first pass of a forward ("1") command sends "2" and
	 * later passes send "1".
	 */
	private boolean isFirstMove;

	/**
	 * Command string to resend after a failure, or null after a success; "0" marks a failed stop,
	 * which is resent without restarting the repeat thread.
	 */
	private String lastFailedCommand;

	// Whether another activity is being started
	private boolean isActivityChanging;

	// Task of getting picture
	private ProgressAsyncTask getPictureTask;

	private ProgressAsyncTask releaseTask;

	// Storage for picture
	private ImageManager imageManager;

	private String cgiUrl;

	private String phoneMacAddress;

	private COCOROBOInfo cocorobo;

	private CocoroboCGIApi cocoroboApi;

	// Ticker notifications
	private Ticker ticker;

	private Toast toastInformation;

	// Voice record
	private VoiceRecord voiceRecord;

	// Phone sensor and orientation
	private SensorManager sensorManager;

	/**
	 * When true, the next computed attitude becomes the reference that later tilts are measured
	 * against.
	 */
	private boolean mIsFirst;

	/**
	 * Set when the reference roll is 90 degrees or more in magnitude; every later reading is then
	 * ignored until sensorInit() clears it.
	 */
	private boolean mIsInvalidTilt;

	private OrientationEventListener orientationListener;

	/**
	 * One of PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT or REVERSE_LANDSCAPE; picks which command each
	 * tilt direction sends and is flipped between the two landscapes by isChangedLandscapeState().
	 */
	private int nowOrientation;

	protected static final double RAD2DEG = (180 / Math.PI);

	/**
	 * Reference attitude in whole degrees, captured at the first reading after sensorInit(); only
	 * pitch and roll are compared later.
	 */
	int mFirstAzimuth;

	int mFirstPitch;

	int mFirstRoll;

	private static final int PORTRAIT = 0;

	private static final int LANDSCAPE = 1;

	private static final int REVERSE_PORTRAIT = 2;

	private static final int REVERSE_LANDSCAPE = 3;

	/**
	 * Consecutive orientation readings seen inside the opposite landscape's range; see
	 * isChangedLandscapeState().
	 */
	private int rotate_check_count;

	private static final int ROTATE_CHECK_COUNT = 4;

	private static final int ROTATE_CHECK_RANGE = 10;

	// Information
	private PictureGetter pictureGetter;

	/**
	 * Timestamp text taken when a picture is started, used as the name input of saveSanpoImage().
	 */
	private String dateString;

	/**
	 * Compared with the phone MAC address reported for the robot; on API levels above 22 a match
	 * keeps streaming from starting and, with a Japanese default locale, shows an explanatory
	 * text.
	 */
	private final String DUMMY_PHONE_MAC_ADDRESS = "020000000000";

	/**
	 * The Handler binds to the thread that creates the activity, so VoiceRecord's messages are
	 * handled on the main thread. Any code other than the four named ones only resets the mic
	 * button image.
	 */
	private Handler handleRecord = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == VoiceRecord.TOAST_START_RECORD) {
				// Recording started
				toastInformation.setText(R.string.home_walk_rec_start);
				toastInformation.show();
			} else if (msg.what == VoiceRecord.TOAST_FAILED_RECORD) {
				// Recording failed
				toastInformation.setText(R.string.home_walk_rec_failed);
				toastInformation.show();
			} else if (msg.what == VoiceRecord.TOAST_INTERRUPT_SPEAK) {
				// Recording interrupted
				toastInformation.setText(R.string.home_walk_interrupt_speak);
				toastInformation.show();
			} else if (msg.what == VoiceRecord.MESSAGE_DID_SPEAK) {
				// Recording spoken by the robot
				String message = getString(R.string.home_walk_did_speak);
				ticker.showNotification(message, true);
			} else {
				btnMic.setImageResource(R.drawable.main_mic_btn);
			}
		}
	};

	/**
	 * Receives streaming state from StreamingSurfaceView and from streamingCommand(), and runs on
	 * the main thread so it can add views and show toasts.
	 */
	private Handler handleStreaming = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The stream is ready: the view is resized for the current orientation before playback
			// starts, and isPreparedStreaming lets shooting and sharing proceed.
			if (msg.what == CHANGE_SCREEN_STREAMING) {
				isPreparedStreaming = true;
				nowOrientation = getOrientation();
				resizeStreamingView(nowOrientation);
				streamingSurface.start();
			} else if (msg.what == TOAST_STREAMING_AVAILABLE) {
				toastInformation.setText(R.string.home_walk_streaming_available);
				toastInformation.show();
				// Wi-Fi and wake locks are held while streaming is available; onStop() releases
				// both.
				onWifiLock(true);
				onWakeLock(true);
				if(controlType == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}				
			} else if (msg.what == TOAST_STREAMING_PREPARE) {
				toastInformation.setText(R.string.home_walk_prepare_streaming);
				toastInformation.show();				
			} else if (msg.what == TOAST_STREAMING_START) {
				toastInformation.setText(R.string.home_walk_start_streaming);
				toastInformation.show();
			} else if (msg.what == TOAST_STREAMING_FAILED) {
				toastInformation.setText(R.string.home_walk_failed_streaming);
				toastInformation.show();
				// Failure still marks streaming as prepared so shooting and sharing are not
				// refused, and clears isStreamableCocorobo so later resumes do not retry.
				isPreparedStreaming = true;
				isStreamableCocorobo = false;
				if(controlType == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}			
			} else if (msg.what == TOAST_STREAMING_BUFFEREING) {
				// Buffering needs no action
			} else if (msg.what == CREATE_MEDIAPLAYER) {
				String url = cocorobo.getStreamingUrl();
				// The old surface view is detached from its parent before a new one is built, so
				// layoutBackVideo holds a single surface.
				if(streamingSurface != null) {
					ViewGroup parent = (ViewGroup) streamingSurface.getParent();
					if(parent != null) {
						parent.removeView(streamingSurface);
					}
					streamingSurface = null;
				}
				streamingSurface = new StreamingSurfaceView(
						getApplicationContext(), url, handleStreaming);
				layoutBackVideo.addView(streamingSurface);
			} else if (msg.what == DISPLAY_STREAMING_VIDEO) {
				isPreparedStreaming = true;
			}
		}
	};

	/**
	 * Error handler given to VoiceRecord; msg.what is passed as the error code.
	 */
	private Handler handleError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showErrorMessage(msg.what);
		}
	};

	/**
	 * Applies every view change requested by worker threads: what picks the group (button, toast
	 * or notification) and arg1 the item, as built by changeButtonUI(), showToast() and
	 * showNotification().
	 */
	private Handler handleChangeScreen = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after onStop() are dropped, so a worker thread that finishes late
			// does not touch views.
			if (isActivityStop) {
				return;
			}

			if (msg.what == CHANGE_SCREEN_BUTTON) {
				if (msg.arg1 == BUTTON_REST) {
					showRestButton();
				} else if (msg.arg1 == BUTTON_SANPO) {
					showWalkButton();
				} else if (msg.arg1 == BUTTON_GOAHEAD) {
					btnGoAhead
							.setImageResource(R.drawable.control_arrow_forward_on);
				} else if (msg.arg1 == BUTTON_LEFT_ROTATION) {
					if (isLandscape()) {
						btnLeftRotation.setImageResource(R.drawable.control_arrow_left_on_land);
					} else {						
						btnLeftRotation.setImageResource(R.drawable.control_arrow_left_on);
					}
				} else if (msg.arg1 == BUTTON_RIGHT_ROTATION) {
					if (isLandscape()) {						
						btnRightRotation.setImageResource(R.drawable.control_arrow_right_on_land);
					} else {
						btnRightRotation
								.setImageResource(R.drawable.control_arrow_right_on);
					}
				} else if (msg.arg1 == BUTTON_MANUAL_NORMAL) {
					btnGoAhead.setImageResource(R.drawable.control_arrow_forward);
					if (isLandscape()) {
						btnLeftRotation
								.setImageResource(R.drawable.control_arrow_left_land);
						btnRightRotation
								.setImageResource(R.drawable.control_arrow_right_land);
					} else {
						btnLeftRotation
								.setImageResource(R.drawable.control_arrow_left);
						btnRightRotation
								.setImageResource(R.drawable.control_arrow_right);
					}
				} else if (msg.arg1 == BUTTON_MANUAL_VISIBLE) {
					btnGoAhead.setVisibility(ImageView.VISIBLE);
					if (isLandscape()) {
						btnLeftRotation
								.setImageResource(R.drawable.control_arrow_left_land);
						btnRightRotation
								.setImageResource(R.drawable.control_arrow_right_land);
					} else {
						btnLeftRotation
								.setImageResource(R.drawable.control_arrow_left);
						btnRightRotation
								.setImageResource(R.drawable.control_arrow_right);
					}
					btnLeftRotation.setVisibility(ImageView.VISIBLE);
					btnRightRotation.setVisibility(ImageView.VISIBLE);
				} else if (msg.arg1 == BUTTON_MANUAL_INVISIBLE) {
					btnGoAhead.setVisibility(ImageView.INVISIBLE);
					btnLeftRotation.setVisibility(ImageView.INVISIBLE);
					btnRightRotation.setVisibility(ImageView.INVISIBLE);
				} else if (msg.arg1 == BUTTON_MIC_NORMAL) {
					btnMic.setImageResource(R.drawable.main_mic_btn);
				} else if (msg.arg1 == BUTTON_MIC_REACTION) {					
					btnMic.setImageResource(R.drawable.main_mic_btn_on);
				} else if (msg.arg1 == BUTTON_MIC_STOP) {
					if (isLandscape()) {
						btnMic.setImageResource(R.drawable.main_mic_stop_btn);
					} else {
						btnMic.setImageResource(R.drawable.main_mic_stop_btn);
					}
				} else if (msg.arg1 == BUTTON_LAND_REST) {
					btnLandWalk.setBackgroundResource(R.drawable.btn_land_oyasumi);
				} else if (msg.arg1 == BUTTON_LAND_SANPO) {
					btnLandWalk.setBackgroundResource(R.drawable.btn_land_osanpo);
				}

			} else if (msg.what == CHANGE_SCREEN_TOAST) {
				if (msg.arg1 == TOAST_MODE_SETTING) {
					String header = getString(R.string.home_walk_select_mode_header);
					String footer = getString(R.string.home_walk_select_mode_footer);
					String message = header + modeString + footer;
					toastInformation.setText(message);
					toastInformation.show();
				} else if (msg.arg1 == TOAST_GO_HOME) {
					toastInformation.setText(R.string.home_walk_go_home_toast);
					toastInformation.show();
				} else if (msg.arg1 == TOAST_NOT_USEABLE) {
					toastInformation.setText(R.string.home_walk_not_useable);
					toastInformation.show();
				}

			} else if (msg.what == CHANGE_SCREEN_NOTIFICATION) {
				if (msg.arg1 == NOTIFICATION_BREAK) {
					String message = getString(R.string.home_break_ticker);
					ticker.showNotification(message, true);
				} else if (msg.arg1 == NOTIFICATION_WALK) {
					String message = null;
					// With a known mode the ticker names it through modeString; only while
					// currentMode is MODE_NONE is the generic walking text shown.
					if (currentMode != MODE_NONE) {
						String header = getString(R.string.home_walk_ticker_mode_header);
						String footer = getString(R.string.home_walk_ticker_mode_footer);
						message = header + modeString + footer;
					} else {
						message = getString(R.string.home_walk_walking);
					}					
					if (message != null) {
						ticker.showNotification(message, true);
					}
				} else if (msg.arg1 == NOTIFICATION_READ) {
					String message = getString(R.string.home_walk_did_read);
					ticker.showNotification(message, false);
				} else if (msg.arg1 == NOTIFICATION_SAVE) {
					String message = getString(R.string.home_walk_save_picture);
					ticker.showNotification(message, false);
				}
			}
		}

		// Sets the portrait walk button to its start-walking image and text.
		private void showWalkButton() {
			Drawable dr = getResources().getDrawable(R.drawable.btn_walk_walk);
			btnWalk.setText(R.string.home_walk_walk);
			if (dr != null) {
				btnWalk.setCompoundDrawablesWithIntrinsicBounds(null, dr, null,
						null);
				btnWalk.setText(R.string.home_walk_walk);
			}
		}

		// Sets the portrait walk button to its rest image and stop text; nothing changes if the
		// drawable is not found.
		private void showRestButton() {
			Drawable dr = getResources().getDrawable(R.drawable.btn_walk_sleep);
			if (dr != null) {
				btnWalk.setCompoundDrawablesWithIntrinsicBounds(null, dr, null,
						null);
				btnWalk.setText(R.string.home_walk_stop);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.walk);

		getLayoutContents();

		// Without robot information the activity hands off to the mode select screen and skips all
		// setup; onResume() checks for null for the same reason.
		cocorobo = getCocorobo();
		cocoroboApi = getCocoroboApi();

		if (cocorobo == null) {
			super.moveModeSelectDisplay();
		} else {
			cgiUrl = cocorobo.getCgiUrl();
			phoneMacAddress = cocorobo.PhoneMACAddress;
			pictureGetter = new PictureGetter(cgiUrl, phoneMacAddress);
			imageBack = (ImageView) findViewById(R.id.home_walk_back_image);

			menuBar = (MenuBar) findViewById(R.id.home_walk_menu);
			super.setMenuBar(menuBar);
			super.changeButtonFocus(MenuBar.BTN_HOME);

			// Battery level passed in by the caller, -1 when absent; it is also passed back when
			// returning to HomeMainActivity.
			batteryLevel = getIntent().getIntExtra("BATTERY", -1);
			updateBatteryImage(batteryLevel);

			init();
			sensorInit();

			// Manual arrows start hidden and the touch layout has no listener until
			// startManualMode() attaches one.
			changeButtonUI(BUTTON_MANUAL_INVISIBLE);
			
			layoutMultiTouch.setOnTouchListener(null);
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
			
			// Tell the user when the phone's MAC address could not be obtained
			if(Build.VERSION.SDK_INT > 22) {
				if(phoneMacAddress.equals(DUMMY_PHONE_MAC_ADDRESS) && Locale.JAPAN.equals(Locale.getDefault())) {
					findViewById(R.id.home_walk_back_text).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Resets all flags and builds the helpers; it needs cgiUrl and phoneMacAddress already set by
	 * onCreate(), since VoiceRecord is created with them.
	 */
	private void init() {
		threadManualControl = null;

		currentMode = MODE_NONE;
		sensorMode = SENSOR_NONE;
		manualMovingMode = SENSOR_NONE;
		continuousCommandCount = 0;

		isActivityStop = false;
		isClickable = true;
		isEnabledMovie = DeviceChecker.isEnabledMovie(this);
		isGettingPicture = false;
		isInterruptThread = false;
		isManualMode = false;
		isManualThreadStopping = false;
		isMoving = false;
		isPreparedStreaming = false;
		isRegisterSensorReceiver = false;
		isStreamableCocorobo = true;
		isTouching = false;

		// The default mode name is entry MODE_AUTO (0) of the list that matches the robot model.
		if (cocorobo.isV2Model()) {
			modeString = getResources().getStringArray(
					R.array.home_walk_mode_list_v200)[MODE_AUTO];
		} else {
			modeString = getResources().getStringArray(
					R.array.home_walk_mode_list)[MODE_AUTO];
		}

		imageManager = new ImageManager(this);

		// A single toast is reused for every message so a new text replaces the one showing.
		toastInformation = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toastInformation.setGravity(Gravity.CENTER, 0, 0);

		// Voice record
		voiceRecord = new VoiceRecord(this, cocoroboApi, cgiUrl, phoneMacAddress);
		voiceRecord.setHandler(handleRecord, handleError);

		// Ticker notifications
		ticker = new Ticker(this);

		// Phone orientation		
		orientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				// When the phone has turned to the other landscape side, driving is paused and the
				// tilt reference is reset, because the command each tilt sends depends on
				// nowOrientation.
				if (isChangedLandscapeState(orientation)) {
					if (isManualMode) {
						pause();					
					}
					if (currentMode == MODE_MANUAL) {
						endManualMode();
					}
					sensorInit();
				}
			}
		};

		// Create surface view
		if (isEnabledMovie) {
			String url = cocorobo.getStreamingUrl();
			streamingSurface = new StreamingSurfaceView(
					getApplicationContext(), url, handleStreaming);
		} else {
			// Created without a URL as well, since onResume() uses it
			streamingSurface = new StreamingSurfaceView(
					getApplicationContext(), "", handleStreaming);
		}
	}

	/**
	 * Makes the next attitude reading the new reference and clears the invalid-tilt flag.
	 */
	private void sensorInit() {
		mIsFirst = true;
		mIsInvalidTilt = false;
	}

	/**
	 * Re-applies the control type, sensors, orientation layout and streaming each time the screen
	 * returns, since onStop() undoes them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (cocorobo != null) {
			if (isManualMode) {
				changeButtonUI(BUTTON_MANUAL_NORMAL);
			}

			SharedPreferences pref = this.getSharedPreferences("cocorobo", MODE_PRIVATE);
			// Default 1 selects tilt control when the preference was never written.
			controlType = pref.getInt("WALK_CONTROL_KEY", 1);
			
			// The flag is set for both control types, so onStop() and actionScreenOff() call
			// unregisterListener() either way.
			isRegisterSensorReceiver = true;
			if(controlType != 0) {
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
			}
			
			sensorInit();
			orientationListener.enable();
			isActivityStop = false;
			nowOrientation = getOrientation();
			
			// Key-only control lays out for whatever orientation the screen has; tilt control pins
			// the requested orientation to portrait or sensor landscape so tilting the phone does
			// not rotate the screen.
			if(controlType == 0) {		
				Log.v(TAG, "onResume: KEYONLY"); 
				if (isLandscape()) {
					setLandscape();
				} else {
					setPortrait();
				}
				btnRotate.setVisibility(View.GONE);
			} else {
				if (isLandscape()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					setLandscape();				
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setPortrait();
				}				
				btnRotate.setVisibility(View.VISIBLE);
			}

			// A player is created only when none exists and streaming has not failed; the menu bar
			// is rewired first so leaving through it releases the stream.
			if (isEnabledMovie) {
				setMenuBarClickListener();
				if (!streamingSurface.isCreatedMediaPlayer()
						&& isStreamableCocorobo) {
					isPreparedStreaming = false;
					// Streaming is not started when the phone's MAC address is unavailable
					if (!(Build.VERSION.SDK_INT > 22 && phoneMacAddress.equals(DUMMY_PHONE_MAC_ADDRESS))) {
						streamingCommand(TOAST_STREAMING_AVAILABLE);
						streamingCommand(CREATE_MEDIAPLAYER);
					}
				}
			} else if (DeviceChecker.isEnabledMovie(this) && isStreamableCocorobo) {
				streamingCommand(TOAST_STREAMING_FAILED);
				ViewGroup parent = (ViewGroup) streamingSurface.getParent();
				if(parent != null) {
					parent.removeView(streamingSurface);
				}
				layoutBackVideo.addView(streamingSurface);
			}

			// The robot state is unknown only before the first walk or mode choice, so it is
			// queried then.
			if (currentMode == MODE_NONE) {
				onExecuteGetMovingStatus();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// ActivityLoader.isActivityChanging is captured here, before onStop(), to decide later
		// whether to log out.
		isActivityChanging = ActivityLoader.isActivityChanging;		
		
		orientationListener.disable();
	}

	@Override
	public void onStop() {		
		// super.onStop() runs with the inherited isActivityChanging forced to true, then the value
		// captured in onPause() is put back for the logout check below.
		super.isActivityChanging = true;
		super.onStop();		
		super.isActivityChanging = isActivityChanging;

		isActivityStop = true;

		onWifiLock(false);
		onWakeLock(false);

		if (currentMode == MODE_MANUAL) {
			stopManualControlThread();
		}
		
		if(isRegisterSensorReceiver) {
			isRegisterSensorReceiver = false;
			sensorManager.unregisterListener(this);
		}
		
		if (voiceRecord.isRecording()) {
			voiceRecord.interrupt();
		}

		if (getPictureTask != null) {
			getPictureTask.cancel();
			getPictureTask = null;
		}

		imageManager.deleteCache();
		ticker.cancelAll();

		// The stream is released on a new thread and logout follows the release only when no other
		// activity of this app is being started.
		if (isStreamableCocorobo && isEnabledMovie) {
			new Thread(new Runnable() {
				public void run() {
					if (isEnabledMovie
							&& !streamingSurface.isReleased()) {
						streamingSurface.release();
						if (!isActivityChanging) {
							onExecuteLogout();
						}
					}
				}
			}).start();
		} else {
			if(!isActivityChanging) {
				onExecuteLogout();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess;
		
		// Back is always consumed here; backProcess() decides what it does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {						
			backProcess();
			isSuccess = true;
		} else {
			isSuccess = super.onKeyDown(keyCode, event);
		}
		
		return isSuccess;
	}

	/**
	 * While recording, back only interrupts the recording. Otherwise driving stops and the screen
	 * returns to HomeMainActivity, after the stream release task when video is enabled.
	 */
	protected void backProcess() {
		if (voiceRecord.isRecording()) {
			voiceRecord.interrupt();
		} else {
			if (currentMode == MODE_MANUAL) {
				pause();
			}
			stopPollingThread();

			if (isEnabledMovie) {
				releaseTask = createReleaseTask(true, null);
				releaseTask.execute();
			} else {
				isActivityStop = true;
				stopPollingThread();

				ActivityLoader.call(this, HomeMainActivity.class, batteryLevel);
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.v(TAG, "onConfigurationChanged");

		// getOrientation() on the display returns the rotation constant; in key-only mode a
		// rotation of 2 (REVERSE_PORTRAIT's value) is forced back to portrait and every other
		// rotation follows the sensor.
		nowOrientation = getWindowManager().getDefaultDisplay()
				.getOrientation();
		if (controlType == 0) {
			if (nowOrientation == REVERSE_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		// Manual driving is paused before the layout switch and the tilt reference is reset,
		// because the phone has moved.
		if (streamingSurface != null) {
			if (isManualMode) {
				pause();
			}
			if (isLandscape()) {
				setLandscape();
			} else {				
				setPortrait();							
			}
			
			sensorInit();			
		}
		// Clicks are re-enabled and any held-arrow state is cleared after every configuration
		// change.
		isClickable = true;
		isTouching = false;
	}

	/**
	 * Maps the display rotation to the orientation constants: 0 gives PORTRAIT, 90 LANDSCAPE, 270
	 * REVERSE_LANDSCAPE, and anything else, including 180, gives PORTRAIT.
	 */
	private int getOrientation() {
		int currentOrientation = PORTRAIT;

		int deviceOrientation = getWindowManager().getDefaultDisplay()
				.getOrientation();

		if (deviceOrientation == Surface.ROTATION_0) {
			currentOrientation = PORTRAIT;
		} else if (deviceOrientation == Surface.ROTATION_90) {
			currentOrientation = LANDSCAPE;			
		} else if (deviceOrientation == Surface.ROTATION_270) {
			currentOrientation = REVERSE_LANDSCAPE;
		}
		return currentOrientation;
	}

	// Initialize contents when activity is created or changed
	private void getLayoutContents() {
		btnGoHome = (Button) findViewById(R.id.home_walk_gohome_btn);
		btnWalk = (Button) findViewById(R.id.home_walk_sanpo_btn);
		btnMode = (Button) findViewById(R.id.home_walk_mode_btn);
		btnRead = (Button) findViewById(R.id.home_walk_read_btn);
		btnRotate = (Button) findViewById(R.id.home_walk_rotate_btn);
		btnLandMenu = (Button) findViewById(R.id.home_walk_land_menu_btn);
		btnLandGoHome = (Button) findViewById(R.id.home_walk_land_oshimai_btn);
		btnLandWalk = (Button) findViewById(R.id.home_walk_land_sanpo_btn);
		btnLandHome = (Button) findViewById(R.id.home_walk_land_home_btn);
		btnShooting = (Button) findViewById(R.id.home_walk_shooting_btn);
		btnMic = (ImageView) findViewById(R.id.home_walk_mic_btn);
		btnShare = (Button) findViewById(R.id.home_walk_share_btn);
		btnGoAhead = (ImageView) findViewById(R.id.home_walk_goahead);
		btnLeftRotation = (ImageView) findViewById(R.id.home_walk_left_rotation);
		btnRightRotation = (ImageView) findViewById(R.id.home_walk_right_rotation);
		layoutMultiTouch = (FrameLayout) findViewById(R.id.home_walk_multi_touch_layout);
		layoutBackVideo = (LinearLayout) findViewById(R.id.home_walk_back_video);
		layoutOsanpo = (LinearLayout) findViewById(R.id.home_walk_table_osanpo);

		btnGoHome.setOnClickListener(this);
		btnWalk.setOnClickListener(this);
		btnMode.setOnClickListener(this);
		btnShooting.setOnClickListener(this);
		btnRead.setOnClickListener(this);
		// The mic uses a touch listener rather than a click so recording follows press, drag and
		// release.
		btnMic.setOnTouchListener(this);
		btnShare.setOnClickListener(this);
		layoutMultiTouch.setOnTouchListener(this);
		btnRotate.setOnClickListener(this);

		btnLandMenu.setOnClickListener(this);
		btnLandWalk.setOnClickListener(this);
		btnLandGoHome.setOnClickListener(this);
		btnLandHome.setOnClickListener(this);
		
		// The landscape-only buttons stay hidden until setLandscape() shows them.
		btnLandMenu.setVisibility(View.GONE);
		btnLandGoHome.setVisibility(View.GONE);
		btnLandWalk.setVisibility(View.GONE);
		btnLandHome.setVisibility(View.GONE);
	}

	/**
	 * Replaces the menu bar's own listeners so each button first releases the stream;
	 * createReleaseTask() then forwards the tap to the matching menuBar click method.
	 */
	private void setMenuBarClickListener() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				releaseTask = createReleaseTask(false, v);
				if (isManualMode) {
					pause();
				}
				releaseTask.execute();
			}
		};
		menuBar.btnYoyaku.setOnClickListener(listener);
		menuBar.btnCharge.setOnClickListener(listener);
		menuBar.btnHome.setOnClickListener(listener);
		menuBar.btnSettings.setOnClickListener(listener);
		menuBar.btnHelp.setOnClickListener(listener);
	}

	public void onClick(View v) {
		// Any click other than the two walk buttons interrupts a running recording; clickWalk()
		// interrupts it itself after acting.
		if (voiceRecord.isRecording() && !v.equals(btnWalk) && !v.equals(btnLandWalk)) {
			voiceRecord.interrupt();
		}
		// Clicks are dropped while another action is running or an arrow is held.
		if (isClickable && !isTouching) {
			if (v.equals(btnGoHome)) {
				clickGoHome();
			} else if (v.equals(btnWalk)) {
				clickWalk();
			} else if (v.equals(btnMode)) {
				clickMode();
			} else if (v.equals(btnShooting)) {
				clickShooting();
			} else if (v.equals(btnRead)) {
				clickRead();
			} else if (v.equals(btnShare)) {
				clickShare();
			} else if (v.equals(btnLandMenu)) {
				clickMode();
			} else if (v.equals(btnRotate)) {
				clickRotate();
			} else if (v.equals(btnLandWalk)) {
				clickWalk();
			} else if (v.equals(btnLandGoHome)) {
				clickLandGoHome();
			} else if (v.equals(btnLandHome)) {
				clickLandHome();
			}
		}
	}

	/**
	 * Touches are dropped while isClickable is false; the multi-touch layout also interrupts a
	 * running recording.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (isClickable) {
			if (v.equals(layoutMultiTouch)) {
				if (voiceRecord.isRecording()) {
					voiceRecord.interrupt();
				}
				return touchMultiTouchLayout(event);
			} else if (v.equals(btnMic)) {
				return touchMICButton(event);
			}
		}

		return false;
	}

	/**
	 * Asks for the other orientation; onConfigurationChanged() then rebuilds the layout.
	 */
	private void clickRotate() {
		if (isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Switches to the landscape layout: menu bar, title bar and action bar hidden, landscape
	 * buttons shown, stream resized and button images matched to isMoving and recording state.
	 */
	private void setLandscape() {
		Log.v(TAG, "setLandscape");
		btnRotate.setBackgroundResource(R.drawable.btn_orientation_land);
		btnShooting.setBackgroundResource(R.drawable.btn_land_shooting);
		btnShare.setBackgroundResource(R.drawable.btn_land_share);
		btnMic.setImageResource(R.drawable.main_mic_btn);
		btnRead.setBackgroundResource(R.drawable.btn_land_read);

		/*  Hide title bar and action bar in landscape */				
		try {
			// The title bar is reached through the parents of android.R.id.title; when any of them
			// is missing the null pointer is caught and only the title step is skipped.
			View title = getWindow().findViewById(android.R.id.title);
			View titlebar = ((View) title.getParent());
			View titleicon = ((View) titlebar.getParent());
			titlebar.setVisibility(View.GONE);
			titleicon.setVisibility(View.GONE);
		} catch (NullPointerException e) {		
		}	

		ActionBar actionBar = getActionBar();		
		actionBar.hide();

		menuBar.setVisibility(View.GONE);
		layoutOsanpo.setVisibility(View.GONE);
				
		btnLandGoHome.setVisibility(View.VISIBLE);
		btnLandWalk.setVisibility(View.VISIBLE);
		btnLandMenu.setVisibility(View.VISIBLE);
		btnLandHome.setVisibility(View.VISIBLE);
		
		if(controlType == 0) {
			btnRotate.setVisibility(View.GONE);
		} else {
			btnRotate.setVisibility(View.VISIBLE);
		}
		
		// The read button is hidden for the V2CB model in both layouts.
		if (cocorobo.isV2CBModel()) {
			btnRead.setVisibility(View.GONE);
		} else {
			btnRead.setVisibility(View.VISIBLE);
		}

		if (isStreamableCocorobo) {
			// With a cached landscape size the stream is resized at once; otherwise the resize
			// runs 200 ms later on the main thread, and resizeStreamingView() measures and caches
			// the size then.
			if (landscapeVideoHeight != 0 && landscapeVideoWidth != 0) {
				resizeStreamingView(nowOrientation);
			} else {
				handleChangeScreen.postDelayed(new Runnable() {
					public void run() {
						resizeStreamingView(nowOrientation);
					}
				}, 200);
			}

		}

		if (isMoving) {
			btnLandWalk.setBackgroundResource(R.drawable.btn_land_oyasumi);
		} else {
			btnLandWalk.setBackgroundResource(R.drawable.btn_land_osanpo);
		}

		if (voiceRecord.isRecording()) {
			changeButtonUI(BUTTON_MIC_STOP);
		}
	}

	/**
	 * Switches back to the portrait layout, undoing setLandscape(), and sets the walk button
	 * through changeButtonUI() from isMoving.
	 */
	private void setPortrait() {
		Log.v(TAG, "setPortrait");
		btnRotate.setBackgroundResource(R.drawable.btn_orientation);
		btnShooting.setBackgroundResource(R.drawable.btn_shooting);
		btnShare.setBackgroundResource(R.drawable.btn_share);
		btnMic.setImageResource(R.drawable.main_mic_btn);
		btnRead.setBackgroundResource(R.drawable.btn_yomiage);

		menuBar.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.VISIBLE);				
		btnRead.setVisibility(View.VISIBLE);		
		layoutOsanpo.setVisibility(View.VISIBLE);
		
		btnLandGoHome.setVisibility(View.GONE);
		btnLandWalk.setVisibility(View.GONE);
		btnLandMenu.setVisibility(View.GONE);
		btnLandHome.setVisibility(View.GONE);

		/*  Show title bar and action bar in portrait */				
		try {
			View title = getWindow().findViewById(android.R.id.title);
			View titlebar = (View) title.getParent();
			View titleicon = (View) titlebar.getParent();
			titleicon.setVisibility(View.VISIBLE);
			titlebar.setVisibility(View.VISIBLE);
			
		} catch (NullPointerException e) {		
		}	

		ActionBar actionBar = getActionBar();		

		actionBar.show();

		if(controlType == 0) {
			btnRotate.setVisibility(View.GONE);
		} else {
			btnRotate.setVisibility(View.VISIBLE);
		}

		if (cocorobo.isV2CBModel()) {
			btnRead.setVisibility(View.GONE);
		} else {
			btnRead.setVisibility(View.VISIBLE);
		}

		// As in landscape, a missing portrait size defers the resize by 200 ms; the portrait size
		// comes from layoutBackVideo, which measures 0 before layout.
		if (isStreamableCocorobo) {
			if (portraitVideoHeight != 0 && portraitVideoWidth != 0) {
				resizeStreamingView(nowOrientation);
			} else {
				handleChangeScreen.postDelayed(new Runnable() {
					public void run() {
						resizeStreamingView(nowOrientation);
					}
				}, 200);
			}

		}

		if (isMoving) {
			changeButtonUI(BUTTON_REST);
		} else {
			changeButtonUI(BUTTON_SANPO);
		}

		if (voiceRecord.isRecording()) {
			changeButtonUI(BUTTON_MIC_STOP);
		}	
	}

	/**
	 * Area sizes measured once per orientation by resizeStreamingView() and reused afterwards; 0
	 * means not measured yet.
	 */
	private int portraitVideoHeight = 0;
	private int portraitVideoWidth = 0;
	private int landscapeVideoHeight = 0;
	private int landscapeVideoWidth = 0;
	
	/**
	 * Scales the video so one side fills the area: the smaller area side normally, the larger one
	 * on full-screen devices. Example in portrait: video 640x480, area 1080x1500, smaller side is
	 * the width 1080, scale 1080/640 = 1.6875, view 1080x810. If height and width are equal the
	 * height branch is taken.
	 */
	@SuppressWarnings("deprecation")
	private void resizeStreamingView(int orientation) {
		Log.v(TAG, "resizeStreamingView: " + orientation);
		int vWidth = streamingSurface.getVideoWidth();
		int vHeight = streamingSurface.getVideoHeight();
		
		// Nothing happens until the player reports a video size.
		if (vWidth > 0 && vHeight > 0) {
			float newscale = 1f;
			int setWidth, setHeight;

			// Once streaming is prepared, any still picture behind the video is cleared.
			if (isPreparedStreaming) {
				imageBack.setImageBitmap(null);
			}

			if (isLandscape()) {
				Log.v(TAG, "resizeStreamingView: Landscape");
				if (landscapeVideoHeight == 0 ||landscapeVideoWidth == 0) {
					Rect rec = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(rec);
					
					Display display = getWindowManager().getDefaultDisplay();
					landscapeVideoWidth = display.getWidth();
					// Landscape height is the display height minus the top of the visible frame,
					// so the area above the window is excluded.
					landscapeVideoHeight = display.getHeight() - rec.top;
				}
				int layoutSize;

				if (DeviceChecker.isFullScreenDevice(getApplicationContext())) {
					if (landscapeVideoHeight > landscapeVideoWidth) {
						layoutSize = landscapeVideoHeight;
					} else {
						layoutSize = landscapeVideoWidth;
					}
				} else {
					if (landscapeVideoHeight < landscapeVideoWidth) {
						layoutSize = landscapeVideoHeight;
					} else {
						layoutSize = landscapeVideoWidth;
					}
				}
				
				if(layoutSize == landscapeVideoHeight) {
					newscale = (float) layoutSize / vHeight;
				}else {
					newscale = (float) layoutSize / vWidth;
				}			
			} else {
				Log.v(TAG, "resizeStreamingView: Portrait");
				if (portraitVideoHeight == 0 || portraitVideoWidth == 0) {
					portraitVideoHeight = layoutBackVideo.getHeight();
					portraitVideoWidth = layoutBackVideo.getWidth();
				}
				int layoutSize;

				if (DeviceChecker.isFullScreenDevice(getApplicationContext())) {
					if (portraitVideoHeight > portraitVideoWidth) {
						layoutSize = portraitVideoHeight;
					} else {
						layoutSize = portraitVideoWidth;
					}
				} else {
					if (portraitVideoHeight < portraitVideoWidth) {
						layoutSize = portraitVideoHeight;
					} else {
						layoutSize = portraitVideoWidth;
					}
				}
				
				if(layoutSize == portraitVideoHeight) {
					newscale = (float) layoutSize / vHeight;
				}else {
					newscale = (float) layoutSize / vWidth;
				}
			}

			setWidth = (int) (vWidth * newscale);
			setHeight = (int) (vHeight * newscale);
			Log.v(TAG, "resizeStreamingView - (" + setWidth + ", " + setHeight + ")");
			// A scaled size of zero in either direction leaves the current layout parameters
			// untouched.
			if (setWidth != 0 && setHeight != 0) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						setWidth, setHeight);
				layoutBackVideo.setGravity(Gravity.CENTER);
				streamingSurface.setLayoutParams(lp);
			}
		}
	}

	private void clickLandGoHome() {
		clickGoHome();
	}

	/**
	 * Posts a back key press so the landscape home button goes through onKeyDown() and
	 * backProcess().
	 */
	private void clickLandHome() {
		KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		dispatchKeyEvent(e);
	}

	private void clickGoHome() {
		// The diary entry is written before the thread starts, whether or not the request
		// succeeds.
		recordDiary(501);

		new Thread(new Runnable() {
			public void run() {
				isClickable = false;

				// Manual driving is ended, the mode set to auto with its name from the model's
				// list, and a stop sent; the 500 ms sleep leaves time between that stop and the
				// docking request.
				if (currentMode == MODE_MANUAL) {
					endManualMode();

					currentMode = MODE_AUTO;
					modeString = getResources().getStringArray(cocorobo.isV2Model()
							? R.array.home_walk_mode_list_v200 : R.array.home_walk_mode_list)[currentMode];

					onExecuteStop();

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}

				int errorCode = cocoroboApi.goHomeAndDock(cgiUrl,
						phoneMacAddress);
				// A "RES_FAILED" result is retried once; any other failure is shown at once.
				if (isResFailedCode(errorCode)) {
					errorCode = cocoroboApi.goHomeAndDock(cgiUrl,
							phoneMacAddress);
				}

				if (isSuccessCode(errorCode)) {
					showToast(TOAST_GO_HOME);
					if (isLandscape()) {
						changeButtonUI(BUTTON_LAND_REST);
					} else {
						changeButtonUI(BUTTON_REST);
					}
					// After a successful docking request the walk button shows rest, since the
					// robot is moving home.
					isMoving = true;
					isClickable = true;
				} else {
					showErrorMessage(errorCode);
					isClickable = true;
				}
			}
		}).start();

	}

	/**
	 * Toggles walking on a worker thread: a moving robot is paused, otherwise the current mode
	 * (auto when none) starts, with manual mode handled locally.
	 */
	private void clickWalk() {
		new Thread(new Runnable() {
			public void run() {
				isClickable = false;

				if (isMoving) {
					pause();
					showNotification(NOTIFICATION_BREAK);
				} else {
					if (currentMode == MODE_NONE) {
						currentMode = MODE_AUTO;
					}
					// Starting manual mode needs no request, so it always counts as started;
					// replay() reports whether the auto command succeeded.
					boolean isStarted = true;
					if (currentMode == MODE_MANUAL) {
						recordDiary(206);
						startManualMode();
					} else {
						isStarted = replay();
					}

					if (modeString != null && isStarted) {
						showNotification(NOTIFICATION_WALK);
					}
				}
				isClickable = true;

				// Recording is interrupted after the walk action, because onClick() left it
				// running for the walk buttons.
				if (voiceRecord.isRecording()) {
					voiceRecord.interrupt();
				}
			}
		}).start();
	}

	/**
	 * Clicks stay disabled until the dialog's item, cancel button or cancel listener re-enables
	 * them.
	 */
	private void clickMode() {
		isClickable = false;

		listDialog = createListDialog(LIST_MODE);		
		if (!isActivityStop) {
			listDialog.show();
		}
	}

	private void clickShooting() {
		// On a video-capable device a picture is refused until the stream is prepared or has
		// failed.
		if (!isPreparedStreaming && DeviceChecker.isEnabledMovie(this)) {
			showToast(TOAST_NOT_USEABLE);
		} else {
			isClickable = false;

			getPictureTask = createGetPictureTask();
			getPictureTask.execute();

			// Clicks are re-enabled right away; the task's own progress display covers the wait.
			isClickable = true;
		}
	}

	private void clickRead() {
		isClickable = false;

		listDialog = createListDialog(LIST_READ);
		if (!isActivityStop) {
			listDialog.show();
		}
	}

	/**
	 * Shares a text chosen by state: not moving, manual, or any other walking mode.
	 */
	private void clickShare() {
		if (!isPreparedStreaming && DeviceChecker.isEnabledMovie(this)) {
			showToast(TOAST_NOT_USEABLE);
		} else {
			isClickable = false;

			String text = null;
			if (!isMoving) {
				text = getString(R.string.home_walk_text_other);
			} else if (currentMode == MODE_MANUAL) {
				text = getString(R.string.home_walk_text_manual);
			} else {
				text = getString(R.string.home_walk_text_auto);
			}

			String title = getString(R.string.home_walk_text_share);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// Marks the chooser as an in-app change so onPause() captures it and onStop() skips
			// logout.
			ActivityLoader.isActivityChanging = true;
			startActivity(Intent.createChooser(intent, title));

			isClickable = true;
		}
	}

	/**
	 * Down starts a recording unless one is running, stopping manual repeats first; a move outside
	 * the button, an up or a cancel ends it through stopRecording(). A move inside the button
	 * returns false.
	 */
	private boolean touchMICButton(MotionEvent e) {
		boolean isConsumed = true;

		int action = e.getAction();

		if (action == MotionEvent.ACTION_DOWN) {			
			Log.v(TAG, "MIC touch down");
			if (!voiceRecord.isRecording()) {			
				changeButtonUI(BUTTON_MIC_REACTION);
				
				if (isManualMode) {
					stopManualControlThread();
				}
				voiceRecord.start();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {			
			Log.v(TAG, "MIC touch move");

			int x = (int) e.getX();
			int y = (int) e.getY();

			// The event's coordinates are the button's own, so the button's own bounds are tested.
			Rect rect = new Rect(0, 0, btnMic.getWidth(), btnMic.getHeight());

			if (rect.contains(x, y)) {
				isConsumed = false;
			} else {
				stopRecording();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			Log.v(TAG, "MIC touch up / cancel");
			stopRecording();
		} else {
			isConsumed = false;
		}

		return isConsumed;
	}

	/**
	 * A release under SLEEP_SHORT_TAP_TIME leaves the recording running and shows the stop image;
	 * a release at 600 ms only changes the image, while one at 1500 ms stops the recording and
	 * sends it.
	 */
	private void stopRecording() {
		if (voiceRecord.getRecordingTimeMillis() < SLEEP_SHORT_TAP_TIME) {
			changeButtonUI(BUTTON_MIC_STOP);			
		} else {
			changeButtonUI(BUTTON_MIC_NORMAL);
			voiceRecord.stop();
		}
	}

	/**
	 * Drives manual moves from the arrow buttons: a finger landing on an arrow starts that
	 * command, lifting one of two fingers hands control to the other, and the last finger up
	 * stops. Moves are ignored, so sliding between arrows does not change command.
	 */
	private boolean touchMultiTouchLayout(MotionEvent e) {
		boolean isConsumed = false;

		int action = e.getAction();
		int touchCount = e.getPointerCount();

		// ACTION_MOVE has no pointer index bits, so comparing the raw action excludes every move
		// while pointer down and up events still pass.
		if (touchCount <= MAX_POINT_NUM && action != MotionEvent.ACTION_MOVE) {
			isConsumed = true;

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				int x0 = (int) e.getX();
				int y0 = (int) e.getY();

				String control0 = getTouchButton(x0, y0);

				if (control0 != null) {
					Log.v(TAG, "MANUAL touch down: " + control0);
					// Touch starts reset sensorMode so the tilt handler's counts begin again and
					// touchUpManualButton() knows the move came from a touch.
					sensorMode = SENSOR_NONE;
					isTouching = true;

					startManualControlThread(control0);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// The pointer index sits above ACTION_POINTER_INDEX_SHIFT; for an action of 0x0105
				// the index is (0x0105 & 0xff00) >> 8 = 1.
				int pindex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				int x1 = (int) e.getX(pindex);
				int y1 = (int) e.getY(pindex);

				String control1 = getTouchButton(x1, y1);
				if (control1 != null) {
					Log.v(TAG, "MANUAL touch pointer_down: " + control1);
					sensorMode = SENSOR_NONE;
					isTouching = true;

					startManualControlThread(control1);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int pindex2 = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// Only the first pointer other than the lifted one is checked, because of the
				// break at the end of the loop body; if it is on an arrow its command restarts,
				// otherwise the running command continues.
				for (int i = 0; i < touchCount; i++) {
					// i is the pointer index, as pindex2 is; a pointer ID may be larger than any index.
					if (i == pindex2) {
						continue;
					}
					int x2 = (int) e.getX(i);
					int y2 = (int) e.getY(i);

					String control2 = getTouchButton(x2, y2);
					if (control2 != null) {
						Log.v(TAG, "MANUAL touch pointer_up: " + control2);

						sensorMode = SENSOR_NONE;
						isTouching = true;

						startManualControlThread(control2);
					}
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The last finger up stops driving only when a touch had started it.
				if (isTouching) {
					Log.v(TAG, "MANUAL touch up");
					touchUpManualButton();
				}
				break;
			default:
				isConsumed = false;
			}
		}

		return isConsumed;
	}

	/**
	 * Get ID of manual button with touched position.
	 * 
	 * @param x
	 *            position x of pressing
	 * @param y
	 *            position y of pressing
	 * @return number 1 is forward, 4 is left, 3 is right [String]
	 */
	private String getTouchButton(int x, int y) {
		String control;
		Rect rect = new Rect();
		// Arrows are tested forward, left, right, and the first hit rectangle containing the point
		// decides.
		btnGoAhead.getHitRect(rect);
		if (rect.contains(x, y)) {
			control = "1";
		} else {
			btnLeftRotation.getHitRect(rect);
			if (rect.contains(x, y)) {
				control = "4";
			} else {
				btnRightRotation.getHitRect(rect);
				if (rect.contains(x, y)) {
					control = "3";
				} else {
					control = null;
				}
			}
		}

		return control;
	}

	/**
	 * Called for the last finger up. Only touch-started moves are stopped here, after at least
	 * SLEEP_DURATION_TOUCH: a release 200 ms after the command was posted sleeps the remaining 300
	 * ms on the calling thread before the stop is sent.
	 */
	private void touchUpManualButton() {
		isTouching = false;
		if (sensorMode == SENSOR_NONE) {
			// Clicks stay off until the stop thread finishes.
			isClickable = false;
			long duration = System.currentTimeMillis() - commandPostTime;
			if (duration < SLEEP_DURATION_TOUCH) {
				try {
					Thread.sleep(SLEEP_DURATION_TOUCH - duration);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
			stopManualControlThread();
		}
	}

	/**
	 * Control moving by manual mode.
	 * 
	 * @param control
	 *            moving mode [String]
	 */
	private void startManualControlThread(final String control) {

		// A running repeat thread is told to end through the flag and interrupt, and the arrows
		// are reset before the new arrow is lit.
		if (threadManualControl != null) {
			isInterruptThread = true;
			threadManualControl.interrupt();
			threadManualControl = null;

			changeButtonUI(BUTTON_MANUAL_NORMAL);
		}

		// A pending retry is cancelled so it cannot resend an older command after this one starts.
		if (thLastCommand != null) {
			isStopLastCommandThread = true;
			thLastCommand.interrupt();
			thLastCommand = null;
		}

		if (control.equals("1")) {
			changeButtonUI(BUTTON_GOAHEAD);
		} else if (control.equals("4")) {
			changeButtonUI(BUTTON_LEFT_ROTATION);
		} else if (control.equals("3")) {
			changeButtonUI(BUTTON_RIGHT_ROTATION);
		}

		// The flag is cleared for the new thread; the old thread was interrupted above, which
		// breaks its sleep.
		isInterruptThread = false;
		isFirstMove = true;

		// touchUpManualButton() measures the minimum run time from here.
		commandPostTime = System.currentTimeMillis();

		threadManualControl = new Thread(new Runnable() {
			public void run() {
				// Sends the command, then sleeps SLEEP_MANUAL_REPEAT_TIME and sends it again until
				// stopped. For a forward touch the first pass sends "2", and passes 3 s, 6 s and
				// so on later send "1".
				while (!isInterruptThread) {

					if (control.equals("1")) {
						manualMovingMode = SENSOR_AHEAD;
					} else if (control.equals("4")) {
						manualMovingMode = SENSOR_LEFT;
					} else if (control.equals("3")) {
						manualMovingMode = SENSOR_RIGHT;
					}

					int errorCode;
					if (isFirstMove && control.equals("1")) {
						isFirstMove = false;
						// lastFailedCommand is set before the request so a failure retries exactly
						// what was sent.
						lastFailedCommand = "2";
						errorCode = cocoroboApi.manualDrive(cgiUrl,
								phoneMacAddress, "2");
					} else {
						lastFailedCommand = control;
						errorCode = cocoroboApi.manualDrive(cgiUrl,
								phoneMacAddress, control);
					}

					// Any result other than 0 ends the loop. For codes 1 to 5,
					// isSuccessCodeForManualMode() shows the error and stops manual control,
					// which interrupts the wait below. Any other failure is retried once through
					// onExecuteLastCommand() after 500 ms, which restarts the repeat on success.
					if (errorCode != 0) {
						manualMovingMode = SENSOR_NONE;
						if (!isSuccessCodeForManualMode(errorCode)) {
							try {
								Thread.sleep(SLEEP_REPOST_COMMAND);
							} catch (InterruptedException e) {
								break;
							}
							onExecuteLastCommand();
						}

						break;
					} else {
						// Success clears the pending retry command.
						lastFailedCommand = null;
					}

					try {
						Thread.sleep(SLEEP_MANUAL_REPEAT_TIME);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});

		threadManualControl.start();
	}

	/**
	 * The arrows are reset at once; the stop itself runs on a new thread that ends the repeat and
	 * retry threads and sends "0", retrying through onExecuteLastCommand() on failure.
	 */
	private void stopManualControlThread() {
		changeButtonUI(BUTTON_MANUAL_NORMAL);
		// A stop already in progress makes later calls only reset the arrows.
		if (!isManualThreadStopping) {
			new Thread(new Runnable() {
				public void run() {
					isManualThreadStopping = true;

					if (threadManualControl != null) {
						isInterruptThread = true;
						threadManualControl.interrupt();
						threadManualControl = null;
					}

					if (thLastCommand != null) {
						isStopLastCommandThread = true;
						thLastCommand.interrupt();
						thLastCommand = null;
					}

					int errorCode = cocoroboApi.manualDrive(cgiUrl,
							phoneMacAddress, "0");

					if (isSuccessCode(errorCode)) {
						lastFailedCommand = null;
						manualMovingMode = SENSOR_NONE;
						isClickable = true;
						isTouching = false;
						isManualThreadStopping = false;						
						// A successful stop also resets the tilt count so tilting starts fresh.
						continuousCommandCount = 0;
					} else {
						lastFailedCommand = "0";
						onExecuteLastCommand();
						isClickable = true;
						isTouching = false;
						isManualThreadStopping = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Enters manual mode locally without a robot request: tilt state reset, arrows shown, walk
	 * button set to rest and the arrow layout given this touch listener. The Wi-Fi lock is taken
	 * even when already in manual mode.
	 */
	private void startManualMode() {
		onWifiLock(true);
		if (!isManualMode) {
			sensorMode = SENSOR_NONE;
			sensorInit();

			isManualMode = true;

			currentMode = MODE_MANUAL;
			// The manual mode name is always read from home_walk_mode_list, at index MODE_MANUAL.
			modeString = getResources().getStringArray(R.array.home_walk_mode_list)[currentMode];

			manualMovingMode = SENSOR_NONE;
			continuousCommandCount = 0;

			changeButtonUI(BUTTON_MANUAL_VISIBLE);

			if (isLandscape()) {
				changeButtonUI(BUTTON_LAND_REST);
			} else {
				changeButtonUI(BUTTON_REST);
			}			
			isMoving = true;

			layoutMultiTouch.setOnTouchListener(this);
		}
	}

	/**
	 * Leaves manual mode: clears tilt and touch state, re-enables clicks, ends the repeat and
	 * retry threads without sending a stop, hides the arrows and detaches the touch listener.
	 */
	private void endManualMode() {
		Log.v(TAG, "endManualMode()");
		onWifiLock(false);
		
		sensorMode = SENSOR_NONE;
		manualMovingMode = SENSOR_NONE;

		isManualMode = false;
		isTouching = false;
		isClickable = true;
		continuousCommandCount = 0;

		changeButtonUI(BUTTON_MANUAL_NORMAL);

		if (threadManualControl != null) {
			isInterruptThread = true;
			threadManualControl.interrupt();
			threadManualControl = null;
		}

		if (thLastCommand != null) {
			isStopLastCommandThread = true;
			thLastCommand.interrupt();
			thLastCommand = null;
		}

		changeButtonUI(BUTTON_MANUAL_INVISIBLE);

		layoutMultiTouch.setOnTouchListener(null);
	}

	/**
	 * Builds a list dialog for either mode selection or phrases to read; a tap runs the choice,
	 * and every way of closing the dialog re-enables clicks.
	 */
	private AlertDialog createListDialog(final int listType) {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(R.layout.walk_list_dialog, null);

		/* set title of dialog */
		if (listType == LIST_MODE) {
			TextView title = (TextView) dialogView.findViewById(R.id.home_walk_list_title);
			title.setText(R.string.home_walk_mode_title);
		} else if (listType == LIST_READ) {
			TextView title = (TextView) dialogView.findViewById(R.id.home_walk_list_title);
			title.setText(R.string.home_walk_read_title);
		}

		/* set list of dialog */
		ListView list = (ListView) dialogView.findViewById(R.id.home_walk_list);
		ListAdapter adapter = new ListAdapter(listType);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listType == LIST_READ) {
					onExecuteReadSelect(position);
				} else if (listType == LIST_MODE) {
					// The P model list omits entry 3, so rows after MODE_WALL map one higher: row
					// 3 is MODE_SPOT2 and row 4 MODE_MANUAL.
					int pos = position;
					if (cocorobo.isPModel() && pos > MODE_WALL) {
						pos++;
					}
					onExecuteModeSelect(pos);
				}
				listDialog.dismiss();
				isClickable = true;
			}
		}); // end of setOnItemClickListener

		/* set dialog */
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(dialogView);

		/* cancel process */
		String cancel = getString(R.string.alert_cancel);
		dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listDialog.dismiss();
				isClickable = true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listDialog.dismiss();
				isClickable = true;
			}

		});

		return dialog.create();
	}

	/**
	 * Maps the read list row to a speech id; row 0 and any unlisted row use 50. The request
	 * retries once on "RES_FAILED".
	 */
	private void onExecuteReadSelect(int position) {
		recordDiary(401);

		int speechId;
		if (position == READ_LOVE) {
			speechId = 48;
		} else if (position == READ_SORRY) {
			speechId = 49;
		} else if (position == READ_LUNCH) {
			speechId = 72;
		} else if (position == READ_SLEEP) {
			speechId = 51;
		} else {
			speechId = 50;
		}
		final int id = speechId;

		new Thread(new Runnable() {
			public void run() {
				int errorCode = cocoroboApi.substitutionSpeech(cgiUrl,
						phoneMacAddress, id, 0, "NULL", "NULL", "NULL", "NULL");

				if (isResFailedCode(errorCode)) {
					errorCode = cocoroboApi.substitutionSpeech(cgiUrl, phoneMacAddress, id, 0, "NULL", "NULL", "NULL", "NULL");
				}

				if (isSuccessCode(errorCode)) {
					showNotification(NOTIFICATION_READ);
				} else {
					showErrorMessage(errorCode);
				}
			}
		}).start();
	}

	/**
	 * Writes a diary entry for the given action id; see isFirstDiary for which entries carry
	 * sensor readings.
	 */
	private void recordDiary(int actionID) {
		DiaryQuery diaryQuery = new DiaryQuery(this, cocorobo.uID_CocoroboMACAddress);

		if (isFirstDiary) {
			if (cocorobo.isV2Model()) {
				diaryQuery.recordDiary(actionID, getRecentTemperature(), getRecentHumidity());
			} else {
				diaryQuery.recordDiary(actionID, getRecentTemperature(), getRecentSmell());
			}

			isFirstDiary = false;
		} else {
			diaryQuery.recordDiary(actionID, null, null);
		}
	}

	/**
	 * Manual mode starts at once after a stop request. Any other choice ends manual mode, sends
	 * "0" on a worker thread and only on success sets the mode and starts it through replay(); a
	 * position beyond MODE_SPOT2 falls back to MODE_AUTO.
	 */
	private void onExecuteModeSelect(final int position) {
		if (position == MODE_MANUAL) {
			recordDiary(206);
			onExecuteStop();
			sensorInit();

			startManualMode();
			showToast(TOAST_MODE_SETTING);
			showNotification(NOTIFICATION_WALK);
		} else {
			endManualMode();

			new Thread(new Runnable() {
				public void run() {
					int errorCode = cocoroboApi.manualDrive(cgiUrl,
							phoneMacAddress, "0");

					if (!isSuccessCode(errorCode)) {
						showErrorMessage(errorCode);
					} else {
						boolean isCommandSuccess;

						switch (position) {
						case MODE_AUTO:
							currentMode = MODE_AUTO;
							break;
						case MODE_SHOWER:
							currentMode = MODE_SHOWER;
							break;
						case MODE_WALL:
							currentMode = MODE_WALL;
							break;
						case MODE_SPOT1:
							currentMode = MODE_SPOT1;
							break;
						case MODE_SPOT2:
							currentMode = MODE_SPOT2;
							break;
						default:
							currentMode = MODE_AUTO;
						}
						isCommandSuccess = replay();
						if (isCommandSuccess) {
							// The mode name is updated only when the robot accepted the new mode.
							if (cocorobo.isV2Model()) {
								modeString = getResources().getStringArray(
										R.array.home_walk_mode_list_v200)[position];
							} else {
								modeString = getResources().getStringArray(
										R.array.home_walk_mode_list)[position];
							}

							showToast(TOAST_MODE_SETTING);
							showNotification(NOTIFICATION_WALK);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Judge whether the result of a manual move command is a success.
	 * Error codes 1 to 5 also stop manual control and show the error.
	 * 
	 * @param errorCode
	 *            Error code of result
	 * @return true Success / false Not success
	 */
	private boolean isSuccessCodeForManualMode(int errorCode) {
		boolean result;

		if (isSuccessCode(errorCode)) {
			result = true;
		} else {
			// Codes 1 to 5 stop status polling and manual driving and show the error; any other
			// failure only returns false, leaving retries to the caller.
			if (errorCode == 1
					|| errorCode == 2
					|| errorCode == 3
					|| errorCode == 4
					|| errorCode == 5) {
				stopPollingThread();
				stopManualControlThread();

				showErrorMessage(errorCode);
			}

			result = false;
		}

		return result;
	}

	/**
	 * Builds the picture task: preReaction pauses manual driving and stamps the time, mainReaction
	 * releases the stream and fetches a still, postReaction shows it, saves it and writes a photo
	 * diary entry, and endProcess restarts streaming whether the task ended or was cancelled.
	 */
	private ProgressAsyncTask createGetPictureTask() {
		ProgressAsyncTask task = new ProgressAsyncTask(this,
				R.string.home_walk_get_picture) {

			@Override
			public void preReaction() {
				// Streaming counts as not prepared during the picture, so shooting and sharing are
				// refused until it returns.
				isPreparedStreaming = false;
				isGettingPicture = true;

				if (currentMode == MODE_MANUAL) {
					pause();
				}
				Date date = new Date();
				dateString = new DateTime(WalkStreamingActivity.this, date)
						.toString();
			}

			@Override
			public Object mainReaction() {
				if(isEnabledMovie) {
					if (streamingSurface != null) {
						streamingSurface.release();
					}
				}
				
				Bitmap bmp = pictureGetter.getPicture();

				Boolean isSuccess;
				// A cancelled task reports failure even when a bitmap arrived.
				if (isCancelled()) {
					Log.d(TAG, "Cancelled getting picture");
					isGettingPicture = false;
					isSuccess = false;
				} else if (bmp != null) {
					// The still goes to the cache under CACHE_FILE_NAME; postReaction loads it
					// back and copies it to storage with saveSanpoImage().
					imageManager.saveImageCache(CACHE_FILE_NAME, bmp, Bitmap.CompressFormat.JPEG);
					isSuccess = true;
				} else {
					Log.d(TAG, "Failed to get picture");
					isGettingPicture = false;
					isSuccess = false;
				}

				return isSuccess;
			}

			@Override
			public void postReaction(Object obj) {
				isGettingPicture = false;
				endProcess();

				Boolean result = (Boolean) obj;

				if (result != null) {
					boolean isFailedGetPicture;

					if (result) {
						isFailedGetPicture = false;
					} else {
						isFailedGetPicture = true;
					}

					if (isFailedGetPicture) {
						WalkStreamingActivity.this
								.showImageGetterDialog(ERROR_FAILED_GET_PICTURE);
						getPictureTask = null;
					} else {
						// The cached picture is loaded sized to the larger side of the background
						// image view.
						int itemLength = Math.max(imageBack.getHeight(),
								imageBack.getWidth());
						Bitmap bmp = imageManager.loadCacheImage(itemLength, 0);
						imageBack.setImageBitmap(bmp);

						boolean isFailedSavePicture;
						if (imageManager.saveSanpoImage(dateString)) {
							isFailedSavePicture = false;
						} else {
							isFailedSavePicture = true;
						}

						DiaryQuery diaryQuery = new DiaryQuery(getApplicationContext(), cocorobo.uID_CocoroboMACAddress);
						// A picture is also a diary entry, using the same first-entry rule as
						// recordDiary().
						if (isFirstDiary) {
							if (cocorobo.isV2Model()) {
								diaryQuery.recordPhotoDiary(301, getRecentTemperature(),
										getRecentHumidity(), imageManager.getPictureFilePath());
							} else {
								diaryQuery.recordPhotoDiary(301, getRecentTemperature(),
										getRecentSmell(), imageManager.getPictureFilePath());
							}

							isFirstDiary = false;
						} else {
							diaryQuery.recordPhotoDiary(301, null, null,
									imageManager.getPictureFilePath());
						}

						if (isFailedSavePicture) {
							WalkStreamingActivity.this.showImageGetterDialog(ERROR_FAILED_SAVE_PICTURE);
							getPictureTask = null;
						} else {
							showNotification(NOTIFICATION_SAVE);
							getPictureTask = null;
						}
					}
				}
			}

			@Override
			public void cancelReaction() {
				endProcess();
			}

			// Restarts streaming after a picture: on a video device it polls every 100 ms until
			// pictureGetter is done, waits SLEEP_START_STREAMING more, then prepares the existing
			// player or asks for a new one. An interrupt skips the waits and the finally block
			// still restarts.
			private void endProcess() {
				// With streaming available the flag waits for the stream to report ready again;
				// without it, shooting stays allowed.
				if (isStreamableCocorobo) {
					isPreparedStreaming = false;
				} else {
					isPreparedStreaming = true;
				}

				Thread thread = new Thread(new Runnable() {
					public void run() {
						if (isEnabledMovie) {
							try {
								while (pictureGetter.isGettingPicture) {
									Thread.sleep(100);
								}
								Thread.sleep(SLEEP_START_STREAMING);
							} catch (InterruptedException e) {
								// Restart streaming right away
							} finally {
								if (streamingSurface.isCreatedMediaPlayer()) {
									streamingSurface.prepare();
								} else {
									streamingCommand(CREATE_MEDIAPLAYER);
								}
							}
						}
					}
				});

				thread.start();
			}
		};

		task.setCancelable(true, getString(R.string.alert_cancel));

		return task;
	}

	/**
	 * Asks the robot whether it is moving, after a 500 ms delay, and retries once on "RES_FAILED".
	 * Status 1 or lower, or 5, counts as resting; any other number counts as walking. A
	 * missing or non-numeric reply other than "RES_FAILED" is shown as an error.
	 */
	private void onExecuteGetMovingStatus() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				String statusString = cocoroboApi.getMovingStatus(cgiUrl,
						phoneMacAddress);

				if (statusString != null && statusString.equals("RES_FAILED")) {
					statusString = cocoroboApi.getMovingStatus(cgiUrl,
							phoneMacAddress);
				}

				try {
					int status = Integer.parseInt(statusString);
					// Statuses up to MOVING_STATUS_STOP_DOCK and the error-stop status count as
					// resting; every other number counts as walking.
					if (status <= Integer.parseInt(CocoroboCGIApi.MOVING_STATUS_STOP_DOCK)
							|| status == Integer.parseInt(CocoroboCGIApi.MOVING_STATUS_ERROR_STOP)) {
						Message msgNotification = handleChangeScreen
								.obtainMessage(CHANGE_SCREEN_NOTIFICATION,
										NOTIFICATION_BREAK, 0);
						handleChangeScreen.sendMessage(msgNotification);
						isMoving = false;
					} else {
						if (isLandscape()) {
							changeButtonUI(BUTTON_LAND_REST);
						} else {
							changeButtonUI(BUTTON_REST);
						}						
						Message msgNotification = handleChangeScreen
								.obtainMessage(CHANGE_SCREEN_NOTIFICATION,
										NOTIFICATION_WALK, 0);
						handleChangeScreen.sendMessage(msgNotification);						
						isMoving = true;
					}
				} catch (NumberFormatException e) {
					if (!"RES_FAILED".equals(statusString)) {
						showErrorMessage(statusString);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends a stop on a new thread; a failure queues it for one retry through
	 * onExecuteLastCommand(). Clicks are re-enabled either way.
	 */
	private void onExecuteStop() {
		new Thread(new Runnable() {
			public void run() {
				int errorCode = cocoroboApi.manualDrive(cgiUrl,
						phoneMacAddress, "0");

				if (isSuccessCode(errorCode)) {
					lastFailedCommand = null;
					manualMovingMode = SENSOR_NONE;
					isClickable = true;
				} else {
					lastFailedCommand = "0";
					onExecuteLastCommand();
					isClickable = true;
				}
			}
		}).start();
	}

	/**
	 * Cancels the running retry thread; set together with its interrupt so a retry between checks
	 * also stops.
	 */
	private boolean isStopLastCommandThread;

	/**
	 * Keeps at most one retry thread: any previous one is cancelled, then the new one waits
	 * SLEEP_REPOST_COMMAND and resends lastFailedCommand if it is still set. A successful resend
	 * of a move restarts the repeat thread with that command.
	 */
	private void onExecuteLastCommand() {
		if (thLastCommand != null) {
			isStopLastCommandThread = true;
			thLastCommand.interrupt();
			thLastCommand = null;
		}
		isStopLastCommandThread = false;

		thLastCommand = new Thread(new Runnable() {
			public void run() {
				if (!isStopLastCommandThread && lastFailedCommand != null) {
					try {
						Thread.sleep(SLEEP_REPOST_COMMAND);
					} catch (InterruptedException e) {
						return;
					}

					if (!isStopLastCommandThread && lastFailedCommand != null) {
						Log.v(TAG, "onExecuteLastCommand: "
								+ lastFailedCommand);
						String control = lastFailedCommand;

						// The repeat thread is ended before the resend so the two never send
						// commands at the same time.
						if (threadManualControl != null) {

							isInterruptThread = true;
							threadManualControl.interrupt();
							threadManualControl = null;
						}

						// A retried "0" is sent once and its result is ignored.
						if (lastFailedCommand.equals("0")) {
							cocoroboApi.manualDrive(cgiUrl,
									phoneMacAddress, "0");
						} else {
							int err = cocoroboApi.manualDrive(cgiUrl,
									phoneMacAddress, lastFailedCommand);
							if (isSuccessCode(err)) {
								lastFailedCommand = null;
								startManualControlThread(control);
							} else {
								// A retried move that fails again goes through
								// isSuccessCodeForManualMode(), which stops driving for codes 1 to
								// 5; other codes end without further retry.
								isSuccessCodeForManualMode(err);
							}

						}
					}
				}
			}
		});
		thLastCommand.start();
	}

	/**
	 * Sends "0" on the calling thread, retrying once on "RES_FAILED". On success manual mode is
	 * left, the walk buttons show walk and isMoving is cleared; on failure the error is shown and
	 * state is left as it was.
	 */
	private void pause() {
		Log.v(TAG, "pause()");
		int errorCode = cocoroboApi.manualDrive(cgiUrl, phoneMacAddress, "0");

		if (isResFailedCode(errorCode)) {
			errorCode = cocoroboApi.manualDrive(cgiUrl, phoneMacAddress, "0");
		}

		if (!isSuccessCode(errorCode)) {
			showErrorMessage(errorCode);
		} else {
			if (currentMode == MODE_MANUAL) {
				endManualMode();
			}

			if (isLandscape()) {
				changeButtonUI(BUTTON_LAND_SANPO);
			} else {
				changeButtonUI(BUTTON_SANPO);
			}

			isMoving = false;
		}
	}

	/**
	 * Starts currentMode on the robot: each model has its own command string and diary id per
	 * mode. MODE_MANUAL and MODE_NONE leave the command null, so only the diary entry with id 999
	 * is written and false is returned.
	 */
	private boolean replay() {
		Log.v(TAG, "replay()");
		boolean isSuccessReplay = false;

		String command = null;
		int diaryID = 999;
		if (cocorobo.isV2Model()) {
			switch (currentMode) {
			case MODE_AUTO:
				command = "6";
				diaryID = 208;
				break;
			case MODE_SHOWER:
				command = "2";
				diaryID = 209;
				break;
			case MODE_WALL:
				command = "4";
				diaryID = 203;
				break;
			case MODE_SPOT1:
				command = "5";
				diaryID = 202;
				break;
			case MODE_SPOT2:
				command = "1";
				diaryID = 207;
				break;
			}
		} else {
			switch (currentMode) {
			case MODE_AUTO:
				command = "1";
				diaryID = 201;
				break;
			case MODE_SHOWER:
				command = "5";
				diaryID = 202;
				break;
			case MODE_WALL:
				command = "4";
				diaryID = 203;
				break;
			case MODE_SPOT1:
				command = "2";
				diaryID = 204;
				break;
			case MODE_SPOT2:
				command = "3";
				diaryID = 205;
				break;
			}
		}

		recordDiary(diaryID);

		if (command != null) {
			int errorCode = cocoroboApi
					.autoDrive(cgiUrl, phoneMacAddress, command);

			// As elsewhere, "RES_FAILED" is retried once before the result is judged.
			if (isResFailedCode(errorCode)) {
				errorCode = cocoroboApi.autoDrive(cgiUrl, phoneMacAddress,
						command);
			}

			if (!isSuccessCode(errorCode)) {
				showErrorMessage(errorCode);
				isClickable = true;
			} else {
				if (isLandscape()) {
					changeButtonUI(BUTTON_LAND_REST);
				} else {
					changeButtonUI(BUTTON_REST);
				}				
				isMoving = true;
				isSuccessReplay = true;
			}
		}

		return isSuccessReplay;
	}

	/**
	 * Shows a one-button alert, reporting either a failed fetch or a failed save; no listener is
	 * attached, so dismissing it does nothing more.
	 */
	private void showImageGetterDialog(int errorType) {
		CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);

		CustomDialogBuilder.OnReactionListener listener = null;
		alertDialog.setPositiveButton(listener);
		alertDialog.setOnCancelListener(listener);

		int messageId = R.string.home_walk_alert_get_no_picture;
		if (errorType == ERROR_FAILED_SAVE_PICTURE) {
			messageId = R.string.home_walk_failed_save_image;
		}

		String str = getString(messageId);
		alertDialog.setAlertMessage(str);

		alertDialog.create().show();
	}

	/**
	 * Returns true only in landscape when the orientation sensor stays near the other landscape
	 * side: in LANDSCAPE, readings of 85 count 1 to 4 and the fifth flips nowOrientation to
	 * REVERSE_LANDSCAPE. Any reading outside the range resets the count; a flip does not reset it.
	 */
	private boolean isChangedLandscapeState(int nextOrientation) {
		boolean retVal = false;
		if (isLandscape()) {
			if (nowOrientation == LANDSCAPE) {
				if ((80 <= nextOrientation && nextOrientation <= 100)) {
					if (rotate_check_count >= ROTATE_CHECK_COUNT) {
						nowOrientation = REVERSE_LANDSCAPE;
						retVal = true;
					} else {
						rotate_check_count++;
					}				
					
				} else {					
					rotate_check_count = 0;					
				}
			} else if (nowOrientation == REVERSE_LANDSCAPE) {
				if ((260 <= nextOrientation && nextOrientation <= 280)) {
					if (rotate_check_count >= ROTATE_CHECK_COUNT) {
						nowOrientation = LANDSCAPE;						
						retVal = true;
					} else {
						rotate_check_count++;
					}
				} else {					
					rotate_check_count = 0;
				}				
			} else {
				rotate_check_count = 0;
			}
		}
		return retVal;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Reused buffers for the rotation matrix and the azimuth, pitch and roll, in radians, from
	 * SensorManager.getOrientation().
	 */
	float[] mRotationMatrix = new float[9];

    // Null until each sensor has given a reading, so no attitude is taken from missing data.
    float[] mGravity;
    float[] mGeomagnetic;
    float[] mAttitude = new float[3];
        
    /**
     * Counts skipped readings; see MAX_DISCARD_COUNT.
     */
    int discardCounter = 0;
    
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Tilt only drives in manual mode with tilt control, and not while an error is shown, a
		// picture is taken or voice is recorded.
		if(!isManualMode || controlType == 0 || isShowingErrorMessage() || isGettingPicture || voiceRecord.isRecording()) {
			return;
		}
				
		switch(event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Sensor values are copied because the framework may reuse the event object and its
            // array.
            mGravity = event.values.clone();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            mGeomagnetic = event.values.clone();
            break;
        default:
            return;
        }
 
        if(mGeomagnetic != null && mGravity != null) {
        	if(discardCounter < MAX_DISCARD_COUNT) {
        		discardCounter++;
        		return;
        	} else {
        		discardCounter = 0;  
        		SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic);
                SensorManager.getOrientation(mRotationMatrix, mAttitude);
            
		        // Radians are turned into degrees and cut toward zero, so 0.3 rad becomes 17.
		        int azimuth = (int) ( mAttitude[0] * RAD2DEG );
		        int pitch = (int) ( mAttitude[1] * RAD2DEG );
		        int roll = (int) ( mAttitude[2] * RAD2DEG );
		
		        if( mIsFirst ) {
		            mFirstAzimuth = azimuth;
		            mFirstPitch = pitch;
		            mFirstRoll = roll;
		            if ( Math.abs(roll) >= 90 ) {
		                mIsInvalidTilt = true;
		            }
		            mIsFirst = false;
		        } else {
		            // Once the reference was invalid, or the current roll is 90 or more in
		            // magnitude, readings are ignored.
		            if( mIsInvalidTilt || Math.abs(roll) >= 90 ) {    
		                return; // ignore
		            }
		
		            String command = null;
		            
		            // Tilts are the differences from the reference: a pitch of 20 against a
		            // reference of 2 gives 18, above THRESHOLD_FR_SLOPE.
		            float diffFR = pitch - mFirstPitch;
		            float diffLR = roll - mFirstRoll;
		            
		            // The axis with the larger change decides; equal changes go to the
		            // forward/back branch.
		            if (Math.abs(diffLR) > Math.abs(diffFR)) {		            							            	
		            	// Rolling right sends "3" in portrait, "1" in landscape and "4" in reverse
		            	// portrait; reverse landscape sends nothing. When that direction is
		            	// already running, the inner break leaves the command null.
		            	if (diffLR > THRESHOLD_LR_SLOPE ) {
		            		if (sensorMode == SENSOR_RIGHT) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		            		
		            		switch (nowOrientation) {
		            		case PORTRAIT:
		            			if (sensorMode == SENSOR_RIGHT && manualMovingMode == SENSOR_RIGHT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_RIGHT;
		            			}
		            			command = "3";
		            			break;
		            		case LANDSCAPE:
		            			if (sensorMode == SENSOR_RIGHT && manualMovingMode == SENSOR_AHEAD) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_RIGHT;
		            			}
		            			command = "1";
		            			break;
		            		case REVERSE_PORTRAIT:
		            			if (sensorMode == SENSOR_RIGHT && manualMovingMode == SENSOR_LEFT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_RIGHT;
		            			}
		            			command = "4";
		            			break;
		            		}
		            	} else if (diffLR < - THRESHOLD_LR_SLOPE) {
		            		if (sensorMode == SENSOR_LEFT) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		            		
		            		switch (nowOrientation) {
		            		case PORTRAIT:
		            			if (sensorMode == SENSOR_LEFT && manualMovingMode == SENSOR_LEFT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_LEFT;
		            			}
		            			command = "4";		            			
		            			break;
		            		case REVERSE_PORTRAIT:
		            			if (sensorMode == SENSOR_LEFT && manualMovingMode == SENSOR_RIGHT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_LEFT;
		            			}
		            			command = "3";
		            			break;
		            		case REVERSE_LANDSCAPE:
		            			if (sensorMode == SENSOR_LEFT && manualMovingMode == SENSOR_AHEAD) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_LEFT;
		            			}
		            			command = "1";
		            			break;
		            		}
		            	} else { // Back to level: stop after consecutive readings
		            		// A level phone counts its own run of readings; once driving is
		            		// running and no arrow is held, the fourth consecutive level reading
		            		// stops it.
		            		if (sensorMode == SENSOR_NONE) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		            		sensorMode = SENSOR_NONE;
		            		if(!isTouching && continuousCommandCount >= CONTINUOUS_COMMAND && threadManualControl != null) {
				            	stopManualControlThread();
				            	return;
				            }
		            	}
		            } else {		            
		            	// Tilting forward sends "1" in portrait, "4" in landscape and "3" in
		            	// reverse landscape; reverse portrait sends nothing.
		            	if (diffFR > THRESHOLD_FR_SLOPE ) {	
		            		
		            		if (sensorMode == SENSOR_AHEAD) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		    				switch (nowOrientation) {
		            		case PORTRAIT:
		            			if (sensorMode == SENSOR_AHEAD && manualMovingMode == SENSOR_AHEAD) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_AHEAD;
		            			}
		            			command = "1";
		            			break;
		            		case LANDSCAPE:
		            			if (sensorMode == SENSOR_AHEAD && manualMovingMode == SENSOR_LEFT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_AHEAD;
		            			}
		            			command = "4";
		            			break;
		            		case REVERSE_LANDSCAPE:
		            			if (sensorMode == SENSOR_AHEAD && manualMovingMode == SENSOR_RIGHT) {
		            				break;
		            			} else {
		            				command = "3";
		            				sensorMode = SENSOR_AHEAD;
		            			}		            			
		            			break;
		            		}
		            	} else if(diffFR < - THRESHOLD_FR_SLOPE){
		            		if (sensorMode == SENSOR_BACK) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		    				switch (nowOrientation) {
		            		case LANDSCAPE:
		            			if (sensorMode == SENSOR_BACK && manualMovingMode == SENSOR_RIGHT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_BACK;
		            			}
		            			command = "3";
		            			break;
		            		case REVERSE_PORTRAIT:
		            			if (sensorMode == SENSOR_BACK && manualMovingMode == SENSOR_AHEAD) {		            				
		            				break;
		            			} else {
		            				sensorMode = SENSOR_BACK;
		            			}
		            			command = "1";
		            			break;
		            		case REVERSE_LANDSCAPE:
		            			if (sensorMode == SENSOR_BACK && manualMovingMode == SENSOR_LEFT) {
		            				break;
		            			} else {
		            				sensorMode = SENSOR_BACK;
		            			}
		            			command = "4";
		            			break;
		            		}
		            	} else { // Back to level: stop after consecutive readings
		            		if (sensorMode == SENSOR_NONE) {
		            			continuousCommandCount++;
		            		} else {
		            			continuousCommandCount = 0;
		            		}
		            		sensorMode = SENSOR_NONE;
		            		if(!isTouching && continuousCommandCount >= CONTINUOUS_COMMAND && threadManualControl != null) {					
				            	stopManualControlThread();
				            	return;
				            }
		            	}		            	
		            }
		            // A command is sent only on the fourth consecutive reading in the same
		            // direction and while no arrow is held.
		            if (command != null) {
		            	if(!isTouching && continuousCommandCount >= CONTINUOUS_COMMAND) { // Require several consecutive readings to filter sensor noise
		            		startManualControlThread(command);
		            	}
		            }
		        }
        	}
        }
	}
	
	/**
	 * Builds a non-cancelable task that releases the stream and then either returns home for back
	 * or forwards the menu bar tap that started it.
	 */
	private ProgressAsyncTask createReleaseTask(final boolean isKeyBack, final View v) {
		ProgressAsyncTask task = new ProgressAsyncTask(this,
				R.string.alert_please_wait) {

			@Override
			public void preReaction() {
				// do nothing
			}

			@Override
			public Object mainReaction() {
				long startTime = System.currentTimeMillis();
				new Thread(new Runnable() {
					public void run() {
						// The release runs on its own thread after its state is reset, so
						// mainReaction can poll for the result.
						StreamingSurfaceView.releaseState = StreamingSurfaceView.MEDIA_NOT_RELEASING;
						streamingSurface.release();
					}
				}).start();

				// Polls every 300 ms until the release has let the view's player go.
				// SLEEP_MAX_RELEASE_TIME (10 s) bounds the wait.
				try {					
					// Example: a player that goes away after 900 ms ends the loop on the third 300
					// ms check; one that never does ends it after just over 10 s.
					do {
						Thread.sleep(300);
						if(!streamingSurface.isCreatedMediaPlayer()) {
							break;
						} else if(System.currentTimeMillis() - startTime > SLEEP_MAX_RELEASE_TIME) {
							break;
						}
					} while(true);
				} catch (InterruptedException e) {
					// do nothing
				}

				return null;
			}

			@Override
			public void postReaction(Object arg0) {
				// Back leaves for HomeMainActivity, passing the battery level on; a menu tap runs
				// the menu bar's own handler for that button.
				if(isKeyBack) {
					isActivityStop = true;
					stopPollingThread();

					ActivityLoader.call(WalkStreamingActivity.this,
							HomeMainActivity.class, batteryLevel);
					finish();
				} else if(v != null) {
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
				}
			}

			@Override
			public void cancelReaction() {
				// do nothing
			}
		};

		task.setCancelable(false, null);

		return task;
	}

	/**
	 * Supplies the rows of the mode or read dialog from the string arrays, with an icon for each
	 * row.
	 */
	private class ListAdapter extends BaseAdapter {

		private int listType;

		String[] data;

		public ListAdapter(int type) {
			this.listType = type;
			data = null;
			switch (type) {
			case LIST_MODE:
				if(cocorobo.isV2Model()) {
					data = getResources().getStringArray(R.array.home_walk_mode_list_v200);
				} else {
					data = getResources().getStringArray(R.array.home_walk_mode_list);	
				}
				// For the P model entry 3 is dropped, so the list is one shorter and later entries
				// move up by one.
				if(cocorobo.isPModel()) {
					String[] str = new String[data.length - 1];
					int index = 0;
		            for (int i = 0; i < data.length; i++) {
		            	if(i != 3) {
		            		str[index] = data[i];
		            		index++;
		            	}
		            }
					data = str;
				}
				break;
			case LIST_READ:
				data = getResources().getStringArray(R.array.home_walk_read_list);
				break;
			default:
				// do nothing
			}
		}

		public int getCount() {
			return data.length;
		}

		public Object getItem(int position) {
			return data[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) WalkStreamingActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.walk_list, null);
			}

			Object object = getItem(position);
			if (object != null) {
				TextView text = (TextView) v.findViewById(R.id.home_walk_list_text);
				ImageView image = (ImageView) v.findViewById(R.id.home_walk_list_image);
				String str = getItem(position).toString();

				text.setText(str);
				int pos = position;
				// The shown row is mapped back to its mode the same way as in the item click
				// handler, so icons match the mode.
				if(cocorobo.isPModel() && listType == LIST_MODE && pos > MODE_WALL) {
					pos = pos + 1;
				}
				int imageId = getListImageResource(listType, pos);
				if(imageId != -1) {
					image.setImageResource(imageId);
				}
			}

			return v;
		}

		/**
		 * Mode rows are given by the MODE_* constants and read rows by 0 and the READ_* constants.
		 * -1 means no icon.
		 */
		private int getListImageResource(int listType, int position) {
			if (listType == LIST_MODE) {
				if (cocorobo.isV2Model()) {
					switch (position) {
					case MODE_AUTO:
						return R.drawable.submenu_smartwalk_btn;
					case MODE_SHOWER:
						return R.drawable.submenu_spot1_btn;
					case MODE_WALL:
						return R.drawable.submenu_kabegiwa_btn;
					case MODE_SPOT1:
						return R.drawable.submenu_plasma_cluster_btn;
					case MODE_SPOT2:
						return R.drawable.submenu_automode_btn;
					case MODE_MANUAL:
						return R.drawable.submenu_manualmode_btn;
					}
				} else {
					switch (position) {
					case MODE_AUTO:
						return R.drawable.submenu_automode_btn;
					case MODE_SHOWER:
						return R.drawable.submenu_plasma_cluster_btn;					
					case MODE_WALL:
						return R.drawable.submenu_kabegiwa_btn;
					case MODE_SPOT1:
						return R.drawable.submenu_spot1_btn;
					case MODE_SPOT2:
						return R.drawable.submenu_spot2_btn;
					case MODE_MANUAL:
						return R.drawable.submenu_manualmode_btn;
					}
				}
			} else if (listType == LIST_READ) {
				switch (position) {
				case 0:
					return R.drawable.yomiage01_btn;
				case READ_LOVE:
					return R.drawable.yomiage02_btn;
				case READ_SORRY:
					return R.drawable.yomiage03_btn;
				case READ_LUNCH:
					return R.drawable.yomiage04_btn;
				case READ_SLEEP:
					return R.drawable.yomiage05_btn;
				}
			}
			return -1;
		}
	}

	/**
	 * Releases the stream on a new thread and logs out, then cancels a picture, stops manual
	 * driving and unregisters sensors. isActivityStop is set before the release, so the stream is
	 * rebuilt instead only if onResume() cleared the flag during the release.
	 */
	@Override
	public void actionScreenOff() {
		if (isEnabledMovie) {
			new Thread(new Runnable() {
				public void run() {
					isActivityStop = true;
					if (!streamingSurface.isReleased()) {
						streamingSurface.release();
						if (isActivityStop) {
							onExecuteLogout();
						} else if(isStreamableCocorobo && !streamingSurface.isCreatedMediaPlayer()) {				
							streamingCommand(TOAST_STREAMING_AVAILABLE);						
							isPreparedStreaming = false;
							streamingCommand(CREATE_MEDIAPLAYER);
						}
					}					
				}
			}).start();
		} else {
			onExecuteLogout();
		}

		if (getPictureTask != null) {
			getPictureTask.cancel();
			getPictureTask = null;
		}
		if (currentMode == MODE_MANUAL) {
			stopManualControlThread();
		}
		if(isRegisterSensorReceiver) {
			isRegisterSensorReceiver = false;
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Posts a streaming code to handleStreaming so it runs on the main thread.
	 */
	private void streamingCommand(int what) {
		handleStreaming.sendEmptyMessage(what);
	}

	/**
	 * Posts a button change to handleChangeScreen; this is the path worker threads use to change
	 * button images.
	 */
	private void changeButtonUI(int mode) {
		Message msg = Message.obtain();
		msg.what = CHANGE_SCREEN_BUTTON;
		msg.arg1 = mode;
		handleChangeScreen.sendMessage(msg);
	}

	/**
	 * Posts a toast request, shown only if the activity has not stopped.
	 */
	private void showToast(int mode) {
		Message msg = Message.obtain();
		msg.what = CHANGE_SCREEN_TOAST;
		msg.arg1 = mode;
		handleChangeScreen.sendMessage(msg);
	}

	/**
	 * Posts a ticker notification request, dropped after onStop() like every handleChangeScreen
	 * message.
	 */
	private void showNotification(int mode) {
		Message msg = Message.obtain();
		msg.what = CHANGE_SCREEN_NOTIFICATION;
		msg.arg1 = mode;
		handleChangeScreen.sendMessage(msg);
	}
}
