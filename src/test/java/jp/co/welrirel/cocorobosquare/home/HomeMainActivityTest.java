/*
 * Tests the home dashboard against a robot object whose values each test sets before starting it,
 * then checks what is shown and what is written back to the app database. start sets pValue,
 * starts and pairs the robot, builds the activity and shortens polling.
 * unsetRobotClockShowsAlertAndDashesOnV2 does these steps by hand so it can seed the database
 * before the build. stored reads one column of this robot's record, and tearDown destroys the
 * activity only if one was built.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    private ActivityController<HomeMainActivity> c;

    @Before
    public void setUp() {
        Host.wifi();
        // Not started here, so each test can set the robot's values, pValue included, before it
        // starts answering.
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 1);
    }

    @After
    public void tearDown() {
        if (c != null) {
            ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
            c.pause().stop().destroy();
        }
        robot.stop();
    }

    private HomeMainActivity start(int pValue) throws Exception {
        robot.pValue = pValue;
        robot.start();
        Host.pairedWith(robot);
        c = Robolectric.buildActivity(HomeMainActivity.class).setup();
        c.get().setPollingDuration(200);
        return c.get();
    }

    private String text(int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private String stored(String key) {
        try {
            return new DatabaseMainSQL().qrySelectAllCOCOROBORecord(app, "uid", robot.uid).getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void dashboardShowsTheRobotsValuesAndStoresTheCounters() throws Exception {
        long now = System.currentTimeMillis();
        robot.temperature = 25;
        robot.battery = 60;
        robot.gas = 1;
        // Each time lies one minute past a whole number of units, so the shown value counts
        // exactly the whole units despite a few seconds of test delay: 2 days, 5 hours and 1 day.
        robot.meetingTime = RobotStandIn.robotTime(now - 2 * 86_400_000L - 60_000);
        robot.movedTime = RobotStandIn.robotTime(now - 5 * 3_600_000L - 60_000);
        // 2,500,000 is expected to be shown and stored as 2.
        robot.mileage = 2_500_000L;
        robot.communicatedTime = RobotStandIn.robotTime(now - 86_400_000L - 60_000);
        HomeMainActivity a = start(1);

        // The communication counter reaching the database as 1 marks a completed poll, after which
        // the rest is checked.
        Host.waitFor(() -> "1".equals(stored("AfterCommunication")), 30);
        assertEquals(robot.phoneMac, robot.loggedInMac);
        assertEquals("ロボA", text(R.id.home_name));
        assertEquals("25", text(R.id.home_main_temperture));
        assertEquals(app.getString(R.string.home_main_smell_exist), text(R.id.home_main_smell));
        assertEquals("2", text(R.id.tv_after_meeting_value));
        assertEquals(app.getString(R.string.home_main_days), text(R.id.tv_after_meeting_unit));
        assertEquals("5", text(R.id.tv_after_moving_value));
        assertEquals(app.getString(R.string.home_main_hours), text(R.id.tv_after_moving_unit));
        assertEquals("2", text(R.id.tv_after_mileage_value));
        assertEquals("1", text(R.id.tv_after_communication_value));
        // A count of 1 takes the singular day unit, while the meeting count of 2 takes the plural
        // one.
        assertEquals(app.getString(R.string.home_main_day), text(R.id.tv_after_communication_unit));
        assertEquals(R.drawable.btn_charge2, Views.image(a, R.id.btn_charge));
        assertEquals("2", stored("AfterMeeting"));
        assertEquals("5", stored("AfterMoving"));
        assertEquals("2", stored("Mileage"));
    }

    @Test
    public void unsetRobotClockShowsAlertAndDashesOnV2() throws Exception {
        robot.meetingTime = RobotStandIn.CLOCK_NOT_SET;
        robot.humidity = 45;
        robot.pValue = 2;
        robot.start();
        Host.pairedWith(robot);
        for (int kind = 0; kind < 4; kind++) {
            // Seeds all four stored counter kinds with 7 before the activity exists.
            new DatabaseMainSQL().qryUpdateCOCOROBOStatusUpdate(app, robot.uid, kind, "7");
        }
        c = Robolectric.buildActivity(HomeMainActivity.class).setup();
        HomeMainActivity a = c.get();
        // Checked before any poll interval is set: the screen first shows the stored counter.
        assertEquals("7", text(R.id.tv_after_moving_value));
        a.setPollingDuration(200);

        // On pValue 2, the smell field shows the humidity, 45, and an unset robot clock raises the
        // set-time toast.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && "45".equals(text(R.id.home_main_smell)), 30);
        assertEquals(app.getString(R.string.home_main_alert_set_time), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.home_main_humidity), text(R.id.home_main_smell_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_main_humidity_percent).getVisibility());
        for (int id : new int[] { R.id.tv_after_meeting_value, R.id.tv_after_moving_value, R.id.tv_after_communication_value }) {
            assertEquals("--", text(id));
        }
        // The dashes also replace the seeded 7 in the database.
        assertEquals("--", stored("AfterMeeting"));
        assertEquals("--", stored("AfterMoving"));
    }

    @Test
    public void landscapeShowsTheSameValues() throws Exception {
        HomeMainActivity a = start(1);
        // Waits until polled values have replaced the dashes, so the snapshot compares real values
        // across the rotation.
        Host.waitFor(() -> !"--".equals(text(R.id.tv_after_communication_value)) && !"--".equals(text(R.id.home_main_smell)), 30);
        int[] ids = { R.id.home_name, R.id.home_main_temperture, R.id.home_main_smell, R.id.tv_after_meeting_value,
                R.id.tv_after_moving_value, R.id.tv_after_mileage_value, R.id.tv_after_communication_value };
        String[] before = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = text(ids[i]);
        }
        assertEquals(LinearLayout.VERTICAL, Views.commonOrientation(a.findViewById(R.id.home_status_box), a.findViewById(R.id.tv_after_meeting_value)));

        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // A matching temperature signals that the rotated screen has its values; after that, every
        // field must equal its portrait value.
        Host.waitFor(() -> text(R.id.home_main_temperture).equals(before[1]), 10);
        assertEquals(LinearLayout.HORIZONTAL, Views.commonOrientation(a.findViewById(R.id.home_status_box), a.findViewById(R.id.tv_after_meeting_value)));
        for (int i = 0; i < ids.length; i++) {
            assertEquals(before[i], text(ids[i]));
        }
        assertEquals(R.drawable.btn_charge2, Views.image(a, R.id.btn_charge));
    }
}
