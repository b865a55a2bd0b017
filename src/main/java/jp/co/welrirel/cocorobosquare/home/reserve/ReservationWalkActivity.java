/*
 * Shows the weekly walk reservations as one list row per weekday, and each row opens the edit
 * screen for that day. onCreate builds an Item for each name in the week string array, with a null
 * schedule. onResume asks the robot for its timer through the CGI API. Only when that succeeds
 * does it fill in each schedule, build the list and start polling. The fetched ReservationData is
 * handed to the edit screen through the static ReservationData.data, so both screens work on the
 * same object.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;

/**
 * お散歩予約一覧画面
 * @hide
 */
public class ReservationWalkActivity extends MenuActivity {
	
	/** COCOROBO情報 */
	private COCOROBOInfo cocorobo;

	/** CGI APIクラス */
	private CocoroboCGIApi cocoroboApi;
	
	/** CGI URL */
	private String cgiUrl;
	
	/** Macアドレス */
	private String macAddress;
	
	/**
	 * Holds the last successful fetch, or null when the fetch failed; onResume uses it only when
	 * it is non-null.
	 */
	private ReservationData reservationData;
	
	/**
	 * Set in onCreate; getView compares a row's schedule to this text to choose the register or
	 * edit label.
	 */
	private String strDoNotReserve;

	/**
	 * The index is the weekday index used by ReservationData and passed as DAY, so the week array
	 * must have entries from SUNDAY through SATURDAY.
	 */
	private Item[] items = null;
	
	/**
	 * お散歩予約アイテムクラス
	 */
	private class Item {
		/** 曜日 */
		String weekday;
		
		/** 予約時刻(表示用) */
		String schedule;
		
		/**
		 * Item クラスのコンストラクタ
		 * 各パラメータを渡すこと
		 * @param weekday 曜日
		 * @param schedule 予約時刻
		 */
		public Item(String weekday, String schedule) {
			this.weekday = weekday;
			this.schedule = schedule;
		}
	}
	
	/**
	 * リストアダプタ
	 */
	private class ListAdapter extends ArrayAdapter<Item> {
		LayoutInflater inflater;
		/**
		 * One holder field shared by all rows; getView reassigns it on every call before using it.
		 */
		Holder holder;
		
		/**
		 * ListAdapter クラスのコンストラクタ
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public ListAdapter(Context context, int textViewResourceId, Item[] objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				v = inflater.inflate(R.layout.home_reserve_walk_listview, null);
				TextView dayView = (TextView)v.findViewById(R.id.home_reserve_walk_list_day);
				TextView scheduleView = (TextView)v.findViewById(R.id.home_reserve_walk_list_schedule);
				Button editButton = (Button)v.findViewById(R.id.home_reserve_walk_list_button);
				
				holder = new Holder();
				holder.day = dayView;
				holder.schedule = scheduleView;
				holder.edit = editButton;
				// Storing the holder in the tag lets a recycled row skip the findViewById lookups.
				v.setTag(holder);
			} else {
				holder = (Holder)v.getTag();
			}
			
			Item item = getItem(position);
			
			holder.day.setText(item.weekday);
			holder.schedule.setText(item.schedule);
			// schedule is never null here, because the adapter is only created after
			// updateSchedule has filled every row.
			if (item.schedule.equals(strDoNotReserve)) {
				holder.edit.setText(R.string.home_reserve_walk_regist);
			} else {
				holder.edit.setText(R.string.home_reserve_walk_edit);
			}
			// The listener is set again on every bind, because a recycled row still carries the
			// listener for its previous position.
			holder.edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callReservationWalkEditActivity(position);
				}
			});
			return v;
		}
	}
	
	/**
	 * onCreateイベントハンドラ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_reserve_walk);

		/* COCOROBO情報の取得 */
		cocorobo = getCocorobo();
		// Without robot info, the other fields stay null; onResume checks cocorobo and stops
		// early.
		if(cocorobo == null) {
			moveModeSelectDisplay();
			return;
		}

		/* CocoroboCGIApiクラスのインスタンスを取得します */
		cocoroboApi = getCocoroboApi();
		
		/* CocoroboCgiIF用のURLを取得します */
		cgiUrl = cocorobo.getCgiUrl();
		
		/* モバイル機器のMACアドレスを取得します */
		macAddress = cocorobo.PhoneMACAddress;
		
		String[] weeks = getResources().getStringArray(R.array.home_reserve_walk_week);
		int max = weeks.length;
		items = new Item[max];
		for(int idx = 0; idx < max; idx++) {
			// The schedule stays null until updateSchedule fills it after a successful fetch.
			items[idx] = new Item(weeks[idx], null);
		}
		
