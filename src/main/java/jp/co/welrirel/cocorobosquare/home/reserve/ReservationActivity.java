/*
 * Shows the reservation menu as a two-row list and opens the matching reservation screen when a
 * row is tapped. onCreate first needs the robot info: without it, it leaves for mode selection.
 * With it, it loads the title and subtitle string arrays, builds the list through ListAdapter,
 * sets up the menu bar and shows the battery level taken from the "BATTERY" intent extra, with -1
 * when it is absent. The tap handler passes that same battery level on to the next screen.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;

/**
 * しゃべるモのおでかけモードの予約機能のメインActivity
 *
 *
 */
public class ReservationActivity extends MenuActivity {

	/** おでかけ予約インデックス */
	private static final int RESERVE_WALK = 0;
	/** 電言予約インデックス */
	private static final int RESERVE_MESSAGE = 1;

	// COCOROBOインスタンス
	private COCOROBOInfo cocorobo;

    /**
     * Row count comes from title, and summary is read at the same position, so summary must have
     * at least as many entries as title.
     */
    private String[] title = null;      // 予約リスト:タイトル領域:文字列配列
    private String[] summary = null;    // 予約リスト:サブタイトル領域:文字列配列

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.home_reserve_main );

		// Cocorobo取得
		cocorobo = getCocorobo();
		// Returning here skips all list and menu setup, which would otherwise call isV2CBModel on
		// a null object.
		if(cocorobo == null){
			moveModeSelectDisplay();
			return;
		}

		// リソースから配列文字列を取得
		if (cocorobo.isV2CBModel()) {
			// Only the titles differ for V2CB models; the subtitles are shared by both.
			title = getResources().getStringArray(R.array.home_reserve_main_title_forV2CB);
		} else {
			title = getResources().getStringArray(R.array.home_reserve_main_title);
		}
		summary = getResources().getStringArray(R.array.home_reserve_main_subtitle);

		// リスト作成
		createListView();

		// メニューアイコン設定
		super.setMenuBar((MenuBar)findViewById(R.id.home_reserve_main_menu));

		// メニューボタンフォーカス処理
		super.changeButtonFocus(MenuBar.BTN_YOYAKU);

		// バッテリー状態の取得
		batteryLevel = getIntent().getIntExtra(
				"BATTERY", -1);

		// バッテリー状態の表示
		updateBatteryImage(batteryLevel);
	}

	/*******************************************************************************************************************
	 *
	 *	リスト表示クラス
	 *
	 *******************************************************************************************************************/
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return title.length;
		}

		@Override
		public Object getItem(int position) {
			return title[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as it is, and a new row is inflated only when none is
			// given.
			if(v == null){
				LayoutInflater stInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = stInflater.inflate(R.layout.home_reserve_main_listview, null);
			}

			TextView tvTitle = (TextView) v.findViewById(R.id.home_reserve_main_list_title);
			TextView tvSummary = (TextView) v.findViewById(R.id.home_reserve_main_list_subtitle);
			ImageView imageView = (ImageView) v.findViewById(R.id.ItemImageReser);

			tvTitle.setText(title[position]);
			tvSummary.setText(summary[position]);
			// Only positions 0 and 1 get an icon; any other position leaves whatever image the
			// reused row already had.
			switch (position) {
			case RESERVE_WALK:
				imageView.setImageResource(R.drawable.reservation_osanpo_icon);
				break;
			case RESERVE_MESSAGE:
				imageView.setImageResource(R.drawable.reservation_dengon_icon);
				break;
			}
			return v;
		}
	}

	private void createListView(){
		ListView list = (ListView) findViewById(R.id.home_reserve_main_list);
		list.setAdapter(new ListAdapter());
		list.setOnItemClickListener(
			    new AdapterView.OnItemClickListener(){
			        @Override
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			        	// Taps on positions other than the two reservation rows do nothing.
			        	if(position == RESERVE_WALK){

							// おでかけ予約画面表示
							ActivityLoader.call(
									ReservationActivity.this,
									ReservationWalkActivity.class,
									batteryLevel);

			        	}else if(position == RESERVE_MESSAGE){

							// 電言予約画面表示
							ActivityLoader.call(
									ReservationActivity.this,
									ReserveMessageActivity.class,
									batteryLevel);

			        	}
			        }
			    }
			);
	}
}
