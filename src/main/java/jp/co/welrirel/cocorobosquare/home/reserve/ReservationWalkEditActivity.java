/*
 * Edits the walk time for one weekday, chosen by the DAY extra. onResume takes the shared
 * ReservationData.data object and shows that day's reserved time, or the current clock time when
 * the day is unreserved. The two NumberPickers feed mDisplayTime through text watchers, and
 * mDisplayTime drives the time label. Update writes the picker time into the shared data, and
 * delete writes -1; either way the whole timer is sent on a worker thread. On success the screen
 * shows a toast and returns to the list; on failure it restores the old values and accepts taps
 * again. On a rotation, the views are re-inflated into the same mainLayout and rebound.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.common.NumberPicker;

/**
 * お散歩予約編集画面
 * @hide
 */
public class ReservationWalkEditActivity extends MenuActivity implements View.OnClickListener {

	/**
	 * Captured once in onCreate; getLayoutContents uses it as the initial value of both pickers,
	 * including after a rotation.
	 */
	private Time mNowTime;
	/**
	 * Holds the time being edited; it lives outside the views, so it survives a layout rebuild.
	 */
	private Time mDisplayTime;
	
	private TextView textDay;
	private TextView textTime;
	private Button btnUpdate;
	private Button btnDelete;
	/**
	 * Indexes both the week names and the hour/min arrays; it is 0 when the DAY extra is missing.
	 */
	private int dayOfWeek;
	private LinearLayout mainLayout;
	
	/** 予約時刻「時」設定用ピッカー */
	private NumberPicker mHourNumberPicker;
	/** 予約時刻「分」設定用ピッカー */
	private NumberPicker mMinuteNumberPicker;
	
	/**
	 * Set false while a send is in flight, so taps on update or delete are ignored until the
	 * result is handled.
	 */
	private boolean isClickable;
	/**
	 * A single toast is reused; its text is set just before each show.
	 */
	private Toast toast;

	/**
	 * Chooses between the update and the register success text after a send.
	 */
	private boolean isShowingUpdateButton;
	
	/**
	 * 予約スケジュール削除の確認ダイアログ
	 */
	private AlertDialog dialogDeleteSchedule;
	
