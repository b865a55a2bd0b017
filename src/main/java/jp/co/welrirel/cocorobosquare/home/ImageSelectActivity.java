/*
 * Lets the user choose the home picture for the connected robot, either from preinstalled asset
 * images listed per model in a grid or from an image picked through the system photo picker.
 * onCreate loads the robot info and lists the model's asset folder, and the adapter then builds
 * one square button per file. Either choice is shrunk and saved through ImageManager under the
 * robot's MAC address. A toast reports whether saving worked, after which HomeMainActivity is
 * started with the battery level and this screen finishes. The model-to-folder choice (p, v200, v)
 * is written out in three places and the three must agree.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.ImageManager;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * ホーム画像選択画面
 */
public class ImageSelectActivity extends MenuActivity implements View.OnClickListener{
	/**
	 * Used both as the log tag and as a prefix inside one log message.
	 */
	private static final String TAG = ImageSelectActivity.class.getName();

	/**
	 * 画像選択リクエスト
	 */
	private static final int IMAGE_SELECT_REQUEST_CODE =  1000;
	
	/**
	 * その他ボタン
	 */
	private Button btnOther;
	
	/**
	 * イメージ選択グリッド
	 */
	private GridView gridImage;

	/**
	 * COCOROBO情報
	 */
	private COCOROBOInfo cocorobo;
	
	/**
	 * 予めインストールされているイメージ
	 */
	private String[] preInstallImages;

