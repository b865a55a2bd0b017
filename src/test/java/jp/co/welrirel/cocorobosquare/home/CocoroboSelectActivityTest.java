/*
 * Checks the robot selection screen, built from an application list holding one unpaired and one
 * paired robot object. Paired robots are expected first and must log in before home opens.
 * Unpaired ones go straight to pairing without contacting the robot, and a refused login shows its
 * alert and leads to mode select. Both robots run for every test and are stopped in tearDown.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboSelectActivityTest {

    private CocoroboApplication app;
    private RobotStandIn paired;
    private RobotStandIn unpaired;
    private CocoroboSelectActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        app = (CocoroboApplication) RuntimeEnvironment.getApplication();
        // Only this robot goes through Host.pairedWith; the other is started but never paired.
        paired = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボB", 0, 0);
        unpaired = new RobotStandIn("127.0.0.3", "112233445566", "ロボA", 0, 1);
        paired.start();
        unpaired.start();
        Host.pairedWith(paired);
        // the search lists them as it found them: unpaired first, and without the password
        app.setCocoroboList(new ArrayList<>(Arrays.asList(Host.info(unpaired), Host.info(paired))));
        activity = Robolectric.buildActivity(CocoroboSelectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        paired.stop();
        unpaired.stop();
    }

    private Button button(int i) {
        // Returns the i-th child of the button row, so tests depend on the order the screen lays
        // the buttons out, not on the order of the list.
        return (Button) ((LinearLayout) activity.findViewById(R.id.home_select_buttons)).getChildAt(i);
    }

    @Test
    public void pairedRobotFirstLogsInAndOpensHome() {
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.home_select_buttons)).getChildCount());
        // The paired robot comes first although the list has it second, and the unpaired name gets
        // the not-paired suffix.
        assertEquals("ロボB", button(0).getText().toString());
        assertEquals("ロボA" + activity.getString(R.string.home_not_paired), button(1).getText().toString());

        button(0).performClick();
        Host.waitFor(() -> activity.isFinishing(), 20);
        assertEquals(HomeMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Selecting makes the paired robot the application's current one, and the robot records a
        // login from the phone's MAC.
        assertEquals("aabbccddeeff", app.getCocorobo().uID_CocoroboMACAddress);
        assertEquals(paired.phoneMac, paired.loggedInMac);
    }

    @Test
    public void unpairedRobotOpensPairing() {
        button(1).performClick();
        // Pairing opens at once, with no wait, because nothing is sent: the unpaired robot has
        // received no commands.
        assertEquals(CocoroboPairingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("112233445566", app.getCocorobo().uID_CocoroboMACAddress);
        assertEquals(0, unpaired.commands.size());
    }

    @Test
    public void refusedLoginShowsItsErrorAndLeadsToModeSelect() {
        // Auth status 3 on REQUESTLOGIN must make the screen show the already-logged-in message.
        paired.forcedAuthStatus.put("REQUESTLOGIN", 3);
        button(0).performClick();
        Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_someone_already_loggedin),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.isFinishing(), 5);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModeSelectActivity.class.getName(), next.getComponent().getClassName());
        // The robot was never logged into, so loggedInMac stays null.
        assertSame(null, paired.loggedInMac);
    }
}
