/*
 * Walks through ReservationWalkEditActivity starting from the weekly list. listRow opens the list
 * and keeps its controller in lastList. edit clicks a row's button, opens the edit screen that
 * click started, and destroys the list. leaves checks that a screen is finishing and returns where
 * it went. listRow must run before edit, which reads lastList. The tests cover changing then
 * deleting a time with the full seven-day SETTIMER body, a typed hour, a register that does not
 * block the screen's thread, and an unset day across a rotation and a failed send.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.close;
import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.tap;
import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReservationWalkEditActivityTest {

    /**
     * SETTIMER keys each day's hour as DAY+"TIME" and its minute as DAY+"MIN". Index 0 is Sunday,
     * matching the robot's timers index and the list row, so row 1 is Monday.
     */
    private static final String[] DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    /** Opens the list with the intent given and returns the row of that day. */
    private View listRow(Intent intent, int day) {
        // The given intent is passed through, so the intent an edit screen returns can reopen the
        // list.
        ActivityController<ReservationWalkActivity> c = Robolectric.buildActivity(ReservationWalkActivity.class, intent).setup();
        ListView list = c.get().findViewById(R.id.home_reserve_walk_list);
        shadowOf(list).populateItems();
        View row = list.getChildAt(day);
        // edit reads this controller; each call to listRow replaces it.
        lastList = c;
        return row;
    }

    private ActivityController<ReservationWalkActivity> lastList;

    /** Clicks the row's button and opens the edit screen it starts; the list is left. */
    private ActivityController<ReservationWalkEditActivity> edit(View row) {
        row.findViewById(R.id.home_reserve_walk_list_button).performClick();
        Intent next = shadowOf(lastList.get()).getNextStartedActivity();
        assertEquals(ReservationWalkEditActivity.class.getName(), next.getComponent().getClassName());
        // The same pause, set up, then stop and destroy order as a real screen switch.
        lastList.pause();
        ActivityController<ReservationWalkEditActivity> e = Robolectric.buildActivity(ReservationWalkEditActivity.class, next).setup();
        lastList.stop().destroy();
        return e;
    }

    private static Intent leaves(Activity a, Class<?> to) {
        // getNextStartedActivity removes the intent it returns, so each started intent can be read
        // only once.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Pickers set hour and minute, register sends all seven days, the list shows it, delete sends -1/-1. */
    @Test
    public void changeThenDeleteAWalkTime() {
        robot.timers[1] = new int[] { 7, 30 };
        robot.timers[3] = new int[] { 9, 0 };
        ActivityController<ReservationWalkEditActivity> e = edit(listRow(new Intent(), 1));
        ReservationWalkEditActivity a = e.get();
        assertEquals("Monday", text(a.getWindow().getDecorView(), R.id.home_reserve_walk_edit_text_day));
        assertEquals("07:30", text(a.getWindow().getDecorView(), R.id.home_reserve_walk_edit_text_time));
        assertEquals(a.getString(R.string.home_reserve_walk_update), text(a.getWindow().getDecorView(), R.id.home_reserve_walk_edit_button_update));
        // The hour goes from 7 to 8 and two minus steps take the minute from 30 to 28, giving
        // "08:28".
        a.findViewById(R.id.reserve_walk_picker_hour).findViewById(R.id.number_picker_plus_button).performClick();
        View minute = a.findViewById(R.id.reserve_walk_picker_minute);
        minute.findViewById(R.id.number_picker_minus_button).performClick();
        minute.findViewById(R.id.number_picker_minus_button).performClick();
        assertEquals("08:28", text(a.getWindow().getDecorView(), R.id.home_reserve_walk_edit_text_time));
        a.findViewById(R.id.home_reserve_walk_edit_button_update).performClick();
        Host.waitFor(a::isFinishing, 10);

        Map<String, String> sent = robot.lastBodies.get("SETTIMER");
        for (int i = 0; i < 7; i++) {
            // Every day is sent, not only the edited one. MON carries the new 8:28, WED keeps 9:0,
            // and unset days carry -1 for both hour and minute.
            String h = i == 1 ? "8" : i == 3 ? "9" : "-1", m = i == 1 ? "28" : i == 3 ? "0" : "-1";
            assertEquals(DAYS[i], h, sent.get(DAYS[i] + "TIME"));
            assertEquals(DAYS[i], m, sent.get(DAYS[i] + "MIN"));
        }
        assertEquals(a.getString(R.string.home_reserve_walk_edit_did_update), ShadowToast.getTextOfLatestToast());
        Intent back = leaves(a, ReservationWalkActivity.class);
        close(e);

        // The list reopened with the returned intent must show the saved time.
        View row = listRow(back, 1);
        assertEquals("08:28", text(row, R.id.home_reserve_walk_list_schedule));
        e = edit(row);
        ReservationWalkEditActivity d = e.get();
        // tap is used so that the delete button must be fully visible above the menu bar, not
        // merely clickable.
        tap(d.findViewById(R.id.home_reserve_walk_edit_button_delete), R.id.home_reserve_walk_edit_menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(d.getString(R.string.home_reserve_walk_edit_alert), shadowOf(dialog).getMessage().toString());
        // Confirming clears only Monday to -1/-1; Wednesday's 9 must survive the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(d::isFinishing, 10);
        sent = robot.lastBodies.get("SETTIMER");
        assertEquals("-1", sent.get("MONTIME"));
        assertEquals("-1", sent.get("MONMIN"));
        assertEquals("9", sent.get("WEDTIME"));
        assertEquals(d.getString(R.string.home_reserve_walk_edit_did_delete), ShadowToast.getTextOfLatestToast());
        leaves(d, ReservationWalkActivity.class);
        close(e);
    }

    /** A typed hour is taken when the field loses focus, so the next step starts from it. */
    @Test
    public void typedHourIsWhereTheNextStepStarts() {
        robot.timers[1] = new int[] { 7, 30 };
        ActivityController<ReservationWalkEditActivity> e = edit(listRow(new Intent(), 1));
        ReservationWalkEditActivity a = e.get();
        View hour = a.findViewById(R.id.reserve_walk_picker_hour);
        EditText typed = hour.findViewById(R.id.number_picker_value_edittext);
        // Moving focus from the hour field to the minute field commits the typed 15. The plus step
        // then gives 16, with the minute still 30.
        assertTrue(typed.requestFocus());
        typed.setText("15");
        assertTrue(a.findViewById(R.id.reserve_walk_picker_minute).findViewById(R.id.number_picker_value_edittext).requestFocus());
        hour.findViewById(R.id.number_picker_plus_button).performClick();
        assertEquals("16:30", text(a.getWindow().getDecorView(), R.id.home_reserve_walk_edit_text_time));
        close(e);
    }

    /** Register asks the robot off the screen's thread: the tap returns before the robot answers. */
    @Test
    public void registerDoesNotWaitForTheRobot() {
        ActivityController<ReservationWalkEditActivity> e = edit(listRow(new Intent(), 2));
        ReservationWalkEditActivity a = e.get();
        // The test thread holds the robot's monitor for the whole block. A request made on the
        // screen's thread would wait here, and the click would not return within 2000 ms.
        synchronized (robot) { // the robot answers once this block is left
            long start = System.currentTimeMillis();
            a.findViewById(R.id.home_reserve_walk_edit_button_update).performClick();
            assertTrue("the tap waited for the robot", System.currentTimeMillis() - start < 2000);
        }
        Host.waitFor(a::isFinishing, 10);
        assertEquals(a.getString(R.string.home_reserve_walk_edit_did_regist), ShadowToast.getTextOfLatestToast());
        // A non-negative hour shows that Tuesday got a time, unlike the -1 an unset day carries.
        assertTrue(robot.timers[2][0] >= 0);
        close(e);
    }

    /** An unset day offers register without delete, keeps the picked time over a rotation, and stays on a failed send. */
    @Test
    public void unsetDayRotatesAndStaysOnFailure() {
        // Row 2 is Tuesday, which has no timer in this test, so the screen offers register.
        ActivityController<ReservationWalkEditActivity> e = edit(listRow(new Intent(), 2));
        ReservationWalkEditActivity a = e.get();
        View root = a.getWindow().getDecorView();
        assertEquals(a.getString(R.string.home_reserve_walk_regist), text(root, R.id.home_reserve_walk_edit_button_update));
        assertEquals(View.GONE, a.findViewById(R.id.home_reserve_walk_edit_button_delete).getVisibility());
        a.findViewById(R.id.reserve_walk_picker_hour).findViewById(R.id.number_picker_plus_button).performClick();
        // The time after one hour step is kept to compare after the rotation.
        String time = text(root, R.id.home_reserve_walk_edit_text_time);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the move to landscape, the picked time must remain and delete must stay hidden.
        e.configurationChange(land);
        assertEquals(time, text(root, R.id.home_reserve_walk_edit_text_time));
        assertEquals(View.GONE, a.findViewById(R.id.home_reserve_walk_edit_button_delete).getVisibility());
        // Unlike status 99 in the other tests, status 5 makes the screen show the block-mode
        // alert, and the screen does not finish.
        robot.forcedAuthStatus.put("SETTIMER", 5);
        a.findViewById(R.id.home_reserve_walk_edit_button_update).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5);
        assertEquals(a.getString(R.string.alert_cgi_block_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!a.isFinishing());
        close(e);
    }
}
