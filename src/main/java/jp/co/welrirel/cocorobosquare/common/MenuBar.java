/*
 * Builds the bottom menu from the menu_bar layout: five image buttons, each of which opens its
 * screen through ActivityLoader and passes along the last battery level the bar was given. The
 * host activity feeds the bar battery readings, which pick one of four charge images by range, and
 * marks the current screen's button with a focus image. While one button is held, touch handling
 * disables the others, and the click flag keeps clicks from overlapping.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.CocoroboChargeActivity;
import jp.co.welrirel.cocorobosquare.home.CocoroboHelpActivity;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;
import jp.co.welrirel.cocorobosquare.home.SettingMainActivity;
import jp.co.welrirel.cocorobosquare.home.reserve.ReservationActivity;

public class MenuBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	// Debug
	private final static String TAG = MenuBar.class.getName();

	/**
	 * Button IDs accepted by changeButtonFocus; any other value is ignored there.
	 */
	public static final int BTN_YOYAKU = 0;
	public static final int BTN_BATTERY = 1;
	public static final int BTN_HOME = 2;
	public static final int BTN_SETTINGS = 3;
	public static final int BTN_HELP = 4;


	/** メンバ */
	private Context context;	// 呼び出し元のContext
	/**
	 * -1 until the first update; this is the value passed to the next screen.
	 */
	private int batteryLevel;	// 直近のバッテリーレベル
	/**
	 * Drawable last set on the charge button, 0 before any; it is compared so the image is only
	 * replaced when it changes, and changeButtonFocus reads it to pick the matching focus image.
	 */
	private int batteryResource;	// バッテリーレベルに対応したリソースID

	/**
	 * Cleared while a click is handled and set back afterward; the alert dialog's buttons also set
	 * it back.
	 */
	private boolean isClickable;

	public ImageButton btnYoyaku;
	public ImageButton btnCharge;
	public ImageButton btnHome;
	public ImageButton btnSettings;
	public ImageButton btnHelp;


	private int action;

	/** コンストラクタ　属性設定 */
	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		this.batteryLevel = -1;
		this.isClickable = true;

		createLayout();
	}

	/** コンストラクタ */
	public MenuBar(Context context) {
		super(context);
		this.context = context;

		this.batteryLevel = -1;
		this.isClickable = true;
		// Layoutファイルを作成
		createLayout();
	}



	/** layoutファイルを作成する
	 *
	 * レイアウトxml(menu_bar)をインフレートし、各ボタンにリスナーをセットする
	 */
	private void createLayout() {
		// LayoutファイルからViewを作成
		LayoutInflater.from(context).inflate(R.layout.menu_bar, this);

		btnYoyaku = (ImageButton)this.findViewById(R.id.btn_yoyaku);
		btnCharge = (ImageButton)this.findViewById(R.id.btn_charge);
		btnHome = (ImageButton)this.findViewById(R.id.btn_home);
		btnSettings = (ImageButton)this.findViewById(R.id.btn_settings);
		btnHelp = (ImageButton)this.findViewById(R.id.btn_help);

		// ボタンタッチ時処理　アサイン
		btnYoyaku.setOnClickListener(this);
		btnCharge.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		btnHelp.setOnClickListener(this);

		btnYoyaku.setOnTouchListener(this);
		btnCharge.setOnTouchListener(this);
		btnHome.setOnTouchListener(this);
		btnSettings.setOnTouchListener(this);
		btnHelp.setOnTouchListener(this);
	}



	/** メニューバー各ボタンタップ時処理 */
	// ImageButtonタッチ時処理
	@Override
	public void onClick(View v) {

		// Each branch sets the flag back as soon as its screen call returns.
		if (isClickable) {
			isClickable = false;

			if (v.equals(btnYoyaku)) {
				clickYoyaku();
				isClickable = true;
			} else if (v.equals(btnCharge)) {
				clickCharge();
				isClickable = true;
			} else if (v.equals(btnHome)) {
				clickHome();
				isClickable = true;
			} else if (v.equals(btnSettings)) {
				clickSettings();
				isClickable = true;
			} else if (v.equals(btnHelp)) {
				clickHelp();
				isClickable = true;
			}
		}
	}

	public void clickHelp() {
		Log.d(TAG, "push help ImageButton");
		// Does nothing when the host is already this screen; otherwise the last battery level goes
		// with the call. The four click methods below work the same way.
		if(!(context instanceof CocoroboHelpActivity)) {
			ActivityLoader.call(context, CocoroboHelpActivity.class, batteryLevel);
		}
	}

	public void clickSettings() {
		Log.d(TAG, "push settings ImageButton");
		if(!(context instanceof SettingMainActivity)) {
			ActivityLoader.call(context, SettingMainActivity.class, batteryLevel);
		}
	}

	public void clickHome() {
		Log.d(TAG, "push home ImageButton");
		if(!(context instanceof HomeMainActivity)) {
			ActivityLoader.call(context, HomeMainActivity.class, batteryLevel);
		}
	}

	public void clickCharge() {
		Log.d(TAG, "push charge ImageButton");
		if(!(context instanceof CocoroboChargeActivity)) {
			ActivityLoader.call(context, CocoroboChargeActivity.class, batteryLevel);
		}
	}

	public void clickYoyaku() {
		Log.d(TAG, "push yoyaku ImageButton");
		if(!(context instanceof ReservationActivity)) {
			ActivityLoader.call(context, ReservationActivity.class, batteryLevel);
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		action = event.getAction();
		// Pressing one button disables the rest so a second finger cannot press another; the
		// pressed button is re-enabled so its click is still delivered.
		if (action == MotionEvent.ACTION_DOWN) {
			// 押下中のボタン以外を無効にする
			setAllButtonsEnabled(false);
			v.setEnabled(true);
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setAllButtonsEnabled(true);
		}
		// Returning false leaves the event to the button, so onClick still fires after the touch.
		return false;
	}

	private void setAllButtonsEnabled(boolean isEnable) {
		btnYoyaku.setEnabled(isEnable);
		btnCharge.setEnabled(isEnable);
		btnHome.setEnabled(isEnable);
		btnSettings.setEnabled(isEnable);
		btnHelp.setEnabled(isEnable);
	}

	/**
	 * アラートダイアログを表示する
	 *  ・直近の日数に関するアラート
	 */
	@SuppressWarnings("deprecation")
	public void showAlertDialog() {
		CustomDialogBuilder builder = new CustomDialogBuilder(context);
		CustomDialogBuilder.OnReactionListener doAfterReaction = new CustomDialogBuilder.OnReactionListener() {
			public void reaction() {
				isClickable = true;
			}
		};
		// Both OK and cancel make the bar clickable again.
		builder.setPositiveButton(doAfterReaction);
		builder.setOnCancelListener(doAfterReaction);
		String message = getResources().getString(R.string.home_main_alert_recent_days);
		builder.setMessage(message);

		Dialog dialog = builder.create();
		dialog.show();

	}


	public void updateBattery(int batteryLevel) {
		int resId = -1;
		// The ranges 0–20, 21–50, 51–80 and 81–100 pick charge0 to charge3; for example, 65 gives
		// charge2. A negative value or one above 100 keeps the current image, though the level is
		// still stored.
		if (batteryLevel >= 0) {
			if (batteryLevel <= 20) {
				resId = R.drawable.btn_charge0;
			} else if (batteryLevel <= 50) {
				resId = R.drawable.btn_charge1;
			} else if (batteryLevel <= 80) {
				resId = R.drawable.btn_charge2;
			} else if (batteryLevel <= 100) {
				resId = R.drawable.btn_charge3;
			}
		}

		this.batteryLevel = batteryLevel;
		if(resId != -1 && resId != batteryResource) {
			batteryResource = resId;
			btnCharge.setImageResource(resId);
		}
	}

	public void updateBatteryForBatteryScreen(int batteryLevel) {
		int resId = -1;
		// Same ranges, with focus images; a negative level shows the unknown image, and a value
		// above 100 leaves the image as it is.
		if (batteryLevel < 0) {
			resId = R.drawable.btn_charge_unknown_focus;
		} else if (batteryLevel <= 20) {
			resId = R.drawable.btn_charge0_focus;
		} else if (batteryLevel <= 50) {
			resId = R.drawable.btn_charge1_focus;
		} else if (batteryLevel <= 80) {
			resId = R.drawable.btn_charge2_focus;
		} else if (batteryLevel <= 100) {
			resId = R.drawable.btn_charge3_focus;
		}

		this.batteryLevel = batteryLevel;
		if(resId != -1 && resId != batteryResource) {
			batteryResource = resId;
			btnCharge.setImageResource(resId);
		}
	}

	/** メニューフォーカス表示用処理 */
	public void changeButtonFocus(int btnId) {
		switch(btnId) {
			case BTN_YOYAKU:
				btnYoyaku.setImageResource(R.drawable.btn_yoyaku_focus);
				break;
			case BTN_BATTERY:
				// Swaps the plain charge image for its focus version; any other resource,
				// including 0 before the first reading or an image that is already focused, falls
				// back to charge3 focus.
				if(batteryResource == R.drawable.btn_charge0) {
					btnCharge.setImageResource(R.drawable.btn_charge0_focus);
				} else if (batteryResource == R.drawable.btn_charge1) {
					btnCharge.setImageResource(R.drawable.btn_charge1_focus);
				} else if (batteryResource == R.drawable.btn_charge2) {
					btnCharge.setImageResource(R.drawable.btn_charge2_focus);
				} else if(batteryResource == R.drawable.btn_charge3) {
					btnCharge.setImageResource(R.drawable.btn_charge3_focus);
				} else {
					btnCharge.setImageResource(R.drawable.btn_charge3_focus);
				}
				break;
			case BTN_HOME:
				btnHome.setImageResource(R.drawable.btn_home_focus);
				break;
			case BTN_SETTINGS:
				btnSettings.setImageResource(R.drawable.btn_settings_focus);
				break;
			case BTN_HELP:
				btnHelp.setImageResource(R.drawable.btn_help_focus);
				break;
			default:
				break;
		}
	}
}
