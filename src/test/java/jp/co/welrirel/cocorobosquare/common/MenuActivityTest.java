package jp.co.welrirel.cocorobosquare.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.home.CocoroboHelpActivity;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;
import jp.co.welrirel.cocorobosquare.home.Views;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    /**
     * The activity built last; a test that builds a second one replaces it, and tearDown destroys
     * only this one.
     */
    private ActivityController<? extends MenuActivity> c;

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

    private MenuActivity help(int battery) {
        c = Robolectric.buildActivity(CocoroboHelpActivity.class,
                new Intent(app, CocoroboHelpActivity.class).putExtra("BATTERY", battery)).setup();
        // Called right after setup, before the test's waits on robot-side results.
        c.get().setPollingDuration(200);
        return c.get();
    }

    private long logouts() {
        // Counts every REQUESTLOGOUT the robot received during this test.
        return robot.commands.stream().filter("REQUESTLOGOUT"::equals).count();
    }

    @Test
    public void enteringLogsInAndLeavingOrScreenOffLogsOut() {
        help(50);
        assertEquals(robot.phoneMac, robot.loggedInMac);
        Map<String, String> login = robot.lastBodies.get("REQUESTLOGIN");
        assertEquals(robot.uid, login.get("Unique ID"));
        // The login password is the one pairedWith stored for this phone's MAC.
        assertEquals(robot.pairings.get(robot.phoneMac), login.get("Password"));

        c.pause().stop();
        // The logout arrives asynchronously after stop, so it is awaited, not asserted at once.
        Host.waitFor(() -> robot.loggedInMac == null, 10);
        assertEquals(1, logouts());

        c.restart().resume();
        // Resuming logs in again before the assert runs.
        assertEquals(robot.phoneMac, robot.loggedInMac);
        // Turning the screen off logs out as well, which brings the count to 2.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> robot.loggedInMac == null, 10);
        assertEquals(2, logouts());
    }

    private void dialogLeadsToModeSelect(Activity a, String message) {
        // Presses OK on the dialog Views.dialog returns for this message, then waits up to 5 s for
        // the finish and the ModeSelectActivity intent.
        Views.dialog(message, 20).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> a.isFinishing(), 5);
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lowBatteryAndRobotErrorLeadToModeSelect() {
        // The robot reports battery 5 while the extra says 50; the low-battery alert follows from
        // the robot's value.
        robot.battery = 5;
        dialogLeadsToModeSelect(help(50), app.getString(R.string.alert_battery_error));
        c.pause().stop().destroy();
        // The first session must end before the second help() logs in again.
        Host.waitFor(() -> robot.loggedInMac == null, 10);

        robot.battery = 80;
        robot.errorStatus = "E12";
        // The error alert appends the robot's status in parentheses.
        dialogLeadsToModeSelect(help(50), app.getString(R.string.alert_check_error) + " (E12)");
    }

    @Test
    public void refusedLoginLeadsToModeSelect() {
        // Another phone's MAC already holds the login, so this phone's login is refused.
        robot.loggedInMac = "ffeeddccbbaa";
        dialogLeadsToModeSelect(help(50), app.getString(R.string.alert_someone_already_loggedin));
    }

    @Test
    public void upReturnsHomeAndBackOnHomeLogsOut() {
        robot.battery = 40;
        MenuActivity a = help(40);
        RoboMenuItem up = new RoboMenuItem(android.R.id.home);
        up.setTitle(a.getString(R.string.app_name));
        assertTrue(a.onOptionsItemSelected(up));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
        // The battery extra is passed on to the home screen.
        assertEquals(40, next.getIntExtra("BATTERY", -1));
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // Moving within the app by Up sends no logout.
        assertEquals(0, logouts());

        // Set before HomeMainActivity is built; Back there leads to ModeSelectActivity and exactly
        // one logout.
        ActivityLoader.isActivityChanging = true;
        c = Robolectric.buildActivity(HomeMainActivity.class).setup();
        HomeMainActivity home = (HomeMainActivity) c.get();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        Host.waitFor(() -> robot.loggedInMac == null && logouts() == 1, 10);
    }
}
