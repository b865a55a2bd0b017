/*
 * Tests the pairing screen's two outcomes against a robot object that is started but not yet
 * paired: setUp only makes it the application's current robot through Host.info, then builds the
 * activity. pair() taps the start button and waits until the latest dialog is no longer the
 * progress dialog, then returns the result alert. Each test confirms that alert to see where the
 * screen goes next. tearDown only stops the robot and does no activity teardown.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboPairingActivityTest {

    private CocoroboApplication app;
    private RobotStandIn robot;
    private CocoroboPairingActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        app = (CocoroboApplication) RuntimeEnvironment.getApplication();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        app.setCocorobo(Host.info(robot));
        activity = Robolectric.buildActivity(CocoroboPairingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    private AlertDialog pair() {
        activity.findViewById(R.id.home_start_pairing).performClick();
        Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pairingStoresThePasswordAndGoesBackToTheSearch() throws Exception {
        assertEquals("ロボA", ((TextView) activity.findViewById(R.id.home_pairing_cocorobo_name)).getText().toString());
        AlertDialog dialog = pair();
        assertEquals(activity.getString(R.string.alert_succeed_pairing), shadowOf(dialog).getMessage().toString());
        // The robot keeps the pairing under the phone's MAC; the password it holds must be 16
        // characters long and match the one stored in the app's record for this uid.
        String password = robot.pairings.get(robot.phoneMac);
        assertEquals(16, password.length());
        assertEquals(password, new DatabaseMainSQL().qrySelectAllCOCOROBORecord(app, "uid", robot.uid)
                .getString("password"));

        // Confirming the success alert finishes the screen and returns to the search screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.isFinishing(), 5);
        assertEquals(CocoroboSearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPairingShowsItsErrorAndLeadsToModeSelect() {
        // With auth status 1 forced on REQUESTPAIRING, the screen must show the generic error,
        // lead to mode select, and store no record for the robot.
        robot.forcedAuthStatus.put("REQUESTPAIRING", 1);
        AlertDialog dialog = pair();
        assertEquals(activity.getString(R.string.alert_other_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.isFinishing(), 5);
        assertEquals(ModeSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new DatabaseMainSQL().qrySelectCOCOROBOrecordCount(app, robot.uid));
    }
}
