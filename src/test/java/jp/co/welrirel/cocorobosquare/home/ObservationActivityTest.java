package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.database.CocoroboDatabaseMain;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ObservationActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    /**
     * Set by start(); tearDown uses it without a null check, so every test must call start().
     */
    private ActivityController<ObservationActivity> c;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        // Storage is reported as mounted so pictures can be saved; the last test switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 1);
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
        c.pause().stop().destroy();
        robot.stop();
    }

    private ObservationActivity start() {
        // The first test checks that the temperature text and the smell label come from these
        // extras.
        Intent in = new Intent(app, ObservationActivity.class).putExtra("Temperture", "24").putExtra("Smell", 1)
                .putExtra("Humidity", -1).putExtra("BATTERY", 80);
        c = Robolectric.buildActivity(ObservationActivity.class, in).setup();
        return c.get();
    }

    private long count(String command) {
        // Counts over a snapshot made with new ArrayList rather than over the live list the
        // robot's thread appends to.
        return new ArrayList<>(robot.commands).stream().filter(command::equals).count();
    }

    /** The diary's photo rows (StringID 101): their image paths. */
    private String[] diaryPhotos() {
        return diary("ImagePath");
    }

    /** The diary's photo rows (StringID 101): the given column. */
    private String[] diary(String column) {
        // Opens a fresh helper on each call; the cursor closes through try-with-resources and the
        // database in finally. The column name is concatenated into the SQL, while the uid is
        // bound as a parameter.
        SQLiteDatabase db = new CocoroboDatabaseMain(app).getReadableDatabase();
        try (Cursor cur = db.rawQuery("SELECT " + column + " FROM " + CocoroboDatabaseMain.cocoroboTableDialy
                + " WHERE uid = ? AND StringID = 101", new String[] { robot.uid })) {
            // The array is sized by row count and filled in cursor order; a SQL NULL comes back as
            // null, which the last test relies on.
            String[] values = new String[cur.getCount()];
            for (int i = 0; cur.moveToNext(); i++) {
                values[i] = cur.getString(0);
            }
            return values;
        } finally {
            db.close();
        }
    }

    private File[] saved(String firstPath) {
        // The parent folder of the diary's first path holds all of the capture's files, and that
        // folder must sit directly inside Pictures/COCOROBO.
        File dir = new File(firstPath).getParentFile();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "COCOROBO"),
                dir.getParentFile());
        File[] files = dir.listFiles();
        // Sorted by name, so index 0 is the first picture and index 3 the one ending in "-4.jpg".
        Arrays.sort(files);
        return files;
    }

    @Test
    public void takesFourPicturesSavesThemAndReturnsToTheDock() {
        ObservationActivity a = start();
        assertEquals("24", ((TextView) a.findViewById(R.id.home_observ_temperture)).getText().toString());
        assertEquals(app.getString(R.string.home_main_smell_exist),
                ((TextView) a.findViewById(R.id.home_observ_smell)).getText().toString());
        // A diary row appears only when the capture ends, so this waits up to 60 seconds for the
        // whole run.
        Host.waitFor(() -> diaryPhotos().length == 1, 60);

        // Four turns and four pictures, one picture per turn.
        assertEquals(4, count("CONTROLDRIVE"));
        assertEquals("3", robot.lastBodies.get("CONTROLDRIVE").get("m_value"));
        assertEquals("90", robot.lastBodies.get("CONTROLDRIVE").get("b_value"));
        assertEquals(4, count("GETPICTURE"));
        assertEquals(2, robot.movingStatus);
        assertEquals("1", diary("reserve1")[0]); // the smell's code, which the diary shows as text
        File[] files = saved(diaryPhotos()[0]);
        assertEquals(4, files.length);
        // The diary keeps the path of the first of the four files.
        assertEquals(files[0].getPath(), diaryPhotos()[0]);
        assertTrue(files[3].getName().endsWith("-4.jpg"));

        GridView grid = (GridView) a.findViewById(R.id.home_observe_grid);
        // Waits for all four thumbnails and for the first one's drawable, so the click below hits
        // a loaded cell.
        Host.waitFor(() -> grid.getChildCount() == 4 && ((ImageView) grid.getChildAt(0)).getDrawable() != null, 10);
        grid.getChildAt(0).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(files[0].getPath(), view.getData().getPath());
        // A long press shares: a chooser wrapping ACTION_SEND, whose stream URI ends with the
        // second file's name.
        grid.getChildAt(1).performLongClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(files[1].getName()));
    }

    @Test
    public void aTurnTheRobotCouldNotMakeTakesNoPicture() {
        robot.controlDriveStatus = "0";
        start();
        Views.dialog(app.getString(R.string.home_observe_alert_get_no_picture), 30);
        assertEquals(0, count("GETPICTURE"));
    }

    /**
     * Starts a capture that the robot answers until the second turn is asked for (a picture is
     * taken by then), then holds its answers: the capture times out with fewer than four pictures.
     * Returns the question whether to retry.
     */
    private AlertDialog fewerThanFourPictures() throws InterruptedException {
        ActivityLoader.isActivityChanging = true;
        robot.loggedInMac = robot.phoneMac;
        String ask = app.getString(R.string.home_observe_alert_get_any_picture);
        // start() runs inside the block, so the capture's requests meet a held monitor. Each
        // robot.wait(1) releases the monitor for up to 1 ms, letting requests through one by one
        // until the second CONTROLDRIVE arrives.
        synchronized (robot) {
            start();
            while (count("CONTROLDRIVE") < 2) {
                robot.wait(1);
            }
            // Waits for the retry question while still holding the monitor; returning leaves the
            // block, and only then can the robot answer again.
            return Views.dialog(ask, 60);
        }
    }

    @Test
    public void fewerThanFourPicturesAskWhetherToRetry() throws Exception {
        AlertDialog dialog = fewerThanFourPictures();
        assertEquals(app.getString(R.string.alert_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.alert_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Yes starts the capture over, and the full four files are saved this time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> diaryPhotos().length == 1, 60);
        assertEquals(4, saved(diaryPhotos()[0]).length);
    }

    @Test
    public void backOnTheRetryQuestionEndsTheCapture() throws Exception {
        // Back on the dialog counts as declining, and the capture is written to the diary with
        // what it had.
        fewerThanFourPictures().onBackPressed();
        Host.waitFor(() -> diaryPhotos().length == 1, 10);
        long turns = count("CONTROLDRIVE"), pictures = count("GETPICTURE");

        // Pausing and resuming after the capture has ended must not start it again. The counts
        // stay the same over two seconds and the diary keeps its single row.
        c.pause().stop(); // the user leaves the app and comes back
        c.restart().resume();
        Thread.sleep(2000);
        assertEquals(turns, count("CONTROLDRIVE"));
        assertEquals(pictures, count("GETPICTURE"));
        assertEquals(1, diaryPhotos().length);
    }

    /** Starts a capture; the user leaves the app once a picture is taken, and comes back after the capture stopped. */
    private void leaveAfterAPicture(Runnable startCapture) throws InterruptedException {
        synchronized (robot) {
            // The baseline turn count lets this helper serve both the first capture and a
            // restarted one; the 30 second deadline makes a stall fail instead of hanging.
            long turns = count("CONTROLDRIVE"), end = System.currentTimeMillis() + 30000;
            startCapture.run();
            // Two turns past the baseline means at least one picture has been taken.
            while (count("CONTROLDRIVE") < turns + 2) {
                assertTrue("no second turn", System.currentTimeMillis() < end);
                robot.wait(1);
            }
            // Leaves the app while the robot is still held, so no further answer arrives before
            // the pause.
            c.pause().stop();
        }
        // The capture is over once the latest wake lock is released, and only then does the user
        // come back.
        Host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 30);
        c.restart().resume();
    }

    @Test
    public void aRetriedCaptureLeftAgainAsksAgainAndKeepsItsPicture() throws Exception {
        ActivityLoader.isActivityChanging = true;
        robot.loggedInMac = robot.phoneMac;
        String ask = app.getString(R.string.home_observe_alert_interrupt);
        // First leave: on return the activity asks whether to take the pictures again.
        leaveAfterAPicture(this::start);
        leaveAfterAPicture(() -> { // take them again
            // Yes restarts the capture; idling the main looper runs the restart before the helper
            // counts turns.
            Views.dialog(ask, 10).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // After the second leave, No keeps the partial set: one diary row with fewer than
        // MAX_IMAGE_NUM files.
        Views.dialog(ask, 10).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // keep what was taken
        Host.waitFor(() -> diaryPhotos().length == 1, 10);
        assertTrue(saved(diaryPhotos()[0]).length < ObservationActivity.MAX_IMAGE_NUM);
    }

    @Test
    public void withoutStorageThePicturesAreNotSavedButTheDiaryIs() {
        // With storage removed the save fails and an alert is shown, yet the diary still gets one
        // row, with a null ImagePath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        Views.dialog(app.getString(R.string.home_observe_failed_save_image), 60);
        assertEquals(1, diaryPhotos().length);
        assertEquals(null, diaryPhotos()[0]);
    }
}
