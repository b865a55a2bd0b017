/*
 * Debug screen that lists the preferences defined in the debug XML resource; PreferenceActivity
 * stores edited values in the app's default shared preferences.
 */
package jp.co.welrirel.cocorobosquare.debug;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.welrirel.cocorobosquare.R;

/**
 * デバッグにおけるURL編集画面
 */
public class DebugURLEditActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug);
	}
}
