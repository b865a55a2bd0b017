/*
 * Checks, under Robolectric, that the help screen's menu bar opens each other screen with the
 * battery level the screen last polled from the robot, not the one it was launched with. setUp
 * starts the robot and pairs with it before any activity exists. The single test builds the
 * activity and keeps its controller in c, which tearDown destroys before stopping the robot.
 */
package jp.co.welrirel.cocorobosquare.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.home.CocoroboChargeActivity;
import jp.co.welrirel.cocorobosquare.home.CocoroboHelpActivity;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;
import jp.co.welrirel.cocorobosquare.home.SettingMainActivity;
import jp.co.welrirel.cocorobosquare.home.Views;
import jp.co.welrirel.cocorobosquare.home.reserve.ReservationActivity;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {

    private RobotStandIn robot;
    private ActivityController<CocoroboHelpActivity> c;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
        c.pause().stop().destroy();
        robot.stop();
    }

    @Test
    public void buttonsOpenTheirScreensWithThePolledBatteryLevel() {
        // The robot reports 15 while the launch extra says 90, so a BATTERY of 15 in the started
        // intents can only come from polling.
        robot.battery = 15;
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CocoroboHelpActivity.class).putExtra("BATTERY", 90);
        c = Robolectric.buildActivity(CocoroboHelpActivity.class, in).setup();
        CocoroboHelpActivity a = c.get();
        a.setPollingDuration(200);
        // btn_charge0 is the image the test expects for a polled 15; once it appears, the first
        // poll has replaced the extra's 90.
        Host.waitFor(() -> Views.image(a, R.id.btn_charge) == R.drawable.btn_charge0, 20);

        int[] ids = { R.id.btn_yoyaku, R.id.btn_charge, R.id.btn_home, R.id.btn_settings };
        Class<?>[] screens = { ReservationActivity.class, CocoroboChargeActivity.class, HomeMainActivity.class,
                SettingMainActivity.class };
        for (int i = 0; i < ids.length; i++) {
            // Cleared before every click so that the assertTrue below proves this click, and not
            // an earlier one, set the flag.
            ActivityLoader.isActivityChanging = false;
            a.findViewById(ids[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(15, next.getIntExtra("BATTERY", -1));
            // Exact equality, so no flag other than CLEAR_TOP and SINGLE_TOP may be set on the
            // started intent.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
            assertTrue(ActivityLoader.isActivityChanging);
        }
        // The help button on the help screen itself must start nothing.
        a.findViewById(R.id.btn_help).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
