/*
 * Checks the weekly walk list against the robot's GETTIMER answer, and the return to the hub when
 * that request keeps failing. It also holds the static helpers close, text and tap that the other
 * reservation tests import. close ends a screen, text reads a TextView in a row, and tap scrolls a
 * control into view, asserts it is whole above a menu bar, and sends a touch down and up at its
 * centre.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReservationWalkActivityTest {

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

    /** Ends a screen as an in-app move would, so that no late REQUESTLOGOUT reaches the next test's robot. */
    static void close(ActivityController<?> c) {
        // The flag is set before pause, so the screen's pause and stop handling already see an
        // in-app move.
        ActivityLoader.isActivityChanging = true;
        c.pause().stop().destroy();
    }

    static String text(View row, int id) {
        // The cast is unchecked, so id must name a TextView inside row; toString makes the text
        // comparable with a String.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls a control into view and taps its middle as a finger would. It must then show whole
     * (no clipped or squeezed part) above the screen's menu bar.
     */
    static void tap(View v, int menuBar) {
        // Passing true asks for the scroll to happen at once instead of animated, so the positions
        // read next are final.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        Rect shown = new Rect();
        int[] bar = new int[2];
        v.getRootView().findViewById(menuBar).getLocationInWindow(bar);
        assertTrue(v.getGlobalVisibleRect(shown));
        // Comparing "WxH" strings reports both sizes on failure; any clipped part makes the
        // visible rect smaller than the view.
        assertEquals(v.getWidth() + "x" + v.getHeight(), shown.width() + "x" + shown.height());
        // bar[1] is the menu bar's top in window coordinates, and the visible bottom must not pass
        // it. The height must also not be squeezed below the view's minimum.
        assertTrue(v.getHeight() >= v.getMinimumHeight() && shown.bottom <= bar[1]);
        long t = SystemClock.uptimeMillis();
        // Both events share downTime and eventTime t, target the centre of the visible part, and
        // use metaState 0, like a quick finger tap.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        // Idling the main looper runs the click that the touch posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The week shows each day's time from GETTIMER, or "no walk"; two set days both show. */
    @Test
    public void weekShowsTheRobotsTimers() {
        // timers[1] and timers[4] set rows 1 and 4; every other day is left without a time.
        robot.timers[1] = new int[] { 7, 30 };
        robot.timers[4] = new int[] { 18, 5 };
        ActivityController<ReservationWalkActivity> c = Robolectric.buildActivity(ReservationWalkActivity.class).setup();
        ReservationWalkActivity a = c.get();
        assertTrue(robot.commands.contains("GETTIMER"));
        ListView list = a.findViewById(R.id.home_reserve_walk_list);
        shadowOf(list).populateItems();
        assertEquals(7, list.getChildCount());
        String[] week = a.getResources().getStringArray(R.array.home_reserve_walk_week);
        for (int i = 0; i < 7; i++) {
            View row = list.getChildAt(i);
            boolean set = i == 1 || i == 4;
            assertEquals(week[i], text(row, R.id.home_reserve_walk_list_day));
            // Times are zero-padded: {7,30} shows "07:30" and {18,5} shows "18:05".
            assertEquals(i == 1 ? "07:30" : i == 4 ? "18:05" : a.getString(R.string.home_reserve_walk_do_not_walk),
                    text(row, R.id.home_reserve_walk_list_schedule));
            assertEquals(a.getString(set ? R.string.home_reserve_walk_edit : R.string.home_reserve_walk_regist),
                    text(row, R.id.home_reserve_walk_list_button));
        }
        close(c);
    }

    /** GETTIMER failing twice (RES_FAILED) shows the toast and goes back to the hub. */
    @Test
    public void failedFetchGoesBackToTheHub() {
        // Every GETTIMER answer now carries status 99; the count of 2 below shows one retry before
        // the screen gives up.
        robot.forcedAuthStatus.put("GETTIMER", 99);
        ActivityController<ReservationWalkActivity> c = Robolectric.buildActivity(ReservationWalkActivity.class).setup();
        ReservationWalkActivity a = c.get();
        // The toast arrives asynchronously, so it is polled for before its text is compared.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5);
        assertEquals(a.getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, robot.commands.stream().filter("GETTIMER"::equals).count());
        assertTrue(a.isFinishing());
        assertEquals(ReservationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        close(c);
    }
}
