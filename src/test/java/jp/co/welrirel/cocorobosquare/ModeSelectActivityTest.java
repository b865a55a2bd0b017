/*
 * Tests the launcher screen's mode choices under Robolectric. Each test starts with Host.wifi()'s
 * emulated Wi-Fi, launches the activity through the package manager's launch intent, and then
 * drives a handler directly or through a view click. Results are read from Robolectric's shadows:
 * the next started intent, the latest alert dialog or the latest toast. Tests that need no network
 * clear the connectivity manager's active network, either before launch or between two clicks.
 */
package jp.co.welrirel.cocorobosquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.cocorobosquare.cloud.CloudMainActivity;
import jp.co.welrirel.cocorobosquare.debug.DebugURLEditActivity;
import jp.co.welrirel.cocorobosquare.home.CocoroboSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectActivityTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Host.wifi sets a connected Wi-Fi network, so the no-network cases must null it
        // afterwards.
        Host.wifi();
    }

    private ModeSelectActivity launch() {
        // The launch intent is resolved as a home screen would resolve it; the next assert ties
        // the test to the manifest's launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ModeSelectActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<ModeSelectActivity> c = Robolectric.buildActivity(ModeSelectActivity.class, launcher);
        // setup() takes the activity through create, start and resume, so its views and handlers
        // are ready to use.
        ModeSelectActivity a = c.setup().get();
        assertTrue(a.getApplication() instanceof CocoroboApplication);
        return a;
    }

    @Test
    public void homeModeOnWifiStartsSearch() {
        ModeSelectActivity a = launch();
        a.touchInMode(null);
        assertEquals(CocoroboSearchActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeModeWithoutWifiShowsAlert() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before launch, so the activity never sees Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
        ModeSelectActivity a = launch();
        a.touchInMode(null);
        assertEquals(app.getString(R.string.alert_no_connect_wifi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing may be queued: the alert replaces navigation to the search screen.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cloudModeNeedsANetwork() {
        ModeSelectActivity a = launch();
        // This click consumes the queued CloudMainActivity intent, so the null check below only
        // sees what the second click started.
        a.findViewById(R.id.cloud_mode_btn).performClick();
        assertEquals(CloudMainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.cloud_mode_btn).performClick();
        // Without a network, cloud mode reports through a toast, not a dialog as home mode does.
        assertEquals(app.getString(R.string.alert_no_connect_network), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backFinishes() {
        ModeSelectActivity a = launch();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void debugUrlEditorShowsItsPreferences() {
        // Built with no intent; the test only needs its preference screen to be non-empty.
        DebugURLEditActivity a = Robolectric.buildActivity(DebugURLEditActivity.class).setup().get();
        assertTrue(a.getPreferenceScreen().getPreferenceCount() > 0);
    }
}
