package jp.co.welrirel.cocorobosquare.home.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.database.CocoroboDatabaseMain;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class WalkStreamingActivityTest {

    private Context app;
    private RobotStandIn robot;
    private ActivityController<WalkStreamingActivity> controller;
    private WalkStreamingActivity a;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.wifi();
        StreamingSurfaceView.releaseState = StreamingSurfaceView.MEDIA_NOT_RELEASING;
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        prefs(false, 0);
    }

    @After
    public void tearDown() {
        if (controller != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
        robot.stop();
    }

    private void prefs(boolean movie, int control) {
        app.getSharedPreferences("cocorobo", 0).edit().putBoolean("MOVIE_SETTING", movie)
                .putInt("WALK_CONTROL_KEY", control).commit();
    }

    /** The screen entered from outside, as Home's walk button opens it. */
    private WalkStreamingActivity launch(int pValue) {
        robot.pValue = pValue;
        Host.pairedWith(robot);
        controller = Robolectric.buildActivity(WalkStreamingActivity.class, new Intent().putExtra("BATTERY", 80));
        a = controller.setup().get();
        return a;
    }

    private String s(int id) {
        return app.getString(id);
    }

    private Button walkButton() {
        return a.findViewById(R.id.home_walk_sanpo_btn);
    }

    /** Title of the ticker shown now, or null. */
    private String ticker() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The diary rows written: "StringID ImagePath". */
    private List<String> diary() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new CocoroboDatabaseMain(app).getReadableDatabase()
                .rawQuery("SELECT StringID, ImagePath FROM T_COCOROBODialy ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                rows.add((c.getString(0) + " " + c.getString(1)).trim());
            }
        }
        return rows;
    }

    private String last(String command, String key) {
        return robot.lastBodies.get(command).get(key);
    }

    @Test
    public void opensLogsInAndShowsTheRobotWalking() {
        robot.movingStatus = 3;
        launch(0);
        Host.waitFor(() -> s(R.string.home_walk_walking).equals(ticker()), 20);
        assertEquals("REQUESTLOGIN", robot.commands.get(0));
        assertTrue(robot.commands.contains("GETMOVINGSTATUS"));
        assertEquals(robot.phoneMac, robot.loggedInMac);
        assertEquals(s(R.string.home_walk_stop), walkButton().getText().toString());
    }
}
