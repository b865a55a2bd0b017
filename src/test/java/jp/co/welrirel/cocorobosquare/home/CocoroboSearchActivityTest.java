/*
 * Exercises the search screen: a found robot is listed and handed to the select screen, no answer
 * leads to a failure alert, and cancelling or leaving ends the search without opening anything.
 * Each test builds its own activity, while setUp starts the robot and tearDown stops it. One test
 * calls LocalCocoroboGetter directly to check the phone MAC it reports.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.LocalCocoroboGetter;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboSearchActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    @Test
    public void findsTheRobotAndListsIt() {
        // setup() starts the search; finishing marks its end, after which the activity it started
        // is checked.
        CocoroboSearchActivity a = Robolectric.buildActivity(CocoroboSearchActivity.class).setup().get();
        Host.waitFor(() -> a.isFinishing(), 30);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CocoroboSelectActivity.class.getName(), next.getComponent().getClassName());
        // The result is left on the application as exactly one entry carrying the robot's host,
        // name and phone MAC, and the robot must have received REQUESTBROADCAST.
        COCOROBOInfo[] list = ((CocoroboApplication) RuntimeEnvironment.getApplication()).getCocoroboList();
        assertEquals(1, list.length);
        assertEquals("127.0.0.2", list[0].HostIP);
        assertEquals("ロボA", list[0].Name);
        assertEquals(robot.phoneMac, list[0].PhoneMACAddress);
        assertTrue(robot.commands.contains("REQUESTBROADCAST"));
    }

    @Test
    public void aGetterOnTheApplicationContextAsksThePhoneMacTwice() {
        LocalCocoroboGetter getter = new LocalCocoroboGetter(RuntimeEnvironment.getApplication());
        assertEquals("021a2b3c4d5e", getter.getPhoneMACAddress());
        // The Marshmallow variant returns the robot's phoneMac, and a second call must give the
        // same value.
        assertEquals(robot.phoneMac, getter.getPhoneMacAddress_Marshmallow());
        assertEquals(robot.phoneMac, getter.getPhoneMacAddress_Marshmallow());
    }

    @Test
    public void noRobotAnsweringShowsTheFailureAndLeadsBack() {
        // Stopped before the activity exists, so the search gets no answer at all.
        robot.stop();
        CocoroboSearchActivity a = Robolectric.buildActivity(CocoroboSearchActivity.class).setup().get();
        Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.alert_failed_search_cocorobo), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> a.isFinishing(), 5);
    }

    @Test
    public void cancelEndsTheSearch() throws Exception {
        CocoroboSearchActivity a = Robolectric.buildActivity(CocoroboSearchActivity.class).setup().get();
        // Lets the search run for 1.5 s before the progress dialog's cancel button is pressed.
        Thread.sleep(1500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> a.isFinishing(), 5);
        // A second pause after finishing gives any leftover worker time to act; the asserts then
        // show that nothing was started and that REQUESTBROADCAST never reached the robot.
        Thread.sleep(1500);
        Host.waitFor(() -> true, 1);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(false, robot.commands.contains("REQUESTBROADCAST"));
    }

    @Test
    public void leavingAsTheSearchTellsOfProgressEndsIt() throws Exception {
        ActivityController<CocoroboSearchActivity> c = Robolectric.buildActivity(CocoroboSearchActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        while (!robot.commands.contains("REQUESTBROADCAST") && System.currentTimeMillis() < end) {
            Thread.sleep(20); // the worker has posted its progress; the main thread has not shown it yet
        }
        // Pausing and stopping while the progress is still unshown must finish the activity
        // without starting the next screen. The loop above gives up after 30 s even if the command
        // never arrives.
        c.pause().stop();
        Host.waitFor(() -> c.get().isFinishing(), 5);
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void cancelEndsTheSearchEvenBeforeItsWorkerRuns() {
        List<Runnable> notYetRun = new ArrayList<>();
        // AsyncTask work is collected in notYetRun instead of running, so the cancel below is
        // pressed before the search worker has done anything.
        ShadowPausedAsyncTask.overrideExecutor(notYetRun::add);
        CocoroboSearchActivity a = Robolectric.buildActivity(CocoroboSearchActivity.class).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> a.isFinishing(), 5);
        // Exactly one task was queued and it never ran, yet the cancel still finished the
        // activity.
        assertEquals(1, notYetRun.size());
    }
}