	/**
	 * 画像管理
	 */
	private ImageManager imageManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_image_select);
		this.cocorobo = this.getCocorobo();
		//COCOROBO情報が正しく取れなかった場合はmodel_selectに遷移
		if(this.cocorobo == null){
			super.moveModeSelectDisplay();
			return;
		}

		this.imageManager = new ImageManager(this);
		// プリインストール画像の取得
		this.preInstallImages = this.getPreInstallImages();
		this.getLayoutContents();
		this.createGridView();

		final MenuBar menuBar = (MenuBar) this.findViewById(R.id.home_image_select_menu);
		super.setMenuBar(menuBar);
		super.changeButtonFocus(2);

		// 前画面からバッテリー残量の取得
		this.batteryLevel = this.getIntent().getIntExtra("BATTERY", -1);
		//バッテリーアイコンの更新
		this.updateBatteryImage(batteryLevel);
	}

	@Override
	public void onClick(View v) {
		// Only the Other button registers this activity as its listener; grid buttons get their
		// own listeners in the adapter.
		if (v.equals(this.btnOther)) {
			this.clickOtherButton();
		}
	}

	/**
	 * 画面回転時イベント.
	 *
	 * 画面を回転した際に呼び出される
	 *
	 * @param newConfig
	 * 回転
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Two columns in portrait and three in landscape; createGridView below sets the count
		// again from isLandscape and installs a new adapter, so button sizes are recomputed for
		// the rotated display.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.gridImage.setNumColumns(2);
		} else {
			this.gridImage.setNumColumns(3);
		}
		
		this.createGridView();
	}

	/**
	 * インテントから戻ってきた際の処理
	 *
	 * @param requestCode
	 * リクエストコード
	 * @param resultCode
	 * 結果コード
	 * @param data
	 * インテントの結果データ
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.v(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);

		// A cancelled picker, an unknown request code or a missing result all leave this screen
		// open without saving.
		if (resultCode == RESULT_OK && requestCode == IMAGE_SELECT_REQUEST_CODE && data != null) {
			final String saveFileName= this.cocorobo.uID_CocoroboMACAddress;
			final String loadFileName = data.getDataString();

			Log.v(TAG, "onActivityResult - Uri: " + loadFileName);

			//イメージの登録処理
			//写真の大きさをSharedPreferencesから取得
			final SharedPreferences pref = getSharedPreferences("cocorobo", MODE_PRIVATE);
			final int portraitLength = pref.getInt("Size", 0);
			final int landscapeLength = pref.getInt("LandscapeSize", 0);
			// The larger of the two stored sizes is used, e.g. Size 480 and LandscapeSize 800 give
			// 800; keys not yet stored read as 0.
			final int baseLength = Math.max(portraitLength, landscapeLength);
			final boolean isSucceedSaveImage = this.imageManager.saveSmallCacheImage(loadFileName, saveFileName, baseLength);
			if(isSucceedSaveImage){
				showToast(R.string.home_image_select_toast);
			}else{
				showToast(R.string.toast_command_failed);
			}
			// 遷移先に戻る
			ActivityLoader.call(this, HomeMainActivity.class, this.batteryLevel);
			this.finish();
		}
	}

	/**
	 * 機種に応じたプリインストール画像の一覧を取得する
	 * @return
	 */
	private String[] getPreInstallImages() {
		// Stays null if listing the asset folder throws, in which case only a verbose log is
		// written.
		String[] images = null;

		try {
			// P model is checked before V2, and any other model uses the v folder; getView and its
			// click listener follow the same order.
			if (this.cocorobo.isPModel()) {
				images = this.getResources().getAssets().list("image/p");
			} else if (this.cocorobo.isV2Model()) {
				images = this.getResources().getAssets().list("image/v200");
			} else {
				images = this.getResources().getAssets().list("image/v");
			}
		} catch (IOException e) {
			Log.v(TAG, "getPreInstallImages: " + e.toString());
		}

		return images;
	}

	/**
	 * 表示内容の取得
	 */
	private void getLayoutContents(){
		this.btnOther = (Button) this.findViewById(R.id.home_image_select_button);
		// 一応ここでGridViewを取得しておく
		this.gridImage = (GridView)this.findViewById(R.id.home_image_select_grid);
		this.btnOther.setOnClickListener(this);
	}
	
	private void createGridView(){
		// A fresh adapter is created on each call so that its constructor reads the current
		// display size.
		final ImageAdapter adapter = new ImageAdapter();
		this.gridImage.setAdapter(adapter);
		
		// Configurationに応じてColumnを変更する
		if (this.isLandscape()) {
			this.gridImage.setNumColumns(3);
		} else {
			this.gridImage.setNumColumns(2);
		}		
	}

	/**
	 * その他ボタンをクリックした時のイベント.
	 */
	private void clickOtherButton() {
		// The button is made unclickable only around the call that launches the picker, and is
		// clickable again right after.
		if (this.btnOther.isClickable()) {
			Log.v(TAG, TAG + ": click other button");

			// ボタンを押下不可に変更
			this.btnOther.setClickable(false);

			// フォトライブラリから画像を選択
			final Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			// The chosen image comes back through onActivityResult with this request code.
			this.startActivityForResult(intent, IMAGE_SELECT_REQUEST_CODE);

			// ボタンを押下可に変更
			this.btnOther.setClickable(true);
		}
	}
	
	private void showToast(final int stringId) {
		//Toast生成
		final Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
		// Centres the toast on screen instead of the default position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private class ImageAdapter extends BaseAdapter {
		
		/**
		 * Button side is 35% of the shorter display side and the image inside is 90% of that, e.g.
		 * 1080x1920 gives 378 px buttons and 340 px images.
		 */
		private static final float SCALE_BUTTON_SIZE = 0.35f;
		private static final float SCALE_IMAGE_SIZE = 0.9f;
		int buttonLength;
		
		public ImageAdapter(){
			final int width = ImageSelectActivity.this.getWindowManager().getDefaultDisplay().getWidth();
			final int height = ImageSelectActivity.this.getWindowManager().getDefaultDisplay().getHeight();
			final int length = Math.min(width, height);
			buttonLength = (int)(length * SCALE_BUTTON_SIZE);
		}

		@Override
		public int getCount() {
			return preInstallImages.length;
		}

		@Override
		public String getItem(int position) {
			return preInstallImages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final ImageButton image;
	        // Recycled buttons already carry their layout params, so only new buttons get the
	        // square size.
	        if (convertView != null) {
	        	image = (ImageButton)convertView;
	        } else {
	        	image = new ImageButton(getApplicationContext());
	        	image.setLayoutParams(new AbsListView.LayoutParams(buttonLength, buttonLength));
	        }
	        StringBuilder fileName = new StringBuilder();
			if (cocorobo.isPModel()) {
				fileName.append("image/p/");
			} else if (cocorobo.isV2Model()) {
				fileName.append("image/v200/");
			} else {
				fileName.append("image/v/");
			}
			// The asset path is folder plus file name, e.g. image/v/ followed by the listed entry.
			fileName.append(getItem(position));
			Bitmap bmp = imageManager.getImageFromAssets(fileName.toString());
			// When the asset cannot be loaded, the button is returned without setting a bitmap or
			// a click listener.
			if(bmp == null){
				return image;
			}

			final int imageLength = (int)(buttonLength * SCALE_IMAGE_SIZE);
			bmp = imageManager.scaleBitmap(bmp, imageLength);
	        image.setImageBitmap(bmp);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener captures position, so each button saves the asset it showed.
					final String saveFileName= cocorobo.uID_CocoroboMACAddress;
					final StringBuilder loadFileName = new StringBuilder();
					if (cocorobo.isPModel()) {
						loadFileName.append("image/p/");
					} else if (cocorobo.isV2Model()) {
						loadFileName.append("image/v200/");
					} else {
						loadFileName.append("image/v/");
					}
					loadFileName.append(preInstallImages[position]);

					//写真の大きさをSharedPreferencesから取得
					final SharedPreferences pref = getSharedPreferences("cocorobo", MODE_PRIVATE);
					// Only the portrait Size is read here, whereas the picker path takes the
					// larger of Size and LandscapeSize.
					final int baseLength = pref.getInt("Size", 0);
					Log.v(TAG, "onItemClick - Uri: " + loadFileName.toString());
					final boolean isSucceedSaveImage = imageManager.saveSmallCacheImage(loadFileName.toString(), saveFileName, baseLength);
					if(isSucceedSaveImage){
						showToast(R.string.home_image_select_toast);
					}else{
						showToast(R.string.toast_command_failed);
					}
					// 遷移先に戻る
					ActivityLoader.call(ImageSelectActivity.this, HomeMainActivity.class, batteryLevel);
					// Finishing removes this screen so it does not remain behind the home screen.
					finish();
				}
			});
	        return image;
		}
	}
}
