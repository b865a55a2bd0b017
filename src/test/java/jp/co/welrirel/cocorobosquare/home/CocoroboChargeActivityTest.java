/*
 * Drives the charging screen against a running robot object: the battery level and image shown,
 * the go-home button that sends the robot to its dock and then cancels, the layout after rotation,
 * and the low-battery and docked states. Every test builds the activity through start, which also
 * shortens polling, and reads views through c.get(). shows folds the state text and the go-home
 * button's visibility and label into one condition for the waits. diaryRows reads the app database
 * directly to check what a go-home click records.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.database.CocoroboDatabaseMain;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboChargeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    private ActivityController<CocoroboChargeActivity> c;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.movingStatus = 0;
        robot.battery = 50;
        // Long enough to keep the robot from reaching the dock inside goesHomeAndCancels;
        // batteryBandsAndArrivalAtTheDock lowers it to 300 so that the arrival can be seen.
        robot.dockDelayMs = 60_000;
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
        c.pause().stop().destroy();
        robot.stop();
    }

    private CocoroboChargeActivity start(int battery) {
        c = Robolectric.buildActivity(CocoroboChargeActivity.class,
                new Intent(app, CocoroboChargeActivity.class).putExtra("BATTERY", battery)).setup();
        c.get().setPollingDuration(200);
        return c.get();
    }

    private String text(int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private boolean shows(int stateId, int buttonId) {
        View button = c.get().findViewById(R.id.btn_charge_goto_home);
        return text(R.id.home_charging_cocorobo_state).equals(app.getString(stateId))
                && button.getVisibility() == View.VISIBLE && text(R.id.btn_charge_goto_home).equals(app.getString(buttonId));
    }

    private int diaryRows(int stringId) {
        // Opens its own database handle on each call and closes it in finally, while
        // try-with-resources closes the cursor. COUNT(*) yields one row even when nothing matches,
        // so moveToFirst always finds a row and no matches comes back as 0.
        SQLiteDatabase db = new CocoroboDatabaseMain(app).getReadableDatabase();
        try (Cursor cur = db.rawQuery("SELECT COUNT(*) FROM " + CocoroboDatabaseMain.cocoroboTableDialy
                + " WHERE uid = ? AND StringID = ?", new String[] { robot.uid, String.valueOf(stringId) })) {
            cur.moveToFirst();
            return cur.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void goesHomeAndCancels() {
        CocoroboChargeActivity a = start(50);
        // Both the extra and the robot give 50, yet the screen is expected to read 51 and show the
        // charge_battery_5 image.
        assertEquals("51", text(R.id.home_charging_percent));
        assertEquals(R.drawable.charge_battery_5,
                Views.image(a, R.id.home_charging_battery_image));
        // The charge button in the menu bar carries its focused image because this is the charge
        // screen.
        assertEquals(R.drawable.btn_charge1_focus,
                Views.image(a, R.id.btn_charge));
        Host.waitFor(() -> shows(R.string.home_charge_cocorobo_state_fine, R.string.home_charge_goto_home), 20);

        ((Button) a.findViewById(R.id.btn_charge_goto_home)).performClick();
        Host.waitFor(() -> shows(R.string.home_charge_going_home, R.string.home_charge_cancel), 20);
        // The click reached the robot: its movingStatus became 2, and exactly one diary row with
        // string id 501 was written for this robot's uid.
        assertEquals(2, robot.movingStatus);
        assertEquals(1, diaryRows(501));

        ((Button) a.findViewById(R.id.btn_charge_goto_home)).performClick();
        // The second click on the same button, now labelled cancel, stops the trip: the robot's
        // last MANUALDRIVE body carries ManualDrive 0 and its movingStatus returns to 0.
        Host.waitFor(() -> shows(R.string.home_charge_cocorobo_state_fine, R.string.home_charge_goto_home), 20);
        assertEquals("0", robot.lastBodies.get("MANUALDRIVE").get("ManualDrive"));
        assertEquals(0, robot.movingStatus);
    }

    @Test
    public void landscapeShowsTheSameValues() {
        CocoroboChargeActivity a = start(50);
        Host.waitFor(() -> shows(R.string.home_charge_cocorobo_state_fine, R.string.home_charge_goto_home), 20);
        assertEquals(LinearLayout.VERTICAL, Views.commonOrientation(
                a.findViewById(R.id.home_charging_cocorobo_state), a.findViewById(R.id.home_charging_battery_image)));

        // The leading plus adds landscape to the current qualifiers, and configurationChange
        // applies it; text() goes through c.get(), so it reads whichever instance the controller
        // holds afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        Host.waitFor(() -> shows(R.string.home_charge_cocorobo_state_fine, R.string.home_charge_goto_home), 10);
        assertEquals(LinearLayout.HORIZONTAL, Views.commonOrientation(
                a.findViewById(R.id.home_charging_cocorobo_state), a.findViewById(R.id.home_charging_battery_image)));
        assertEquals("51", text(R.id.home_charging_percent));
        assertEquals(R.drawable.charge_battery_5,
                Views.image(a, R.id.home_charging_battery_image));
    }

    @Test
    public void batteryBandsAndArrivalAtTheDock() {
        robot.battery = 15;
        robot.dockDelayMs = 300;
        CocoroboChargeActivity a = start(15);
        // A level of 15 puts the screen in the needs-charge state, and the go-home button is still
        // offered.
        Host.waitFor(() -> shows(R.string.home_charge_cocorobo_state_need_charge, R.string.home_charge_goto_home), 20);
        a.findViewById(R.id.btn_charge_goto_home).performClick();
        String docked = app.getString(R.string.home_charge_cocorobo_state_finish_goto_home);
        // With the dock delay at 300, the robot arrives soon after the click, the state switches
        // to the docked text, and the button is hidden as INVISIBLE rather than removed.
        Host.waitFor(() -> text(R.id.home_charging_cocorobo_state).equals(docked), 20);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_charge_goto_home).getVisibility());

        // Once the robot stops moving and drops to 5, the battery error alert is expected to
        // appear.
        robot.movingStatus = 0;
        robot.battery = 5;
        Views.dialog(app.getString(R.string.alert_battery_error), 20);
    }
}