	private COCOROBOInfo cocorobo;
	/** CocoroboCGIApiクラスのインスタンス */
	private CocoroboCGIApi cocoroboApi;
	/**
	 * The same object as ReservationData.data. The hour and min values written here stay in it
	 * only when sending succeeds.
	 */
	private ReservationData data;

	
	/**
	 * onCreateイベントハンドラ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* LayoutInflaterの生成 */
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* メインレイアウトの取得 */
		if (isLandscape()) {
			/* 横向きの場合 */
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_reserve_walk_edit_land, null);
		}
		else {
			/* 縦向きの場合 */
			mainLayout = (LinearLayout) inflater.inflate(R.layout.home_reserve_walk_edit, null);
		}
		// Kept as a field so onConfigurationChanged can refill the same root view.
		setContentView(mainLayout);
		
		/* COCOROBO情報を取得します */
		cocorobo = getCocorobo();
		if (cocorobo == null) {
			moveModeSelectDisplay();
			return;
		}
		
		/* CocoroboCGIApiクラスのインスタンスを取得します */
		cocoroboApi = getCocoroboApi();
		
		// Created with empty text; deleteSchedule and updateSchedule set the real text.
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		isClickable = true;
			
		mNowTime = new Time();
		mNowTime.setToNow();
		mDisplayTime = new Time();
		// mDisplayTime starts at now; setTime replaces it in onResume.
		mDisplayTime.set(mNowTime);
		
		/* レイアウト内のコンテンツの取得 */
		getLayoutContents();
		
		/* BATTERYの取得 */
		Intent it = getIntent();
		batteryLevel = it.getIntExtra("BATTERY", -1);
		updateBatteryImage(batteryLevel);
		
		// The weekday index, taken from the list row position.
		dayOfWeek = it.getIntExtra("DAY", 0);
	}
	
	/**
	 * onResumeイベントハンドラ
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		/* COCOROBO情報の確認 */
		if(cocorobo == null) {
			return;
		}
		
		// data is read here, not in onCreate, so setTime and isReserved below need
		// ReservationData.data to be set by the list screen.
		data = ReservationData.data;
		setTime();
		if (data.isReserved(dayOfWeek)) {
			isShowingUpdateButton = true;
			btnUpdate.setText(R.string.home_reserve_walk_update);
		} else {
			isShowingUpdateButton = false;
			btnUpdate.setText(R.string.home_reserve_walk_regist);
			// An unreserved day has nothing to delete, so the delete button is hidden.
			btnDelete.setVisibility(View.GONE);
		}
	}
	
	/**
	 * onPauseイベントハンドラ
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Rebuilds the views for the new orientation without restarting the activity. It relies on
	 * data from onResume and on the edited time kept in mDisplayTime.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/* 縦横の向き */
		int orientation = newConfig.orientation;

		/* LayoutInflaterの生成 */
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* メインレイアウト以下のビューをすべて削除する */
		mainLayout.removeAllViews();

		/* リソースの読み込みと読み込んだ結果の格納 */
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			/* 縦向きの場合 */
			inflater.inflate(R.layout.home_reserve_walk_edit, mainLayout);
		}
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			/* 横向きの場合 */
			inflater.inflate(R.layout.home_reserve_walk_edit_land, mainLayout);
		}
		else {
			/* 縦向きの場合と見なして処理を行う */
			inflater.inflate(R.layout.home_reserve_walk_edit, mainLayout);
		}

		/* レイアウト内のコンテンツの取得 */
		getLayoutContents();
		
		// The freshly inflated buttons need the register or update label set again.
		if (data.isReserved(dayOfWeek)) {
			isShowingUpdateButton = true;
			btnUpdate.setText(R.string.home_reserve_walk_update);
		} else {
			isShowingUpdateButton = false;
			btnUpdate.setText(R.string.home_reserve_walk_regist);
			btnDelete.setVisibility(View.GONE);
		}
		String strDay = getResources().getStringArray(R.array.home_reserve_walk_week)[dayOfWeek];
		textDay.setText(strDay);
		// getLayoutContents has just reset the pickers to mNowTime, so the edited time is put back
		// here.
		mHourNumberPicker.setValue(mDisplayTime.hour);
		mMinuteNumberPicker.setValue(mDisplayTime.minute);
		
		setTimeText();
		updateBatteryImage(batteryLevel);
		startPollingThread();
	}
	
	/**
	 * time設定(初期)
	 */
	private void setTime() {
		// An out-of-range day leaves the pickers and labels at their initial values.
		if (ReservationData.SUNDAY <= dayOfWeek && ReservationData.SATURDAY >= dayOfWeek) {
			String strDay = getResources().getStringArray(R.array.home_reserve_walk_week)[dayOfWeek];
			int hour;
			int min;
			if (data.isReserved(dayOfWeek)) {
				hour = data.hour[dayOfWeek];
				min = data.min[dayOfWeek];
			} else {
				// An unreserved day starts from the current clock time.
				Calendar cal = Calendar.getInstance();
				hour = cal.get(Calendar.HOUR_OF_DAY);
				min = cal.get(Calendar.MINUTE);
			}
			mDisplayTime.hour = hour;
			mDisplayTime.minute = min;
			mHourNumberPicker.setValue(hour);
			mMinuteNumberPicker.setValue(min);
			textDay.setText(strDay);
			// 表示更新
			setTimeText(hour, min);
		}	
	}

	/**
	 * 「時:分」を現在の変数から読み込み、textTimeに設定する
	 */
	private void setTimeText() {
		// Shows mDisplayTime as two-digit fields; for example, 7 and 5 show as "07:05".
		int hour = mDisplayTime.hour;
		int min = mDisplayTime.minute;
		setTimeText(hour, min);
	}
	
	/**
	 * 「時:分」を引数より設定する
	 * @param hour 時
	 * @param min 分
	 */
	private void setTimeText(int hour, int min) {
		// 二桁表示で設定
		textTime.setText(String.format("%02d:%02d", hour, min));
	}
	
	/**
	 * 全てのリソースを取得します
	 */
	private void getLayoutContents() {

		/* レイアウト内のコンテンツの取得 */
		textDay = (TextView)mainLayout.findViewById(R.id.home_reserve_walk_edit_text_day);
		textTime = (TextView)mainLayout.findViewById(R.id.home_reserve_walk_edit_text_time);
		btnUpdate = (Button)mainLayout.findViewById(R.id.home_reserve_walk_edit_button_update);
		btnDelete = (Button)mainLayout.findViewById(R.id.home_reserve_walk_edit_button_delete);

		/* メニューバーの設定を行います */
		super.setMenuBar((MenuBar)mainLayout.findViewById(R.id.home_reserve_walk_edit_menu));
		// The menu bar is looked up inside mainLayout, so it is bound again after each rebuild.
		super.changeButtonFocus(MenuBar.BTN_YOYAKU);
		
		/* 削除・更新ボタンのリスナを設定します */
		btnDelete.setOnClickListener(this);
		// Both buttons go to onClick(View), which tells them apart by identity.
		btnUpdate.setOnClickListener(this);
		
		//リスナー設定
		mHourNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_walk_picker_hour);
		// The hour picker is limited to 0–23; the watcher below keeps mDisplayTime in step with
		// it.
		mHourNumberPicker.initValue(0, 23, mNowTime.hour);
		mHourNumberPicker.setValueChangeListener(
				new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void afterTextChanged(Editable s) {
					// afterTextChanged passes the picker's current text, which may not parse as a
					// number.
					onReserveHourChanged(s);
				}
	   	});
	   	mMinuteNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_walk_picker_minute);
		mMinuteNumberPicker.initValue(0, 59, mNowTime.minute);
		mMinuteNumberPicker.setValueChangeListener(
				new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}
				@Override
				public void afterTextChanged(Editable s) {
					onReserveMinuteChanged(s);
				}
	   	});
	}
	
	/**
	 * 予約時刻「時」変更時の動作
	 * @param s Picker に入力された文字列
	 */
	private void onReserveHourChanged(CharSequence s) {
		int hour;
		try {
			// Text that cannot be parsed counts as the current hour, so nothing changes.
			hour = Integer.parseInt(String.valueOf(s));
		} catch (NumberFormatException e) {
			hour = mDisplayTime.hour;
		}
		
		if (hour != mDisplayTime.hour) {
			if (0 <= hour && 23 >= hour) {
				mDisplayTime.hour = hour;
				setTimeText();
			} else {
				/* 範囲外の場合は元の値に戻します */
				hour = mDisplayTime.hour;
				// Out-of-range text such as 25 is replaced by the kept hour; this fires the
				// watcher again with an equal value, which does nothing.
				mHourNumberPicker.setValue(hour);
			}
		}
	}
	
	/**
	 * 予約時刻「分」変更時の動作
	 * @param s Picker に入力された文字列
	 */
	private void onReserveMinuteChanged(CharSequence s) {
		int minute;
		try {
			minute = Integer.parseInt(String.valueOf(s));
		} catch (NumberFormatException e) {
			minute = mDisplayTime.minute;
		}
		
		if (minute != mDisplayTime.minute) {
			if (0 <= minute && 59 >= minute) {
				// s parsed successfully above, so this equals minute.
				mDisplayTime.minute = Integer.parseInt(String.valueOf(s));
				setTimeText();
			} else {
				/* 範囲外の場合は元の値に戻します */
				minute = mDisplayTime.minute;
				mMinuteNumberPicker.setValue(minute);
			}
		}
	} 
	
	/**
	 * オプションメニューが選択された時に呼び出されます。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* メニューボタンを取得します */
		String menuButtonName = item.getTitle().toString();
		
		// Only the item titled with the app name returns to the list; the event counts as handled
		// in every case.
		if (menuButtonName.equals(getString(R.string.app_name))) {
			callReservationWalkActivity();
		}
		return true;
	}
	
	/**
	 *  APIに予約情報を送信し、予約情報を設定します。
	 * @return authState 認証状態
	 */
	private int onExecuteSetTimer() {
		/* CgiのURL取得 */
		String cgiUrl = cocorobo.getCgiUrl();
		/* Macアドレス取得 */
		String macAddress = cocorobo.PhoneMACAddress;
		
		/* 予約情報をAPIに送信し、予約情報を設定します */
		int authState = cocoroboApi.setTimer(cgiUrl, macAddress, data);
		
		/* 失敗コードの場合は再度予約情報を設定します */
		if(isResFailedCode(authState)) {
			// A failure code gets exactly one retry; the second result is returned.
			authState = cocoroboApi.setTimer(cgiUrl, macAddress, data);
		}
		
		return authState;
	}
	
	/**
	 *  お散歩予約一覧画面に遷移します。
	 */
	private void callReservationWalkActivity() {
		ActivityLoader.call(this, ReservationWalkActivity.class, batteryLevel);
		// finish() keeps this screen from staying under the list.
		finish();
	}
	
	/**
	 * 削除確認ダイアログを表示させます。
	 */
	public void showDeleteScheduleDialog() {

		/* 既に表示しているか否か判断します。既に表示中の場合表示しません */
		if (dialogDeleteSchedule != null && dialogDeleteSchedule.isShowing() == true) {
			// Once created, the dialog is reused; a second tap while it is shown does nothing.
			return;
		}
		
		/* ダイアログを作成し、ダイアログ表示します */
		if (dialogDeleteSchedule != null) {
			dialogDeleteSchedule.show();
		}
		else {

			String alertMessage = getString(R.string.home_reserve_walk_edit_alert);

			
			/*
			 * アラートメッセージ・ボタンを定義して、
			 * ダイアログを作成します
			 */
			
			CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(ReservationWalkEditActivity.this);

			dialogBuilder.setAlertMessage(alertMessage);


			dialogBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
				/**
				 * 「はい」ボタン押下時の処理
				 *
				 */
				public void onClick(DialogInterface dialog, int whichButton) {
					// Choosing yes starts the delete; choosing no or cancelling only closes the
					// dialog.
					deleteSchedule();
				}
			});


			dialogBuilder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});


			dialogDeleteSchedule = dialogBuilder.create();

			dialogDeleteSchedule.show();
		}
	}
	
	/**
	 *  onClickイベントハンドラ
	 * @param v viewオブジェクト
	 */
	public void onClick(View v) {
		
	    // While a send is in flight, taps on either button are dropped.
	    if (isClickable) {
			/* 更新ボタンが押された場合 */
			if(v.equals(btnUpdate)) {
				updateSchedule();
			}
			/* 削除ボタンが押された場合 */
			else if (v.equals(btnDelete)) {
				showDeleteScheduleDialog();
			}	
		}
	}
	
	private void deleteSchedule() {
		// Blocks taps, then writes -1 for this day's hour and minute into the shared data. The old
		// values are saved so a failed send can restore them.
		isClickable = false;
		final int oldHour = data.hour[dayOfWeek];
		final int oldMin = data.min[dayOfWeek];
		data.hour[dayOfWeek] = -1;
		data.min[dayOfWeek] = -1;
		// The robot is asked on a worker thread, and its answer is handled on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// The whole data object is sent, with every day's time, not just this day's.
				final int authState = onExecuteSetTimer();
				runOnUiThread(new Runnable() {
					public void run() {
						/* 削除に成功した場合は、完了メッセージを画面に反映し、失敗した場合はエラーメッセージを生成します */
						if(isSuccessCode(authState)) {
							toast.setText(R.string.home_reserve_walk_edit_did_delete);
							toast.show();

							// 前画面に戻る
							callReservationWalkActivity();
						}
						else {
							// The robot still holds the day, so the shared data does too.
							data.hour[dayOfWeek] = oldHour;
							data.min[dayOfWeek] = oldMin;
							showErrorMessage(authState);
							isClickable = true;
						}
					}
				});
			}
		}).start();
		return;
	}
	
	private void updateSchedule() {
		// Blocks further taps until the send result has been handled on the UI thread.
		isClickable = false;
		final int oldHour = data.hour[dayOfWeek];
		final int oldMin = data.min[dayOfWeek];
		// The picker time is written into the shared data before it is sent, and taken back if
		// sending fails.
		data.hour[dayOfWeek] = mDisplayTime.hour;
		data.min[dayOfWeek] = mDisplayTime.minute;
		// The robot is asked on a worker thread, and its answer is handled on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final int authState = onExecuteSetTimer();
				runOnUiThread(new Runnable() {
					public void run() {
						/* 更新に成功した場合は、完了メッセージを画面に反映し、失敗した場合はエラーメッセージを生成します */
						if(isSuccessCode(authState)) {
							// The label chosen in onResume decides whether the toast says updated
							// or registered.
							if (isShowingUpdateButton) {
								toast.setText(R.string.home_reserve_walk_edit_did_update);
							} else {
								toast.setText(R.string.home_reserve_walk_edit_did_regist);
							}
							toast.show();

							// 前画面に戻る
							callReservationWalkActivity();
						}
						else {
							data.hour[dayOfWeek] = oldHour;
							data.min[dayOfWeek] = oldMin;
							showErrorMessage(authState);
							// Taps are allowed again only after a failure; on success the screen
							// leaves instead.
							isClickable = true;
						}
					}
				});
			}
		}).start();
		return;
	}
}