		/**** 文字列取得系 ****/
		strDoNotReserve = getString(R.string.home_reserve_walk_do_not_walk);

		//メニューバーの設定
		super.setMenuBar((MenuBar)findViewById(R.id.home_reserve_walk_menu));
		super.changeButtonFocus(MenuBar.BTN_YOYAKU);
		
		/* BATTERYの取得 */
		batteryLevel = getIntent().getIntExtra("BATTERY", -1);
		// batteryLevel is -1 when the starting intent has no BATTERY extra.
		updateBatteryImage(batteryLevel);
	}
	
	/**
	 * onResumeイベントハンドラ
	 */
	@Override
	public void onResume() {
		// Cleared before super.onResume(); this screen starts polling itself, and only after a
		// successful fetch.
		isAllowedStartingPollingThread = false;
		super.onResume();
		/* COCOROBO情報の確認 */
		if(cocorobo == null) {
			return;
		}
		
		// No fetch is made while an error message is on screen.
		if (!isShowingErrorMessage()) {
			/* APIから予約情報を取得 */
			reservationData = onExecuteGetTimer(cgiUrl, macAddress);
			if (reservationData != null) {
				updateSchedule();
				createListView();
				startPollingThread();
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
		
		// Only the item titled with the app name leaves this screen; the event counts as handled
		// in every case.
		if (menuButtonName.equals(getString(R.string.app_name))) {
			callReservationActivity();
		}
		return true;
	}
	
	/**
	 * リストビューを生成します
	 */
	private void createListView() {
		ListView listView = (ListView)findViewById(R.id.home_reserve_walk_list);
		// The resource id is 0 because getView inflates its own row layout.
		ListAdapter listAdapter = new ListAdapter(this, 0, items);
		listView.setAdapter(listAdapter);
	}
	
	/**
	 *  APIから予約情報を取得します。
	 * @param cgiUrl CgiのURL
	 * @param macAddress Macアドレス
	 * @return 予約情報(取得に失敗した場合は null)
	 */
	private ReservationData onExecuteGetTimer(String cgiUrl, String macAddress) {	
		/* 予約情報を取得します */
		ReservationData reservationData = cocoroboApi.getTimer(cgiUrl, macAddress);
		
		/* 失敗コードの場合は再度取得を試みます */
		if(isResFailedCode(reservationData.authStatus)) {
			// A failure code gets exactly one retry; the second result is the one kept.
			reservationData = cocoroboApi.getTimer(cgiUrl, macAddress);
		}
		
		/* 取得に失敗した場合はエラーメッセージを生成し、
		 * 失敗コードの場合は前画面に戻ります */
		if(isSuccessCode(reservationData.authStatus)) {
			/* なにもしない */
		}
		else {
			// For any non-success code, the error is shown and null is returned; a failure code
			// also returns to the reservation screen.
			showErrorMessage(reservationData.authStatus);
			/* 失敗コードの場合は前画面に戻ります */
			if(isResFailedCode(reservationData.authStatus)) {
				callReservationActivity();
			}
			reservationData = null;
		}
		
		return reservationData;
	}
	
	/**
	 * Itemクラス群に予約情報を反映させます
	 */
	private void updateSchedule() {
		// Copies each day's time text into the row at the same index, or the no-walk text when
		// that day is unreserved.
		for (int idx = ReservationData.SUNDAY; idx <= ReservationData.SATURDAY; idx++) {
			if (reservationData.isReserved(idx)) {
				items[idx].schedule = reservationData.getTimeString(idx);
			} else {
				items[idx].schedule = strDoNotReserve;
			}
		}
	}
	
	/**
	 * お散歩編集画面に遷移します
	 * @param id 選択したリストの位置
	 */
	private void callReservationWalkEditActivity(int id) {
		Intent intent = new Intent(this, ReservationWalkEditActivity.class);
		intent.putExtra("BATTERY", batteryLevel);
		intent.putExtra("DAY", id);
		// The edit screen reads and modifies this same object, so the list must fetch again in
		// onResume to show the robot's state.
		ReservationData.data = reservationData;
		ActivityLoader.call(this, intent);
	}
	
	/**
	 * 「お散歩予約」画面に遷移します
	 */
	private void callReservationActivity() {
		ActivityLoader.call(this, ReservationActivity.class, batteryLevel);
		// finish() stops this screen from staying under the one that was just started.
		finish();
	}
	
	/**
	 * viewHolderパターン
	 */
	private static class Holder {
		TextView day;
		TextView schedule;
		Button edit;
	}
}
