package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingMainActivityTest {

    private RobotStandIn robot;
    /**
     * Null until start() runs, which is why tearDown checks it.
     */
    private ActivityController<SettingMainActivity> controller;
    private SettingMainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        robot.stop();
    }

    /** Opens the screen (logging in as from outside) and waits for the first key-sound read. */
    private void open(boolean sensors) {
        start(sensors);
        // open() fails if the list is not enabled within 20 seconds, the sign that the first
        // key-sound read finished.
        Host.waitFor(list::isEnabled, 20);
    }

    private void start(boolean sensors) {
        if (sensors) {
            // Adds an accelerometer and a magnetic field sensor; with them the list has eight
            // rows, while the V2 test without them sees four.
            SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        Host.pairedWith(robot);
        // Only create() runs here, so the check that the list starts disabled happens before any
        // read could complete.
        controller = Robolectric.buildActivity(SettingMainActivity.class).create();
        activity = controller.get();
        list = activity.findViewById(R.id.SetMainlistView);
        assertFalse(list.isEnabled());
        // Runs the remaining lifecycle steps in the order setup() would.
        controller.start().postCreate(null).resume().postResume().visible();
    }

    /** The row's view as drawn, scrolled into sight. */
    private View row(int row) {
        list.setSelection(row);
        Host.waitFor(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null, 5);
        // getChildAt indexes visible children only, so the row number is offset by the first
        // visible position.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Taps a row as the user does. */
    private void tap(int row) {
        // The row's position is passed as both position and id, as a list tap supplies them.
        list.performItemClick(row(row), row, row);
        Host.waitFor(() -> true, 1);
    }

    private int icon(int row) {
        ImageView image = row(row).findViewById(R.id.ItemImage);
        // Returns 0 when the icon is hidden, otherwise the resource id its drawable was built
        // from.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void opensWithTheRowsOfModelAndSensorsOnceTheKeySoundIsRead() {
        open(true);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.home_setting_main_name), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.home_setting_main_walk), list.getAdapter().getItem(6));
        assertEquals(activity.getString(R.string.home_setting_movie), list.getAdapter().getItem(7));
        // Row 0 shows no icon, row 2 the "more" icon and row 5 the key-sound checkbox, which
        // starts checked.
        assertEquals(0, icon(0));
        assertEquals(android.R.drawable.ic_menu_more, icon(2));
        assertEquals(android.R.drawable.checkbox_on_background, icon(5));
        // Opening logs in and reads the key sound, and the login is recorded under the phone's
        // MAC.
        assertTrue(robot.commands.containsAll(List.of("REQUESTLOGIN", "GETKEYSOUND")));
        assertEquals(robot.phoneMac, robot.loggedInMac);
    }

    private int count(String command) {
        // Streams while holding the list's lock, so the robot's thread cannot change it midway.
        synchronized (robot.commands) {
            return (int) robot.commands.stream().filter(command::equals).count();
        }
    }

    /** Types a name into the rename dialog opened from row 0 and presses OK. */
    private void rename(String name) {
        tap(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.home_setting_name), shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 1);
    }

    @Test
    public void renamesTheRobotAndRefusesANameOver16ShiftJisBytes() {
        open(false);
        tap(0);
        // The rename dialog is prefilled with the robot's current name; cancelling it sends
        // nothing.
        assertEquals("ロボA", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        rename("New\"Name");
        // The double quote is dropped before sending: "New\"Name" goes out as "NewName".
        assertEquals("NewName", robot.lastBodies.get("SETNAME").get("Name"));
        assertEquals("NewName", robot.name);
        assertEquals("Name set to NewName.", ShadowToast.getTextOfLatestToast());
        // The app's cached robot model takes the new name too.
        assertEquals("NewName", ((CocoroboApplication) RuntimeEnvironment.getApplication()).getCocorobo().Name);
        // 9 full-width characters are 18 bytes in Shift_JIS
        rename("あいうえおかきくけ");
        // The 18-byte name is refused with an alert before anything is sent, so the count of
        // SETNAME stays at one.
        assertEquals(activity.getString(R.string.alert_setting_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, count("SETNAME"));
    }

    @Test
    public void aRefusedRenameShowsOneErrorAndLeavesForModeSelect() {
        // SETNAME is answered with status 5, which these tests expect to produce the block-mode
        // alert.
        robot.forcedAuthStatus.put("SETNAME", 5);
        open(false);
        rename("NewName");
        String message = activity.getString(R.string.alert_cgi_block_mode);
        // Searches every dialog shown, not just the latest, so a duplicate block-mode alert would
        // make the count exceed one.
        List<android.app.Dialog> errors = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).toList();
        assertEquals(1, errors.size());
        ((AlertDialog) errors.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 1);
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ロボA", robot.name);
    }

    /** Opens a list dialog from a row: its list, and the row marked as current. */
    private ListView listDialog(int row) {
        tap(row);
        ListView l = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.home_setting_main_list);
        return l;
    }

    private int marked(ListView l) {
        // -1 means no row is marked; the assertion fails if a second row is.
        int marked = -1;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            ImageView image = l.getAdapter().getView(i, null, l).findViewById(R.id.home_setting_list_image);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == android.R.drawable.radiobutton_on_background) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private void choose(ListView l, int row) {
        // No row view is passed; the choice goes by position alone.
        l.performItemClick(null, row, row);
        Host.waitFor(() -> true, 1);
    }

    @Test
    public void spotAreaLanguageAndPersonalityMarkTheRobotsValueAndSendTheChoice() {
        robot.spot = 3;
        robot.language = 2;
        robot.character = 0;
        open(false);
        ListView l = listDialog(2);
        assertEquals(3, l.getAdapter().getCount());
        // Spot 3 marks row 1, and choosing row 0 sends Spot "2". So here row 0 stands for 2 and
        // row 1 for 3.
        assertEquals(1, marked(l));
        choose(l, 0);
        assertEquals("2", robot.lastBodies.get("SETSPOTAREA").get("Spot"));
        assertEquals(2, robot.spot);
        assertEquals("Spot area set to Small.", ShadowToast.getTextOfLatestToast());

        l = listDialog(3);
        // In this list of six languages, row index and language value agree: language 2 marks row
        // 2, and row 5 sets 5.
        assertEquals(6, l.getAdapter().getCount());
        assertEquals(2, marked(l));
        choose(l, 5);
        assertEquals(5, robot.language);
        assertEquals("Language set to Taiwanese.", ShadowToast.getTextOfLatestToast());

        l = listDialog(4);
        // Personality 0 marks row 1, and choosing row 0 sends CHAR "2".
        assertEquals(1, marked(l));
        choose(l, 0);
        assertEquals("2", robot.lastBodies.get("SETCHARACTER").get("CHAR"));
        assertEquals(2, robot.character);
        assertEquals("Personality set to moody.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTaiwanRobotGetsTheTaiwanLanguageList() {
        // With dValue 1 the language list has four rows mapped differently. Language 5 marks row 1
        // and row 0 sends "4"; language 2 marks row 3 and row 2 sets 0.
        robot.dValue = 1;
        robot.language = 5;
        open(false);
        ListView l = listDialog(3);
        assertEquals(4, l.getAdapter().getCount());
        assertEquals(1, marked(l));
        choose(l, 0);
        assertEquals("4", robot.lastBodies.get("SETLANGUAGE").get("LANG"));
        assertEquals("Language set to Chinese (Taiwan).", ShadowToast.getTextOfLatestToast());
        robot.language = 2;
        l = listDialog(3);
        assertEquals(3, marked(l));
        choose(l, 2);
        assertEquals(0, robot.language);
    }

    @Test
    public void theKeySoundRowTogglesTheRobotsKeySound() {
        open(false);
        assertEquals(android.R.drawable.checkbox_on_background, icon(5));
        tap(5);
        // Each tap flips the state: the first sends KEYSND "0", the second sets 1 again, and two
        // SETKEYSOUND requests are recorded in all.
        assertEquals("0", robot.lastBodies.get("SETKEYSOUND").get("KEYSND"));
        assertEquals(0, robot.keySound);
        assertEquals(android.R.drawable.checkbox_off_background, icon(5));
        assertEquals("Key sound turned off.", ShadowToast.getTextOfLatestToast());
        tap(5);
        assertEquals(1, robot.keySound);
        assertEquals(android.R.drawable.checkbox_on_background, icon(5));
        assertEquals(2, count("SETKEYSOUND"));
    }

    @Test
    public void theWalkChoiceIsSavedInPrefs() {
        // Opened with sensors, since row 6 is the walk row only in the eight-row list.
        open(true);
        ListView l = listDialog(6);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals(1, marked(l));
        choose(l, 0);
        // The default of 1 differs from the expected 0, so a missing write would fail the check.
        assertEquals(0, activity.getSharedPreferences("cocorobo", 0).getInt("WALK_CONTROL_KEY", 1));
        assertEquals("Walk control set to Keys only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMovieRowOfAV2RobotWithoutSensorsTogglesTheMovieSetting() {
        // With pValue 3 and no sensors the list has four rows, and row 3 is the movie toggle.
        robot.pValue = 3;
        open(false);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(android.R.drawable.checkbox_on_background, icon(3));
        tap(3);
        // Each default is the opposite of the value expected, so only a real write passes.
        assertFalse(activity.getSharedPreferences("cocorobo", 0).getBoolean("MOVIE_SETTING", true));
        assertEquals(android.R.drawable.checkbox_off_background, icon(3));
        assertEquals("Movie turned off.", ShadowToast.getTextOfLatestToast());
        tap(3);
        assertTrue(activity.getSharedPreferences("cocorobo", 0).getBoolean("MOVIE_SETTING", false));
    }

    @Test
    public void aBlockedReadLeavesForModeSelect() {
        // Reading the spot area is blocked, so tapping row 2 shows the block-mode alert instead of
        // the list, and nothing is sent.
        robot.forcedAuthStatus.put("GETSPOTAREA", 5);
        open(false);
        tap(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_cgi_block_mode), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 1);
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count("SETSPOTAREA"));
    }

    @Test
    public void aFailedFirstKeySoundReadToastsAndClosesTheScreen() {
        robot.forcedAuthStatus.put("GETKEYSOUND", 99);
        // Uses start() rather than open(), since the list never becomes enabled when this read
        // fails.
        start(false);
        Host.waitFor(activity::isFinishing, 15);
        assertEquals(activity.getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isEnabled());
    }
}
