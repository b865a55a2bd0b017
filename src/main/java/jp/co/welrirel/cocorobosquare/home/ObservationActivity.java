/*
 * Runs an observation round with the robot: it shows the temperature and smell or humidity
 * readings passed in by the launching intent, then a background task turns the robot right four
 * times and fetches and caches a picture after each turn. Each cached picture is posted to a
 * main-thread handler, which appends a path to imageList so the grid adapter replaces a
 * placeholder with the photo. When the round ends, endProcess saves the pictures under a
 * timestamp, records a photo diary entry and restarts polling. Screen-off, stop and back interrupt
 * the task, and dialogs then let the user retry or keep the partial set. The flags isInterrupt and
 * isEndTask, together with gotImageNum, decide which path onResume, the dialogs and the task
 * callbacks take.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import jp.co.welrirel.cocorobosquare.common.Ticker;
import jp.co.welrirel.cocorobosquare.database.DiaryQuery;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.diary.DiaryItem;

import org.json.JSONException;

public class ObservationActivity extends MenuActivity implements View.OnClickListener, View.OnLongClickListener {
	public static final String TAG = ObservationActivity.class.getName();
	private final float ITEM_SCALE_PORTRAIT = 0.48f;
	private final float ITEM_SCALE_LANDSCAPE = 0.23f;
	/**
	 * Result of onExecuteGetMovingStatus: FROM_DOCK makes the task send the robot home to dock
	 * after its pictures, and ERROR skips the picture loop, so the round ends with no images.
	 */
	private static final int STATUS_FROM_DOCK = 0;
	private static final int STATUS_NOT_FROM_DOCK = 1;
	private static final int STATUS_ERROR = 2;
	/**
	 * Codes for createFailedGetImageAlertDialog; onPostExecute passes NO_IMAGE when gotImageNum is
	 * 0 and ANY_IMAGE when it is 1 to 3.
	 */
	private static final int NO_IMAGE = 0;
	private static final int ANY_IMAGE = 1;
	/**
	 * Pictures per round, one per right turn; it also bounds the grid children scanned by the
	 * click helpers and the indexes the handler accepts.
	 */
	public static final int MAX_IMAGE_NUM = 4;
	private int dockStatus;
	private COCOROBOInfo cocorobo = null;
	private CocoroboCGIApi cocoroboApi;
	/**
	 * While set, endProcess does nothing, so an interrupted round is saved only after the user
	 * picks that in the interrupt dialog.
	 */
	private boolean isInterrupt;						// ユーザーによるUI操作で動作を中断したかどうか（アプリの途中での終了要求等）
	/**
	 * onResume reads it to restart polling instead of starting another task.
	 */
	private boolean isEndTask;							// 画像取得タスク終了時にisTrueになる
	private GridView imageGrid;
	/**
	 * One entry per received picture, in arrival order; getView uses only its size to pick photo
	 * cells, and the click handlers check that an entry exists before opening a file.
	 */
	private List<String> imageList;
	/**
	 * Holds the four placeholders added in onCreate; getCount returns its size, so the grid has
	 * four cells.
	 */
	private List<Integer> firstImageList;
	private ImageGridAdapter imageGridAdapter;
	/**
	 * Reset to 0 in onPreExecute and raised once per cached picture on the background thread; the
	 * dialogs and endProcess read it as the number of pictures to keep.
	 */
	private int gotImageNum;
	/**
	 * Both go into the diary entry; the smell or humidity value stays null when the reading is
	 * missing or out of range.
	 */
	private String mStatusSmellOrHumidity;
	private String mStatusTemperature;
	private AlertDialog dialog;
	private Ticker ticker;
	/**
	 * Set only in endProcess; the click handlers build saved file names as filePath + dateString +
	 * "-" + number + ".jpg".
	 */
	private String dateString;							// 画像を保存した日時
	/**
	 * Side in pixels of each square grid cell, recomputed on configuration change.
	 */
	private int itemLength;
	private PowerManager.WakeLock wakelock;
	private GetPictureTask getPictureTask;
	
	// 画像表示用のハンドラ
	public Handler handleShowPicture;
	/**
	 * Owns the picture cache and the saved files; onDestroy deletes its cache.
	 */
	ImageManager imageManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.observation_main);
		imageList = new ArrayList<String>();
		firstImageList = new ArrayList<Integer>();

		// Without a selected robot the method stops after switching screens, leaving cocoroboApi,
		// the grid and the handler unset, so onResume tests cocorobo first.
		cocorobo = super.getCocorobo();
		if (cocorobo == null) {
			// 登録したココロボが未選択の場合はココロボの選択画面へ遷移
			super.moveModeSelectDisplay();
		} else {
			cocoroboApi = super.getCocoroboApi();

			// メニューバーの設定
			MenuBar menuBar = (MenuBar) findViewById(R.id.home_observe_menu);
			super.setMenuBar(menuBar);
			super.changeButtonFocus(2);

			// バッテリー残量の表示
			batteryLevel = getIntent().getIntExtra("BATTERY", -1);
			// batteryLevel comes from the "BATTERY" extra, -1 when it is absent.
			updateBatteryImage(batteryLevel);

			itemLength = getItemLength();
			imageManager = new ImageManager(this);
			// Placeholders fill every cell until a picture arrives; getView falls back to them by
			// position.
			firstImageList.add(R.drawable.observe_bg1);
			firstImageList.add(R.drawable.observe_bg2);
			firstImageList.add(R.drawable.observe_bg3);
			firstImageList.add(R.drawable.observe_bg4);

			imageGrid = (GridView)findViewById(R.id.home_observe_grid);
			// Four columns give one row in landscape; two give a 2x2 block in portrait, for which
			// getView and the click handlers swap positions 2 and 3.
			if (isLandscape()) {
				imageGrid.setNumColumns(4);
			} else {
				imageGrid.setNumColumns(2);
			}
			imageGridAdapter = new ImageGridAdapter();
			imageGrid.setAdapter(imageGridAdapter);

			// 日付の表示
			Date date = new Date();
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
			// This local shadows the dateString field, which stays unset until endProcess; it only
			// feeds the date label.
			String dateString = dateFormat.format(date);
			TextView dateText = (TextView) findViewById(R.id.home_observe_date);
			dateText.setText(dateString);

			// 温度センサー情報があれば表示
			String temperture = getIntent().getStringExtra("Temperture");
			// A missing temperature extra is shown and recorded as "-".
			if (temperture == null) {
				temperture = "-";
			}
			mStatusTemperature = temperture;
			TextView tempertureText = (TextView) findViewById(R.id.home_observ_temperture);
			tempertureText.setText(temperture);

			// 梅機に匂いセンサーの情報があれば表示
			mStatusSmellOrHumidity = null;
			// For P models, 0 and 1 select the two smell strings; any other value, including the
			// default -1, shows "--" and leaves the diary value null.
			if (cocorobo.isPModel()) {
				int smell = getIntent().getIntExtra("Smell", -1);
				Resources res = getResources();
				if (smell == 0) {
					mStatusSmellOrHumidity = String.valueOf(smell);
					TextView smellText = (TextView) findViewById(R.id.home_observ_smell);
					smellText.setText(res.getString(R.string.home_main_smell_not_exist));
				} else if (smell == 1) {
					mStatusSmellOrHumidity = String.valueOf(smell);
					TextView smellText = (TextView) findViewById(R.id.home_observ_smell);
					smellText.setText(res.getString(R.string.home_main_smell_exist));
				} else {
					TextView smellText = (TextView) findViewById(R.id.home_observ_smell);
					smellText.setText("--");
				}
			} else if (cocorobo.isV2Model()){
				// アイコンを切り替え
				TextView tvSmellOrHumidityTitle = (TextView) findViewById(R.id.home_observ_smell_title);
				tvSmellOrHumidityTitle.setText(R.string.home_main_humidity);
				ImageView ivSmellOrHumidityIcon = (ImageView) findViewById(R.id.home_observ_smell_icon);
				ivSmellOrHumidityIcon.setImageResource(R.drawable.main_name_humidity);
				// 湿度センサー情報を表示
				int humidity = getIntent().getIntExtra("Humidity", -1);
				TextView tvSmellOrHumidity = (TextView) findViewById(R.id.home_observ_smell);
				// Example: 55 is shown as "55" with the percent sign; -1 (no extra) or 120 show
				// "--" and leave the diary value null.
				if (0 <= humidity && humidity <= 100) {
					// 表示するデータが 0%以上100%以下の場合
					mStatusSmellOrHumidity = String.valueOf(humidity);
					tvSmellOrHumidity.setText(mStatusSmellOrHumidity);
				} else {
					// 表示するデータが 0%未満か100%より大きい場合
					tvSmellOrHumidity.setText("--");
				}
				findViewById(R.id.home_observ_humidity_percent).setVisibility(View.VISIBLE);
			}
			// 匂いも湿度も取得できない場合 匂い表示部を非表示にする.
			else {
				// INVISIBLE hides the block but keeps its space in the layout.
				findViewById(R.id.home_observ_smell_layout).setVisibility(View.INVISIBLE);
			}

			// Handles messages posted by doInBackground; arg1 is the loop index, so indexes
			// outside 0 to 3 are dropped, and each accepted one adds a cache path and redraws the
			// grid.
			handleShowPicture = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int imageHandleNum = msg.arg1;
					if (imageHandleNum >= 0 && imageHandleNum < MAX_IMAGE_NUM) {
						String dir = getCacheDir().toString();
						imageList.add(dir + "/" + imageHandleNum);
						imageGridAdapter.notifyDataSetChanged();
					}
				}
			};

			// Start of a fresh round: no task has ended yet, and the task must still query the
			// dock status.
			isEndTask = false;
			dockStatus = STATUS_NOT_FROM_DOCK;
			// Clicks stay off until pictures arrive; the helpers reach only grid children that are
			// currently attached.
			setImageClickListener(null);
			setImageLongClickListener(null);
		}
	}

	@Override
	public void onResume() {
		// Cleared before the superclass resumes; this method starts polling itself only once the
		// picture task has ended.
		isAllowedStartingPollingThread = false;
		super.onResume();
		if (cocorobo != null) {
			if (isEndTask) {
				// 画像取得タスクが終了していた場合は、再開時にポーリング処理に入る
				startPollingThread();
			} else {
				// Undoes the flag set by actionScreenOff before any new request is made.
				cocoroboApi.isCanceled = false;
				// An interrupt dialog still on screen is not shown twice; a later interruption,
				// such as one of a retried capture, gets a new one.
				if (isInterrupt && (dialog == null || !dialog.isShowing())) {
					// ユーザーによるUI操作が行われたタイミングでは、取得した画像に対する処理を選択してもらう
					isInterrupt = false;
					// Kept in the field so a later resume can test isShowing.
					dialog = createInterruptAlertDialog();
					dialog.show();
				} else {
					// アプリケーション起動時or撮影続行時
					isInterrupt = false;
					// The wifi lock is taken before capturing; onPostExecute and onCancelled
					// release it.
					onWifiLock(true);					
					// A task already exists when resuming during or after a round, for example
					// while a retry dialog is up; then only the photo clicks are re-enabled.
					if (getPictureTask == null) {
						getPictureTask = new GetPictureTask(cocorobo);
						getPictureTask.execute();
					} else {
						setImageClickListener(this);
						setImageLongClickListener(this);
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the capture, and isInterrupt turns the endProcess call in onCancelled
		// into a no-op, so an unfinished round is settled through the interrupt dialog on return.
		if (getPictureTask != null) {
			getPictureTask.stopObserve();
			isInterrupt = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isEnd = false;
		// Back is consumed here, returning true, and handled by backProcess.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backProcess();
			isEnd = true;
		} else {
			isEnd = super.onKeyDown(keyCode, event);
		}
		return isEnd;
	}

	@Override
	protected void backProcess() {
		stopPollingThread();

		// dismiss cancels the task and finishes when nothing was taken; isInterrupt is set before
		// onCancelled runs on the main thread, so partial pictures are not saved.
		if (getPictureTask != null) {
			getPictureTask.dismiss();
			isInterrupt = true;
		}
		ActivityLoader.isActivityChanging = true;
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early for a missing robot; the log reports how many files
		// remain in the cache directory.
		if(imageManager != null){
			imageManager.deleteCache();
			Log.i(TAG, "After save image: cache image num = " + getCacheDir().list().length);			
		}
	}

	/**
	 * 右回り(時計回り)回転のコマンドを実行します。
	 */
	private boolean onExecuteRightRotation(String cgiUrl, String phoneMACAddress) {
		// Sends the same drive command once more when isResFailedCode flags the first result; only
		// a final 0 counts as success, and a JSONException gives false, which ends the picture
		// loop.
		boolean isSucceed = false;
		try {
			int result = cocoroboApi.controlDrive(cgiUrl, phoneMACAddress, "3", 90);
			if (isResFailedCode(result)) {
				result = cocoroboApi.controlDrive(cgiUrl, phoneMACAddress, "3", 90);
			}
			
			switch (result) {
			case 0:
				isSucceed = true;
				break;
			}
		} catch(JSONException e) {
			Log.e(TAG, "onExecuteRightRotation: " + e.toString());
		}
		return isSucceed;
	}

	/**
	 * Example: portrait width 1080 gives (int)(1080 * 0.48) = 518 pixels; landscape width 1920
	 * gives (int)441.6 = 441.
	 */
	private int getItemLength() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int length;
		if (isLandscape()) {
			length = (int)(width * ITEM_SCALE_LANDSCAPE);
		} else {
			length = (int)(width * ITEM_SCALE_PORTRAIT);
		}
		return length;
	}

	/**
	 * 取得した画像を保存し、日記に記録します。
	 */
	private void endProcess() {
		// Interrupted rounds reach this point only after onResume has cleared isInterrupt and the
		// user chose to keep the pictures.
		if (!isInterrupt) {
			Date date = new Date();
			DateTime dt = new DateTime(this, date);
			// The time part uses pattern HHmm, so 14:05 gives "1405"; the same string names the
			// saved files that the click handlers open later.
			dateString = dt.getDateString(true) + dt.getTimeString("HHmm");		// 時刻は、画像を保存した時刻
			boolean isSucceedSaveImage = imageManager.saveImages(dateString, gotImageNum);
			Log.i(TAG, "Before save image: cache image num = " + getCacheDir().list().length);
			// The diary entry is recorded whether or not saveImages succeeded; the result only
			// decides which notice is shown.
			DiaryQuery diaryQuery = new DiaryQuery(this, cocorobo.uID_CocoroboMACAddress);
			diaryQuery.recordPhotoDiary(
					DiaryItem.ACTION_ID_OBSERVATION,
					mStatusTemperature,
					mStatusSmellOrHumidity, 
					imageManager.getPictureFilePath());			// 画像ファイルのファイルパスを記録する

			// 画像保存の通知
			if (isSucceedSaveImage) {
				String showString = getString(R.string.home_observe_save_image);
				showNotification(showString);
			} else {
				createFailedSaveImageAlertDialog().show();
			}

			// Dropping the task lets a later onResume or retry start a fresh one.
			getPictureTask = null;

			// ポーリング処理を再開する
			startPollingThread();
		}
	}

	/**
	 * getChildAt returns null beyond the attached children, and those are skipped; passing null
	 * turns clicks off.
	 */
	private void setImageClickListener(View.OnClickListener listener) {
		for (int i = 0; i < MAX_IMAGE_NUM; i++) {
			View view = imageGrid.getChildAt(i);
			if (view != null) {
				view.setOnClickListener(listener);
			}
		}
	}

	private void setImageLongClickListener(View.OnLongClickListener listener) {
		for (int i = 0; i < MAX_IMAGE_NUM; i++) {
			View view = imageGrid.getChildAt(i);
			if (view != null) {
				view.setOnLongClickListener(listener);
			}
		}	
	}

	/**
	 * 通知領域に通知を表示します。
	 * @param notificationText 通知する文字列
	 */
	public void showNotification(String notificationText) {
		// The Ticker is created on first use and reused.
		if (ticker == null) {
			ticker = new Ticker(this);
		}
		ticker.showNotification(notificationText, false);
	}
	
	/**
	 *  画像の保存に失敗した場合に、エラーを通知します。
	 */
	public AlertDialog createFailedSaveImageAlertDialog() {
		CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);
		// No reaction is attached to the button or to cancel, so the dialog only reports the
		// failure.
		CustomDialogBuilder.OnReactionListener onCancelListener = null;
		alertDialog.setPositiveButton(onCancelListener);
		alertDialog.setOnCancelListener(onCancelListener);
		String alertMessage = getString(R.string.home_observe_failed_save_image);
		alertDialog.setAlertMessage(alertMessage);
		return alertDialog.create();
	}
	
	/**
	 * ココロボの起動や通信状況への問題等で写真を取得できなかった場合にアラートダイアログを表示する
	 * @param getImageCode code 0 の場合は、1枚も取得できなかった
	 * 				     code 1 の場合は、1枚以上4枚未満の画像を取得できた
	 */
	public AlertDialog createFailedGetImageAlertDialog(int getImageCode) {
		CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);

		CustomDialogBuilder.OnReactionListener onReactionListener = null;
		CustomDialogBuilder.OnReactionListener onCancelListener = null;
		int alertMessageId = R.string.home_observe_alert_get_no_picture;
		// With no picture, both OK and cancel finish the activity.
		if (getImageCode == NO_IMAGE) {    // ココロボの起動や通信状況への問題等で写真を取得できなかった場合にAlertを表示
			onReactionListener = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					ActivityLoader.isActivityChanging = true;
					finish();
				}
			};
		} else if (getImageCode == ANY_IMAGE) {	// 4枚の画像取得を行わなかった場合にAlertを表示
			alertMessageId = R.string.home_observe_alert_get_any_picture;
			onCancelListener = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					endProcess();
					isEndTask = true;
				}
			};
		} else {
			// Codes other than the two above pick the message by gotImageNum, and cancelling saves
			// through endProcess.
			if (gotImageNum == 0) {
				alertMessageId = R.string.home_observe_alert_interrupt_no_image;
			} else {
				alertMessageId = R.string.home_observe_alert_interrupt;
			}
			onCancelListener = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					endProcess();
				}
			};
		}
		// With no picture there is nothing to keep, so only one button is offered; otherwise yes
		// retries and no saves the partial set.
		if (getImageCode == NO_IMAGE || gotImageNum == 0) {
			alertDialog.setPositiveButton(onReactionListener);
			alertDialog.setOnCancelListener(onReactionListener);
		} else {
			String yes = getString(R.string.alert_yes);
			String no = getString(R.string.alert_no);
			alertDialog.setPositiveButton(yes, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the list brings the placeholders back; the new task resets
							// gotImageNum in onPreExecute and writes cache names from 0 again.
							imageList.clear();
							imageGridAdapter.notifyDataSetChanged();
							getPictureTask = new GetPictureTask(cocorobo);
							getPictureTask.execute();
						}
					});
			alertDialog.setNegativeButton(no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							endProcess();
							isEndTask = true;
						}
					});
			alertDialog.setOnCancelListener(onCancelListener);
		}

		String alertMessage = getString(alertMessageId);
		alertDialog.setAlertMessage(alertMessage);
		return alertDialog.create();
	}

	/**
	 * 画像取得が中断された場合にアラートダイアログを表示する
	 */
	public AlertDialog createInterruptAlertDialog() {
		// Keyed only on gotImageNum: with none, OK or cancel finishes; with some, yes retries four
		// new pictures, while no or cancel saves what was taken and marks the task ended.
		int alertMessageId = R.string.home_observe_alert_interrupt_no_image;
		CustomDialogBuilder alertDialog = new CustomDialogBuilder(this);
		CustomDialogBuilder.OnReactionListener onReactionListener = null;
		CustomDialogBuilder.OnReactionListener onCancelListener = null;
		if (gotImageNum == 0) { 
			onReactionListener = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					ActivityLoader.isActivityChanging = true;
					finish();
				}
			};
			alertMessageId = R.string.home_observe_alert_interrupt_no_image;
		} else {
			alertMessageId = R.string.home_observe_alert_interrupt;
			onCancelListener = new CustomDialogBuilder.OnReactionListener() {
				public void reaction() {
					endProcess();
					isEndTask = true;
				}
			};
		}
		if (gotImageNum == 0) {
			alertDialog.setPositiveButton(onReactionListener);
			alertDialog.setOnCancelListener(onReactionListener);
		} else {
			String yes = getString(R.string.alert_yes);
			String no = getString(R.string.alert_no);
			alertDialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					imageList.clear();
					imageGridAdapter.notifyDataSetChanged();
					getPictureTask = new GetPictureTask(cocorobo);
					getPictureTask.execute();
				}
			});
			alertDialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					endProcess();
					isEndTask = true;
				}
			});
			alertDialog.setOnCancelListener(onCancelListener);
		}
		String alertMessage = getString(alertMessageId);
		alertDialog.setAlertMessage(alertMessage);
		return alertDialog.create();
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < MAX_IMAGE_NUM; i++) {
			// The clicked view is matched against the grid children to find its cell index.
			if (view.equals(imageGrid.getChildAt(i))) {
				int clickedImageNumber = i + 1;
				// In portrait, cells 3 and 4 are swapped as in getView, so the bottom-right child
				// (i = 3) opens picture 3.
				if (!isLandscape()) {
					if (clickedImageNumber == 3) {
						clickedImageNumber = 4;
					} else if (clickedImageNumber == 4) {
						clickedImageNumber = 3;
					}
				}

				// Requires that the picture has arrived; the file opened is the saved copy named
				// from dateString, not the cache entry.
				if (clickedImageNumber - 1 < imageList.size() && imageList.get(clickedImageNumber - 1) != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					String filePath = imageManager.filePath + dateString + "-" + clickedImageNumber + ".jpg";
					Log.d(TAG, "Send Uri: " + filePath);
					File file = new File(filePath);
					intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
					startActivity(intent);
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		for (int i = 0; i < MAX_IMAGE_NUM; i++) {
			if (view.equals(imageGrid.getChildAt(i))) {
				int number = i + 1;
				if (!isLandscape()) {
					if (number == 3) {
						number = 4;
					} else if (number == 4) {
						number = 3;
					}
				}

				// Same cell-to-picture mapping as onClick; the saved file is offered to other apps
				// through a chooser.
				if (number - 1 < imageList.size() && imageList.get(number - 1) != null) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					Uri uri = Uri.parse("file://" + imageManager.filePath + dateString + "-" + number + ".jpg");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					String title = getString(R.string.home_observe_share);
					startActivity(Intent.createChooser(intent, title));
				}
			}
		}
	    // Returning true consumes the long press, so no click follows it.
	    return true;
	}
	
	/**
	 * ココロボの動作状態を取得し、充電台から開始したかどうかを判定する
	 */
	private void onExecuteGetMovingStatus(String cgiUrl, String phoneMacAddress) {
		// Example: a reply equal to MOVING_STATUS_STOP_DOCK gives FROM_DOCK, another number gives
		// NOT_FROM_DOCK, and text that is not a number, including null, throws
		// NumberFormatException and gives ERROR.
		String statusString = cocoroboApi.getMovingStatus(cgiUrl, phoneMacAddress);
		try {
			int movingStatus = Integer.parseInt(statusString);
			if (movingStatus == Integer.parseInt(CocoroboCGIApi.MOVING_STATUS_STOP_DOCK)) {
				dockStatus = STATUS_FROM_DOCK;
			} else {
				dockStatus = STATUS_NOT_FROM_DOCK;
			}
		} catch (NumberFormatException e) {
			dockStatus = STATUS_ERROR;
		}
	}
	
	public void actionScreenOff() {
		super.actionScreenOff();
		// Only an unfinished round is stopped; isInterrupt is set before cancel so onCancelled
		// does not save, and the next onResume shows the interrupt dialog.
		if (gotImageNum < MAX_IMAGE_NUM) {
			// 画像取得が終了前にスリープになった場合に、一度取得を中断する
			cocoroboApi.isCanceled = true;
			isInterrupt = true;
			if (getPictureTask != null) {
				getPictureTask.quitDialog();
				getPictureTask.cancel(true);
				getPictureTask = null;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Size and columns follow the new orientation, and the refresh makes getView apply them
		// and the portrait swap.
		itemLength = getItemLength();
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			imageGrid.setNumColumns(2);
		} else {
			imageGrid.setNumColumns(4);
		}
		imageGridAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Builds a new ImageView on each call; a cell shows a cached photo once imageList reaches its
	 * mapped position, and a placeholder until then.
	 */
	private class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (firstImageList == null) ? 0 : firstImageList.size();
		}

		@Override
		public Object getItem(int pos) {
			if (firstImageList != null && pos >= 0 && pos < firstImageList.size()) {
				return firstImageList.get(pos);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// In portrait the pictures run top-left, top-right, bottom-right, bottom-left, so
			// position 3 shows picture index 2.
			if (!isLandscape()) {
				if (pos == 2) {
					pos = 3;
				} else if (pos == 3){
					pos = 2;
				}
			}

			ImageView imageView;
			// With three pictures in portrait, position 2 maps to 3 and keeps its placeholder,
			// while position 3 maps to 2 and shows the third picture.
			if (pos < imageList.size()) {
				imageView = new ImageView(getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new GridView.LayoutParams(itemLength, itemLength));
				Bitmap bmp = imageManager.loadCacheImage(itemLength, pos);
				imageView.setImageBitmap(bmp);
				// Only photo cells get listeners; placeholders stay unclickable.
				imageView.setOnClickListener(ObservationActivity.this);
				imageView.setOnLongClickListener(ObservationActivity.this);
			} else {
				imageView = new ImageView(getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new GridView.LayoutParams(itemLength, itemLength));
				imageView.setImageResource(firstImageList.get(pos));
			}
			return imageView;
		}
	}

	
	/**
	 * One capture round: onPreExecute prepares the UI and locks, doInBackground turns and fetches,
	 * and onPostExecute or onCancelled then releases the locks and settles the result.
	 */
	private class GetPictureTask extends AsyncTask<Void, Void, Void>  {
		private String cgiUrl;
		private String macAddress;
		ProgressDialog progressDialog;

		/**
		 * URL and phone address are copied once; PictureGetter reads them again from cocorobo for
		 * each picture.
		 */
		public GetPictureTask(COCOROBOInfo cocorobo) {
			cgiUrl = cocorobo.getCgiUrl();
			macAddress = cocorobo.PhoneMACAddress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setImageClickListener(null);
			setImageLongClickListener(null);
			progressDialog = new ProgressDialog(ObservationActivity.this);
			progressDialog.setMessage(getString(R.string.home_observe_get_image));
			// Cancelling the progress dialog, by back or its Cancel button, calls dismiss and
			// marks the task ended; onCancelled then saves any pictures already taken.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dismiss();
					isEndTask = true;
				}
			});
			String cancelString = ObservationActivity.this.getString(R.string.alert_cancel);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
							isEndTask = true;
						}
					});
			progressDialog.show();

			// スクリーンオフを防ぐ
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The dim wake lock is held for the whole round and released in onPostExecute or
			// onCancelled.
			wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TAG");
			wakelock.acquire();

			// Reset here so a retry counts from zero.
			gotImageNum = 0;
		}
		
		@Override
		protected Void doInBackground(Void... v) {
			// Only FROM_DOCK is kept between rounds, so a retry after starting from the dock still
			// docks afterwards without asking again.
			if (dockStatus != STATUS_FROM_DOCK) {
				onExecuteGetMovingStatus(cgiUrl, macAddress);
			}
			if (dockStatus != STATUS_ERROR) {

				// 画像の枚数だけ画像取得と保存を繰り返す
				for (int index = 0; index < MAX_IMAGE_NUM; index++) {
					// Each pass checks cancellation, turns, checks again, fetches, caches and
					// posts; a failed turn or fetch returns early, leaving gotImageNum at the
					// pictures cached so far.
					if (isCancelled()) {
						dismiss();
						return null;
					}
					boolean isSucceedRotation = onExecuteRightRotation(
							cgiUrl, macAddress);
					if (!isSucceedRotation) {
						return null;
					}
					if (isCancelled()) {
						dismiss();
						return null;
					}
					PictureGetter pg = new PictureGetter(cocorobo.getCgiUrl(), cocorobo.PhoneMACAddress);
					Bitmap bmp = pg.getPicture();
					if (bmp == null) {
						Log.e(TAG, "Failed to get picture");
						return null;
					}
					
					// The cache name uses gotImageNum, which equals index here because both start
					// at 0 and advance together; the handler rebuilds the path from the index.
					String cacheCamera = String.valueOf(gotImageNum);
					imageManager.saveImageCache(cacheCamera, bmp, Bitmap.CompressFormat.JPEG);
					gotImageNum++;
					Message imageMessage = new Message();
					imageMessage.arg1 = index;
					handleShowPicture.sendMessage(imageMessage);
				}
				// Reached only when all four passes succeeded; a failure code is retried once, and
				// the second result is not checked.
				if (dockStatus == STATUS_FROM_DOCK) {
					int result = cocoroboApi.goHomeAndDock(cgiUrl, macAddress);
					if (isResFailedCode(result)) {
						cocoroboApi.goHomeAndDock(cgiUrl, macAddress);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after a normal finish; for example, 2 pictures show the
			// ANY_IMAGE dialog and 4 are saved directly.
			quitDialog();
			if (wakelock != null) {
				wakelock.release();
			}
			onWifiLock(false);
			if (gotImageNum == 0) {
				createFailedGetImageAlertDialog(NO_IMAGE).show();
			} else if (gotImageNum < MAX_IMAGE_NUM) {
				createFailedGetImageAlertDialog(ANY_IMAGE).show();
			} else {
				endProcess();
				isEndTask = true;
			}
		}

		private void quitDialog() {
			// Dismisses only a showing dialog and clears the field, so repeated calls do nothing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		public void dismiss() {
			quitDialog();
			cancel(true);
			// With no picture and no interruption there is nothing to save, so the activity
			// closes.
			if (gotImageNum == 0 && !isInterrupt) {
				ActivityLoader.isActivityChanging = true;
				ObservationActivity.this.finish();
			}
		}

		/**
		 * Cancels without closing the activity; callers set isInterrupt themselves.
		 */
		public void stopObserve() {
			quitDialog();
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			if (wakelock != null) {
				wakelock.release();
			}
			onWifiLock(false);
			if (gotImageNum != 0) {
				endProcess();
			}
		}
	}
}
