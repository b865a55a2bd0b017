/*
 * Shows a help screen with a text view that names a support site and opens it through an
 * ACTION_VIEW intent when tapped. The robot's Dvalue picks which URL string resource is used, both
 * for the label in onCreate and for the link in onClick. With no robot info, the label keeps its
 * layout text and taps do nothing. onCreate also attaches the menu bar and sets the battery
 * indicator from the BATTERY extra.
 */
package jp.co.welrirel.cocorobosquare.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;

/**
 * ココロボヘルプ画面
 */
public class CocoroboHelpActivity extends MenuActivity implements View.OnClickListener {

	TextView mTvSupportSite;
	private boolean isClickable;
	
	/** called onCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_help);
		
		mTvSupportSite = (TextView)this.findViewById(R.id.tv_supportsite);
		mTvSupportSite.setOnClickListener(this);
		
		COCOROBOInfo cocorobo = getCocorobo();
		if (cocorobo != null) {
			//台湾はDvalueが1
			//台湾はサポートURLが異なる
			if (cocorobo.Dvalue == 1) {
				mTvSupportSite.setText(R.string.help_url_taiwan);
			}else{
				mTvSupportSite.setText(R.string.help_url);
			}
		}
		
		super.setMenuBar((MenuBar) findViewById(R.id.home_help_menu));

		super.changeButtonFocus(4);

		Intent intent = getIntent();
		batteryLevel = intent.getIntExtra("BATTERY", -1);
		updateBatteryImage(batteryLevel);
		
		isClickable = true;
	}

	
	///TextViewをタップした際にサポートサイトを開く。
	/**
	 * onClick
	 * @param v View
	 */
	public void onClick(View v) {
		// isClickable is cleared and restored within the same call, so it only guards against
		// re-entry while that call runs.
		if (isClickable) {
			isClickable = false;
			if (v == mTvSupportSite) {
				COCOROBOInfo cocorobo = getCocorobo();
				if (cocorobo != null) {
					Uri supportSiteURI;
					//台湾はDvalueが1
					//台湾はサポートURLが異なるため切り替え
					if (cocorobo.Dvalue == 1) {
						supportSiteURI = Uri.parse(getString(R.string.help_url_taiwan));
					}else{
						supportSiteURI = Uri.parse(getString(R.string.help_url));
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, supportSiteURI);
					startActivity(intent); 
				}
			}
			isClickable = true;			
		}
	}
}
