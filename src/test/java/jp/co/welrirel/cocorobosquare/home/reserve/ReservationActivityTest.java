/*
 * Checks the reservation hub screen against a RobotStandIn paired over Wi-Fi. setUp starts the
 * robot with battery 50 before any screen is built. The test lays out the list, compares both rows
 * with the V2CB title array and the shared subtitle array, and clicks each row to read the intent
 * it starts. It then confirms that the robot received REQUESTLOGIN.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.close;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReservationActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 4); // V2CB
        robot.battery = 50; // the screen passes on the latest level it polled
        // The robot is started and paired before setup() runs, because the screen logs in while it
        // is being created (see the loggedInMac check below).
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    /** Hub: two rows with the V2CB titles; row 0 opens the walk timers, row 1 the message reservation. */
    @Test
    public void rowsOpenWalkTimersAndMessageReservation() {
        ActivityController<ReservationActivity> c = Robolectric.buildActivity(ReservationActivity.class,
                new Intent().putExtra("BATTERY", 50)).setup();
        ReservationActivity a = c.get();
        // The login already happened inside setup(), so the robot has recorded the phone's MAC by
        // now.
        assertEquals(robot.phoneMac, robot.loggedInMac);
        ListView list = a.findViewById(R.id.home_reserve_main_list);
        // populateItems builds the adapter's rows so that getChildAt can return them without a
        // real layout pass.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        String[] titles = a.getResources().getStringArray(R.array.home_reserve_main_title_forV2CB);
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.home_reserve_main_list_title)).getText());
            assertEquals(a.getResources().getStringArray(R.array.home_reserve_main_subtitle)[i],
                    ((TextView) list.getChildAt(i).findViewById(R.id.home_reserve_main_list_subtitle)).getText());
        }
        shadowOf(list).performItemClick(0);
        // getNextStartedActivity removes the intent it returns, so the call after the row-1 click
        // sees only that row's start.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReservationWalkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(50, next.getIntExtra("BATTERY", -1));
        shadowOf(list).performItemClick(1);
        assertEquals(ReserveMessageActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(robot.commands.contains("REQUESTLOGIN"));
        close(c);
    }
}
