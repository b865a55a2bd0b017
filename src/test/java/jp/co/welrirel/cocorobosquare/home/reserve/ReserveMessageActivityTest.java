package jp.co.welrirel.cocorobosquare.home.reserve;

import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.close;
import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.tap;
import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.NumberPicker;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReserveMessageActivityTest {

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

    private static int picker(View root, int id) {
        return ((NumberPicker) root.findViewById(id)).getValue();
    }

    /**
     * Looks the plus or minus button up inside the given picker, not from the root, because every
     * picker carries buttons with the same ids and a search from the root would reach only one of
     * them.
     */
    private static void click(View root, int picker, int button) {
        root.findViewById(picker).findViewById(button).performClick();
    }

    /** Shows the robot's reservation, sends a fixed phrase with a date, deletes with 255, then shows none. */
    @Test
    public void showRegisterDeleteAndNone() {
        robot.reservation[0] = 48;
        robot.reservation[1] = 0;
        robot.reservation[2] = 4;
        robot.reservation[3] = 10;
        robot.reservation[4] = 7;
        robot.reservation[5] = 30;
        ActivityController<ReserveMessageActivity> c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        ReserveMessageActivity a = c.get();
        View root = a.getWindow().getDecorView();
        assertTrue(robot.commands.contains("GETSUBSTITUTIONSPEECH"));
        Spinner spinner = a.findViewById(R.id.reserve_message_spinner);
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals("I love you", ((android.widget.TextView) spinner.getSelectedView()).getText().toString());
        assertEquals(4, picker(root, R.id.reserve_message_picker_month));
        assertEquals(10, picker(root, R.id.reserve_message_picker_day));
        assertEquals(7, picker(root, R.id.reserve_message_picker_hour));
        assertEquals(30, picker(root, R.id.reserve_message_picker_minute));
        // The date line follows the pickers (it changes after the day click below); "April 10"
        // relies on the English resources Robolectric uses by default.
        assertTrue(text(root, R.id.currentdate_textview).contains("April 10"));
        // With a reservation present, the register button reads Update and Delete is shown; the
        // third launch checks the opposite.
        assertEquals(a.getString(R.string.home_reserve_walk_update), text(root, R.id.reserve_message_register_button));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reserve_message_delete_button).getVisibility());

        // Row 1, day 10 to 11 and hour 7 to 6 give the body asserted next: SPEECHTID 50 for row 1,
        // MONTH 4, DAY 11, TIME 6 and MINUTES 30 unchanged.
        spinner.setSelection(1);
        click(root, R.id.reserve_message_picker_day, R.id.number_picker_plus_button);
        click(root, R.id.reserve_message_picker_hour, R.id.number_picker_minus_button);
        assertTrue(text(root, R.id.currentdate_textview).contains("April 11"));
        a.findViewById(R.id.reserve_message_register_button).performClick();
        Map<String, String> sent = robot.lastBodies.get("SUBSTITUTIONSPEECH");
        // Comparing the whole map's text pins the key order as well as every value, including the
        // phone's MAC.
        assertEquals("{MAC=" + robot.phoneMac + ", SPEECHTID=50, MOTION=0, MONTH=4, DAY=11, TIME=6, MINUTES=30}", sent.toString());
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.home_reserve_walk_edit_did_update), ShadowToast.getTextOfLatestToast());
        close(c);

        c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        a = c.get();
        assertEquals(1, ((Spinner) a.findViewById(R.id.reserve_message_spinner)).getSelectedItemPosition());
        a.findViewById(R.id.reserve_message_delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.home_reserve_walk_edit_alert), shadowOf(dialog).getMessage().toString());
        // Confirming the delete does not finish the screen within the click, so the test waits for
        // it before reading the body.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReserveMessageActivity deleting = a;
        Host.waitFor(deleting::isFinishing, 10);
        sent = robot.lastBodies.get("SUBSTITUTIONSPEECH");
        assertEquals("{MAC=" + robot.phoneMac + ", SPEECHTID=255, MOTION=255, MONTH=255, DAY=255, TIME=255, MINUTES=255}", sent.toString());
        assertEquals(a.getString(R.string.home_reserve_walk_edit_did_delete), ShadowToast.getTextOfLatestToast());
        close(c);

        c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        a = c.get();
        root = a.getWindow().getDecorView();
        assertEquals(0, ((Spinner) a.findViewById(R.id.reserve_message_spinner)).getSelectedItemPosition());
        assertEquals(a.getString(R.string.home_reserve_walk_regist), text(root, R.id.reserve_message_register_button));
        assertEquals(View.GONE, a.findViewById(R.id.reserve_message_delete_button).getVisibility());
        close(c);
    }

    /**
     * On the default screen, in portrait and in landscape, with a reservation: the minute picker,
     * Delete and Update can each be scrolled into view whole above the menu bar, and take a tap.
     */
    @Test
    public void everyControlReachableInBothOrientations() {
        // Qualifiers are set before each build so that each pass inflates the layout for its own
        // orientation.
        for (String orientation : new String[] { "+port", "+land" }) {
            // Reset on every pass: the portrait pass registers minute 31, which the landscape pass
            // could otherwise start from, so that pass would no longer begin at 30.
            System.arraycopy(new int[] { 50, 0, 3, 14, 18, 30 }, 0, robot.reservation, 0, 6);
            RuntimeEnvironment.setQualifiers(orientation);
            ActivityController<ReserveMessageActivity> c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
            ReserveMessageActivity a = c.get();
            View root = a.getWindow().getDecorView();
            // tap is given the menu bar's id; the test's purpose is that each control can be
            // brought fully into view above that bar and then take the tap. Plus on minute 30
            // gives 31.
            tap(root.findViewById(R.id.reserve_message_picker_minute).findViewById(R.id.number_picker_plus_button), R.id.home_reserve_message_menu);
            assertEquals(orientation, 31, picker(root, R.id.reserve_message_picker_minute));
            tap(a.findViewById(R.id.reserve_message_delete_button), R.id.home_reserve_message_menu);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(orientation, dialog.isShowing());
            assertEquals(a.getString(R.string.home_reserve_walk_edit_alert), shadowOf(dialog).getMessage().toString());
            // No keeps both the reservation and the screen, so the register tap that follows still
            // acts on this screen.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            tap(a.findViewById(R.id.reserve_message_register_button), R.id.home_reserve_message_menu);
            // 30 plus one tap arrives in the body as the string "31".
            assertEquals("31", robot.lastBodies.get("SUBSTITUTIONSPEECH").get("MINUTES"));
            // Cleared so that the landscape pass can only succeed on a body it sent itself.
            robot.lastBodies.remove("SUBSTITUTIONSPEECH");
            assertTrue(a.isFinishing());
            close(c);
        }
    }

    /** Registers "thank you" with what the pickers show and returns the date sent (month/day). */
    private String register(ActivityController<ReserveMessageActivity> c) {
        ReserveMessageActivity a = c.get();
        ((Spinner) a.findViewById(R.id.reserve_message_spinner)).setSelection(1);
        a.findViewById(R.id.reserve_message_register_button).performClick();
        assertTrue(a.isFinishing());
        close(c);
        // The controller is closed before the body is read; month and day come back as strings, so
        // "4" and "30" make "4/30".
        Map<String, String> sent = robot.lastBodies.get("SUBSTITUTIONSPEECH");
        return sent.get("MONTH") + "/" + sent.get("DAY");
    }

    /** The day picker ends at the shown month's last day: on a fresh screen in April, and after a rotation. */
    @Test
    public void dayPickerEndsWithTheShownMonth() {
        // Fixes the clock at noon on 1 April 1971 in the default zone; the screen then opens on
        // day 1 of April, as asserted next.
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(1971, 4, 1, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        ActivityController<ReserveMessageActivity> c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        assertEquals(1, picker(root, R.id.reserve_message_picker_day));
        // Minus from day 1 wraps to the month's last day, 30 for April, and leaves the month at 4,
        // giving 4/30.
        click(root, R.id.reserve_message_picker_day, R.id.number_picker_minus_button);
        assertEquals("4/30", picker(root, R.id.reserve_message_picker_month) + "/" + picker(root, R.id.reserve_message_picker_day));
        assertTrue(text(root, R.id.currentdate_textview), text(root, R.id.currentdate_textview).contains("April 30"));
        assertEquals("4/30", register(c));

        // This launch reads back the 4/30 just registered and is then rotated; the day picker must
        // still show 30 after the configuration change.
        c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        root = c.get().getWindow().getDecorView();
        assertEquals(30, picker(root, R.id.reserve_message_picker_day));
        // Plus from 30 wraps to 1. "April 1," with its comma cannot be matched by April 10 to 19
        // or April 30.
        click(root, R.id.reserve_message_picker_day, R.id.number_picker_plus_button);
        assertTrue(text(root, R.id.currentdate_textview), text(root, R.id.currentdate_textview).contains("April 1,"));
        assertEquals("4/1", register(c));
    }

    /** A failed delete tells its failure once: RES_FAILED a toast only, a busy robot one dialog. */
    @Test
    public void failedDeleteReportsOnce() {
        // Phrase 50 and ones elsewhere make a reservation, so Delete is shown. It must still read
        // 50 at the end, since neither refused delete may clear it.
        robot.reservation[0] = 50;
        java.util.Arrays.fill(robot.reservation, 1, 6, 1);
        ActivityController<ReserveMessageActivity> c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        ReserveMessageActivity a = c.get();
        // Fetched once and counted again after each pass, so the list is expected to grow as
        // dialogs show. distinct() folds repeat showings of one dialog object: after 99 only the
        // confirmation counts (1), and after 5 the same confirmation plus one error dialog make 2.
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int status : new int[] { 99, 5 }) {
            // Each pass forces one status on the delete command: 99 and 5, the cases the doc calls
            // RES_FAILED and a busy robot.
            robot.forcedAuthStatus.put("SUBSTITUTIONSPEECH", status);
            a.findViewById(R.id.reserve_message_delete_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> true, 1);
            assertEquals(status == 99 ? 1 : 2, dialogs.stream().distinct().count()); // the confirmation, then one error
            // Neither failure closes the screen.
            assertTrue(!a.isFinishing());
        }
        // The toast is left by the 99 pass and the block-mode alert by the 5 pass.
        assertEquals(a.getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.alert_cgi_block_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(50, robot.reservation[0]);
        close(c);
    }

    /** Not logged in (4): one login, then the reading again; RES_FAILED twice: a toast and the screen closes. */
    @Test
    public void logsInOnceOrClosesOnFailure() {
        // The static flag is set before the first build. The first three commands must then be a
        // reading, one login and the reading again, and the screen stays open.
        ActivityLoader.isActivityChanging = true;
        ActivityController<ReserveMessageActivity> c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        assertEquals(List.of("GETSUBSTITUTIONSPEECH", "REQUESTLOGIN", "GETSUBSTITUTIONSPEECH"), robot.commands.subList(0, 3));
        assertTrue(!c.get().isFinishing());
        close(c);

        // With 99 forced on every reading, start-up fails: the screen finishes and leaves the
        // command-failed toast.
        robot.forcedAuthStatus.put("GETSUBSTITUTIONSPEECH", 99);
        c = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        assertTrue(c.get().isFinishing());
        assertEquals(c.get().getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
        close(c);
    }
}
