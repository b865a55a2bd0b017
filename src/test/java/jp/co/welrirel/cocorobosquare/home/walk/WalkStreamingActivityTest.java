package jp.co.welrirel.cocorobosquare.home.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.database.CocoroboDatabaseMain;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;
import jp.co.welrirel.cocorobosquare.home.SettingMainActivity;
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
        // A static of the stream view, so it is reset for every test; otherwise a value left by an
        // earlier test's stream would carry over.
        StreamingSurfaceView.releaseState = StreamingSurfaceView.MEDIA_NOT_RELEASING;
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        // Defaults for every test: no camera stream and control 0. Tests that need something else
        // call prefs again before launch.
        prefs(false, 0);
    }

    @After
    public void tearDown() {
        if (controller != null && !a.isDestroyed()) {
            boolean logsOut = !ActivityLoader.isActivityChanging && robot.loggedInMac != null;
            controller.pause().stop().destroy();
            if (logsOut) { // done before the next test's robot takes the address
                Host.waitFor(() -> robot.loggedInMac == null, 20);
            }
        }
        ShadowAudioRecord.clearSource();
        robot.stop();
    }

    private void prefs(boolean movie, int control) {
        // commit writes synchronously, so the screen reads these values as it is built.
        app.getSharedPreferences("cocorobo", 0).edit().putBoolean("MOVIE_SETTING", movie)
                .putInt("WALK_CONTROL_KEY", control).commit();
    }

    /** The screen entered from outside, as Home's walk button opens it. */
    private WalkStreamingActivity launch(int pValue) {
        // The model value is set before pairing and building so that start-up sees it. These tests
        // use 0, 1 and 2, which give different mode lists and drive codes.
        robot.pValue = pValue;
        Host.pairedWith(robot);
        // BATTERY 80 is the value leaves later expects to be handed on to the next screen.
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
        // Only the first notification's title is read. When none is shown the result is null, so
        // waits compare with equals before anything is posted.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The diary rows written: "StringID ImagePath". */
    private List<String> diary() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new CocoroboDatabaseMain(app).getReadableDatabase()
                .rawQuery("SELECT StringID, ImagePath FROM T_COCOROBODialy ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                // trim drops the separator when ImagePath is empty, so a row without a picture
                // reads "208" and one with a picture reads "301 /path".
                rows.add((c.getString(0) + " " + c.getString(1)).trim());
            }
        }
        return rows;
    }

    private String last(String command, String key) {
        Map<String, String> body = robot.lastBodies.get(command);
        // null while the command has not been received, so waits on it just keep polling.
        return body == null ? null : body.get(key);
    }


    private boolean clickable() {
        // The screen's private isClickable, read by reflection; tests wait for it to be true
        // before giving the next input.
        return ReflectionHelpers.getField(a, "isClickable");
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String[] modes(boolean v2) {
        // In these tests the v200 list goes with launch(2) and the standard list with 0 and 1.
        return app.getResources().getStringArray(v2 ? R.array.home_walk_mode_list_v200 : R.array.home_walk_mode_list);
    }

    /** Waits for the start-up GETMOVINGSTATUS of a resting robot, so that later commands are the user's. */
    private void synced() {
        Host.waitFor(() -> s(R.string.home_break_ticker).equals(ticker()), 20);
    }

    /** The drive commands the robot received since index from, as "COMMAND value". */
    private List<String> drives(int from) {
        return new ArrayList<>(robot.commands.subList(from, robot.commands.size())).stream()
                .filter(c -> c.endsWith("DRIVE")).collect(Collectors.toList());
    }

    /** How often the robot has received the command, read from a copy of the live list. */
    private long count(String command) {
        return new ArrayList<>(robot.commands).stream().filter(command::equals).count();
    }

    private StreamingSurfaceView video() {
        ViewGroup back = a.findViewById(R.id.home_walk_back_video);
        // null until the screen adds the stream view; waits poll on this.
        return back.getChildCount() == 0 ? null : (StreamingSurfaceView) back.getChildAt(0);
    }

    /** The host's part: the surface comes up, so the view creates its player. */
    private void surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(video()).getFakeSurfaceHolder();
        // Robolectric's fake holder does not fire its callbacks itself, so the test calls
        // surfaceCreated on each one. Iterating a copy keeps the loop steady if a callback changes
        // the list.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
            cb.surfaceCreated(h);
        }
    }

    private ListView openList(int buttonId) {
        a.findViewById(buttonId).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The list must be in a dialog that is showing; its title is found under the same parent.
        assertTrue(d.isShowing());
        return d.findViewById(R.id.home_walk_list);
    }

    private void choose(ListView lv, int row) {
        // Position and id are both the row, and the clicked view is the row's view from the
        // adapter.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
    }

    /** Picks the manual row of the mode dialog and waits for the arrows. */
    private void manualMode(int row) {
        choose(openList(R.id.home_walk_mode_btn), row);
        // Manual mode counts as ready when the forward arrow is visible, a stop (ManualDrive 0)
        // has been sent and the screen takes input again.
        Host.waitFor(() -> a.findViewById(R.id.home_walk_goahead).getVisibility() == View.VISIBLE
                && "0".equals(last("MANUALDRIVE", "ManualDrive")) && clickable(), 20);
    }

    /** A finger going down (or up) on the centre of an arrow, through the arrow area. */
    private void touchArrow(int arrowId, int action) {
        View arrow = a.findViewById(arrowId);
        long t = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the arrow's parent, so the point is the arrow's
        // centre only where the arrow sits directly in the touch area. The area must consume the
        // event.
        MotionEvent e = MotionEvent.obtain(t, t, action, arrow.getLeft() + arrow.getWidth() / 2f,
                arrow.getTop() + arrow.getHeight() / 2f, 0);
        assertTrue(a.findViewById(R.id.home_walk_multi_touch_layout).dispatchTouchEvent(e));
    }

    private void waitForDrive(String value) {
        // Waits for the latest MANUALDRIVE to carry the value; with repeats going on, an earlier
        // value may already have been replaced.
        Host.waitFor(() -> value.equals(last("MANUALDRIVE", "ManualDrive")), 20);
    }

    private int image(int viewId) {
        // The drawable resource the image was built from, used to tell an arrow's on and off
        // pictures apart.
        return shadowOf(((ImageView) a.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** One accelerometer and one magnetometer reading, as the phone's sensors give them. */
    private void tilt(float x, float y, float z) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Each reading sends an accelerometer event followed by the same fixed magnetometer event,
        // so every accelerometer value has a magnetometer value to pair with.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0, 30, -30 }).build());
    }

    private void touchMic(int action) {
        View mic = a.findViewById(R.id.home_walk_mic_btn);
        long t = SystemClock.uptimeMillis();
        // Coordinates are in the mic's own frame, because the event goes straight to the mic and
        // not through a parent.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, action, mic.getWidth() / 2f, mic.getHeight() / 2f, 0));
    }

    @Test
    public void opensLogsInAndShowsTheRobotWalking() {
        robot.movingStatus = 3;
        launch(0);
        Host.waitFor(() -> s(R.string.home_walk_walking).equals(ticker()), 20);
        int login = robot.commands.indexOf("REQUESTLOGIN");
        // indexOf gives -1 for a missing command, so the login must be present and come before the
        // first status reading.
        assertTrue(login >= 0 && login < robot.commands.indexOf("GETMOVINGSTATUS"));
        assertEquals(robot.phoneMac, robot.loggedInMac);
        assertEquals(s(R.string.home_walk_stop), walkButton().getText().toString());
    }

    @Test
    public void aMovingStatusReplyWithoutTheStatusIsShownAsAnError() {
        robot.forcedAuthStatus.put("GETMOVINGSTATUS", 0); // succeeded, but no MovingStatus in it
        launch(0);
        // The error dialog must be showing before its message is read.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20);
        assertEquals(s(R.string.alert_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraStreamsFromTheRobot() {
        prefs(true, 0);
        DataSource ds = DataSource.toDataSource("rtsp://127.0.0.2:5454/rtsp_cam.mpg");
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        launch(0);
        // The movie preference is on, so the screen adds the stream view.
        Host.waitFor(() -> video() != null, 10);
        assertEquals(s(R.string.home_walk_streaming_available), toast());
        a.findViewById(R.id.home_walk_shooting_btn).performClick(); // not before the stream is up
        Host.waitFor(() -> s(R.string.home_walk_not_useable).equals(toast()), 5);
        // The surface comes up only when the test calls this, which is why the shooting tap above
        // is refused.
        surfaceCreated();
        Host.waitFor(() -> s(R.string.home_walk_start_streaming).equals(toast()), 20);
        // The player is the view's private mp field; it must hold the same source and be in the
        // started state.
        MediaPlayer mp = ReflectionHelpers.getField(video(), "mp");
        assertEquals(ds, shadowOf(mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
    }

    @Test
    public void aStreamThatFailsIsReported() {
        prefs(true, 0);
        // Preparing this URL throws, so the screen must report the failed stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource("rtsp://127.0.0.2:5454/rtsp_cam.mpg"),
                new IOException("no stream"));
        launch(0);
        Host.waitFor(() -> video() != null, 10);
        surfaceCreated();
        Host.waitFor(() -> s(R.string.home_walk_failed_streaming).equals(toast()), 20);
        a.findViewById(R.id.home_walk_share_btn).performClick(); // allowed without the stream
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void walkSendsTheModesCodeAndRestStops() {
        // With pValue 2, walking sends AutoDrive 6, the ticker names modes(true)[0] and the diary
        // gets one row, 208.
        launch(2);
        synced();
        walkButton().performClick();
        Host.waitFor(() -> s(R.string.home_walk_stop).equals(walkButton().getText().toString()) && clickable(), 20);
        assertEquals("6", last("AUTODRIVE", "AutoDrive"));
        assertEquals(s(R.string.home_walk_ticker_mode_header) + modes(true)[0] + s(R.string.home_walk_ticker_mode_footer),
                ticker());
        assertEquals(List.of("208"), diary());
        walkButton().performClick();
        Host.waitFor(() -> s(R.string.home_walk_walk).equals(walkButton().getText().toString()) && clickable(), 20);
        assertEquals("0", last("MANUALDRIVE", "ManualDrive"));
        assertEquals(s(R.string.home_break_ticker), ticker());
        assertEquals(0, robot.movingStatus);
    }

    @Test
    public void modeDialogListsTheModelsModesAndStartsTheChosenOne() {
        launch(1);
        synced();
        ListView lv = openList(R.id.home_walk_mode_btn);
        assertEquals(s(R.string.home_walk_mode_title),
                ((TextView) ((View) lv.getParent()).findViewById(R.id.home_walk_list_title)).getText().toString());
        // Five rows, and row 3 shows entry 4 of the standard list; choosing row 3 sends AutoDrive
        // 3.
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals(modes(false)[4], lv.getAdapter().getItem(3));
        // Commands from this index on belong to the choice alone.
        int from = robot.commands.size();
        choose(lv, 3);
        Host.waitFor(() -> (s(R.string.home_walk_select_mode_header) + modes(false)[4]
                + s(R.string.home_walk_select_mode_footer)).equals(toast()), 20);
        // A stop comes first, then the auto drive, and no other drive command.
        assertEquals(List.of("MANUALDRIVE", "AUTODRIVE"), drives(from));
        assertEquals("0", last("MANUALDRIVE", "ManualDrive"));
        assertEquals("3", last("AUTODRIVE", "AutoDrive"));
    }

    @Test
    public void manualModeDrivesWithTheArrows() {
        launch(0);
        synced();
        // Row 5 is manual mode; the toast names entry 5 of the standard list.
        manualMode(5);
        assertEquals(s(R.string.home_walk_select_mode_header) + modes(false)[5] + s(R.string.home_walk_select_mode_footer),
                toast());
        touchArrow(R.id.home_walk_goahead, MotionEvent.ACTION_DOWN);
        // Holding forward sends 2, then 1 on the repeats while the finger stays down; lifting it
        // sends 0.
        waitForDrive("2");
        assertEquals(R.drawable.control_arrow_forward_on, image(R.id.home_walk_goahead));
        waitForDrive("1");
        touchArrow(R.id.home_walk_goahead, MotionEvent.ACTION_UP);
        waitForDrive("0");
        // The arrow must return to its off picture and the screen must take input before the next
        // arrow is touched.
        Host.waitFor(() -> image(R.id.home_walk_goahead) == R.drawable.control_arrow_forward && clickable(), 20);
        touchArrow(R.id.home_walk_left_rotation, MotionEvent.ACTION_DOWN);
        // Left rotation drives 4 and right rotation 3, and each is stopped with 0 when the finger
        // lifts.
        waitForDrive("4");
        assertEquals(R.drawable.control_arrow_left_on, image(R.id.home_walk_left_rotation));
        touchArrow(R.id.home_walk_left_rotation, MotionEvent.ACTION_UP);
        waitForDrive("0");
        Host.waitFor(() -> clickable(), 20);
        touchArrow(R.id.home_walk_right_rotation, MotionEvent.ACTION_DOWN);
        waitForDrive("3");
        assertEquals(R.drawable.control_arrow_right_on, image(R.id.home_walk_right_rotation));
        touchArrow(R.id.home_walk_right_rotation, MotionEvent.ACTION_UP);
        waitForDrive("0");
        assertEquals(R.drawable.control_arrow_right, image(R.id.home_walk_right_rotation));
    }

    @Test
    public void aRefusedRepeatWhileAnArrowIsHeldIsSentAgain() throws Exception {
        launch(0);
        synced();
        manualMode(5);
        touchArrow(R.id.home_walk_right_rotation, MotionEvent.ACTION_DOWN);
        waitForDrive("3");
        // n is the MANUALDRIVE count once the first 3 has arrived.
        long n = count("MANUALDRIVE");
        synchronized (robot) { // the next repeat waits for its answer, which refuses it once
            while (count("MANUALDRIVE") <= n) {
                Thread.sleep(10);
            }
            robot.forcedAuthStatus.put("MANUALDRIVE", 99);
            robot.wait(300);
            robot.forcedAuthStatus.remove("MANUALDRIVE");
        }
        // A count above n + 1 is the refused repeat sent again. It must still be 3, with the arrow
        // still on.
        Host.waitFor(() -> count("MANUALDRIVE") > n + 1, 10);
        assertEquals("3", last("MANUALDRIVE", "ManualDrive"));
        assertEquals(R.drawable.control_arrow_right_on, image(R.id.home_walk_right_rotation));
        touchArrow(R.id.home_walk_right_rotation, MotionEvent.ACTION_UP);
        waitForDrive("0");
    }

    @Test
    public void tiltingThePhoneDrivesInManualMode() {
        // Control 1 selects tilt driving; both sensors are added before launch so the screen finds
        // them.
        prefs(false, 1);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        launch(0);
        synced();
        manualMode(5);
        tilt(0, 0, 9.81f); // the reference, taken once both sensors have read
        tilt(0, 0, 9.81f);
        // (0, -4.9, 8.5) keeps a magnitude of about 9.81 with gravity turned by about 30 degrees,
        // since 4.9 / 9.81 is about 0.5. Four readings are sent for each pose.
        for (int i = 0; i < 4; i++) {
            tilt(0, -4.9f, 8.5f); // forward
        }
        waitForDrive("2");
        // Lying flat again stops the robot with 0, and the screen must take input before the next
        // pose.
        for (int i = 0; i < 4; i++) {
            tilt(0, 0, 9.81f);
        }
        waitForDrive("0");
        Host.waitFor(() -> clickable(), 20);
        // The same 30 degrees on the x axis, the other way, drives right rotation, 3.
        for (int i = 0; i < 4; i++) {
            tilt(-4.9f, 0, 8.5f); // right
        }
        waitForDrive("3");
    }

    /** Two fingers with pointer ids 1 and 2 (the first finger of the gesture has gone): forward and left. */
    private MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        int[] arrows = { R.id.home_walk_goahead, R.id.home_walk_left_rotation };
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i + 1;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            View arrow = a.findViewById(arrows[i]);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = arrow.getLeft() + arrow.getWidth() / 2f;
            coords[i].y = arrow.getTop() + arrow.getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        // pointerCount 2, with no meta or button state, precision 1, and device, edge flags,
        // source and flags all 0. Index 0 is on forward and index 1 on left.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void whenOneOfTwoFingersLiftsTheOtherArrowTakesOver() {
        launch(0);
        synced();
        manualMode(5);
        View area = a.findViewById(R.id.home_walk_multi_touch_layout);
        // POINTER_DOWN for index 1: the finger on left comes down while forward is already held,
        // and the new finger's arrow drives, 4.
        area.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        waitForDrive("4");
        // the finger on the left arrow (id 2, index 1) lifts: the one on forward (id 1) drives on
        area.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        waitForDrive("2");
        assertEquals(R.drawable.control_arrow_forward_on, image(R.id.home_walk_goahead));
    }

    @Test
    public void goHomeFromManualModeDocksAndKeepsTheModelsModeNames() {
        launch(2);
        synced();
        manualMode(5);
        // Commands after this index belong to going home.
        int from = robot.commands.size();
        a.findViewById(R.id.home_walk_gohome_btn).performClick();
        Host.waitFor(() -> s(R.string.home_walk_go_home_toast).equals(toast()) && clickable(), 20);
        List<String> sent = new ArrayList<>(robot.commands.subList(from, robot.commands.size())).stream()
                .filter(c -> !c.startsWith("GET")).collect(Collectors.toList()); // the polling's reads go on
        // Going home ends with GOHOMEANDDOCK and sends a MANUALDRIVE on the way; the diary then
        // holds 206 and 501 in that order.
        assertEquals("GOHOMEANDDOCK", sent.get(sent.size() - 1));
        assertTrue(sent.contains("MANUALDRIVE"));
        assertEquals(List.of("206", "501"), diary());
        // After going home the screen counts the robot as moving, so the button offers Stop and
        // the arrows are hidden.
        assertEquals(s(R.string.home_walk_stop), walkButton().getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.home_walk_goahead).getVisibility());
        // rest, then walk again: the auto mode is the V2 model's (AI walk), by code and by name
        walkButton().performClick();
        Host.waitFor(() -> s(R.string.home_walk_walk).equals(walkButton().getText().toString()) && clickable(), 20);
        walkButton().performClick();
        Host.waitFor(() -> s(R.string.home_walk_stop).equals(walkButton().getText().toString()) && clickable(), 20);
        assertEquals("6", last("AUTODRIVE", "AutoDrive"));
        assertEquals(s(R.string.home_walk_ticker_mode_header) + modes(true)[0] + s(R.string.home_walk_ticker_mode_footer),
                ticker());
    }

    @Test
    public void holdingTheMicRecordsAndTheRobotSpeaksIt() {
        Host.pacedMicrophone();
        launch(0);
        synced();
        // The screen's private recorder, read for its running time and whether it is still
        // recording.
        VoiceRecord voice = ReflectionHelpers.getField(a, "voiceRecord");
        touchMic(MotionEvent.ACTION_DOWN);
        Host.waitFor(() -> s(R.string.home_walk_rec_start).equals(toast()), 10);
        assertEquals(R.drawable.main_mic_btn_on, image(R.id.home_walk_mic_btn));
        // Held past 1.2 s, a MOVE that stays on the button must not end the take, which goes on
        // past 1.5 s.
        Host.waitFor(() -> voice.getRecordingTimeMillis() > 1200, 10);
        touchMic(MotionEvent.ACTION_MOVE); // the finger moves but stays on the button
        Host.waitFor(() -> voice.getRecordingTimeMillis() > 1500, 10);
        assertTrue(voice.isRecording());
        // Lifting the finger ends the take. It is uploaded as RECAUDIOSTREAMING and then spoken
        // through SUBSTITUTIONSPEECH with phrase id 255.
        touchMic(MotionEvent.ACTION_UP);
        Host.waitFor(() -> s(R.string.home_walk_did_speak).equals(ticker()), 30);
        RobotStandIn.Upload wav = robot.uploads.get("RECAUDIOSTREAMING");
        assertEquals("cocoroboname.wav", wav.fileName());
        ByteBuffer b = ByteBuffer.wrap(wav.data()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.data(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(wav.data(), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(1, b.getShort(20)); // PCM
        assertEquals(1, b.getShort(22)); // mono
        assertEquals(44100, b.getInt(24));
        // 16 bits per sample at offset 34. With mono at 44,100 Hz, one second is 88,200 bytes, so
        // a take over 1.5 s must hold more than that.
        assertEquals(16, b.getShort(34));
        assertEquals(wav.data().length - 44, b.getInt(40));
        assertTrue(b.getInt(40) > 88200);
        assertEquals(robot.phoneMac, last("RECAUDIOSTREAMING", "MAC"));
        assertEquals("255", last("SUBSTITUTIONSPEECH", "SPEECHTID"));
        assertEquals(List.of(255), robot.spoken);
        assertEquals(R.drawable.main_mic_btn, image(R.id.home_walk_mic_btn));
    }

    @Test
    public void aPhraseFromTheListIsSpoken() {
        launch(0);
        synced();
        ListView lv = openList(R.id.home_walk_read_btn);
        assertEquals(s(R.string.home_walk_read_title),
                ((TextView) ((View) lv.getParent()).findViewById(R.id.home_walk_list_title)).getText().toString());
        assertEquals(5, lv.getAdapter().getCount());
        // Row 1 of the phrase list speaks phrase 48 at once: MONTH goes out as "NULL", with no
        // date, and the diary gets 401.
        choose(lv, 1);
        Host.waitFor(() -> !robot.spoken.isEmpty(), 20);
        assertEquals(List.of(48), robot.spoken);
        assertEquals("NULL", last("SUBSTITUTIONSPEECH", "MONTH"));
        assertEquals(List.of("401"), diary());
    }

    @Test
    public void shootingShowsAndSavesThePictureAndShareOffersAText() {
        // Mounted storage lets the picture be saved; aPictureThatCannotBeSavedIsReported leaves it
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch(0);
        synced();
        ImageView back = a.findViewById(R.id.home_walk_back_image);
        a.findViewById(R.id.home_walk_shooting_btn).performClick();
        Host.waitFor(() -> back.getDrawable() != null && !diary().isEmpty(), 30);
        assertTrue(robot.commands.contains("GETPICTURE"));
        assertEquals(robot.phoneMac, last("GETPICTURE", "MAC"));
        // The diary row is "301 path", split once at the first space.
        String[] row = diary().get(0).split(" ", 2);
        assertEquals("301", row[0]);
        File saved = new File(row[1]);
        assertTrue(saved.getPath(), saved.isFile() && saved.length() > 0);
        File walkDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "COCOROBO/Walk");
        // The grandparent folder is Pictures/COCOROBO/Walk, so the file sits one folder below it,
        // with a name made of digits and .jpg.
        assertEquals(walkDir, saved.getParentFile().getParentFile());
        assertTrue(saved.getName().matches("\\d+\\.jpg"));
        // The saved file must be announced with a media-scanner broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));

        a.findViewById(R.id.home_walk_share_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND carrying the fixed text in a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(s(R.string.home_walk_text_other), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void landscapeShowsItsOwnButtonsThatDoTheSame() {
        launch(0);
        synced();
        // Rotated after the resting status is in. The landscape buttons replace the portrait menu
        // and walk table, and the action bar hides.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Host.waitFor(() -> true, 1);
        for (int id : new int[] { R.id.home_walk_land_menu_btn, R.id.home_walk_land_oshimai_btn,
                R.id.home_walk_land_sanpo_btn, R.id.home_walk_land_home_btn }) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, a.findViewById(R.id.home_walk_menu).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.home_walk_table_osanpo).getVisibility());
        assertFalse(a.getActionBar().isShowing());
        View landWalk = a.findViewById(R.id.home_walk_land_sanpo_btn);
        landWalk.performClick();
        // The land walk button sends AutoDrive 1 for pValue 0, and its background turns to the
        // rest picture.
        Host.waitFor(() -> robot.lastBodies.containsKey("AUTODRIVE") && clickable()
                && shadowOf(landWalk.getBackground()).getCreatedFromResId() == R.drawable.btn_land_oyasumi, 20);
        assertEquals("1", last("AUTODRIVE", "AutoDrive"));
        // The land menu opens the list dialog, and Negative closes it again.
        openList(R.id.home_walk_land_menu_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> clickable(), 5);
        a.findViewById(R.id.home_walk_land_oshimai_btn).performClick();
        Host.waitFor(() -> s(R.string.home_walk_go_home_toast).equals(toast()) && clickable(), 20);
        // Home goes to HomeMainActivity and finishes the screen.
        a.findViewById(R.id.home_walk_land_home_btn).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Enters the screen from outside, leaves it the given way and checks where it went. */
    private void leaves(boolean movie, Runnable how, Class<?> to) {
        prefs(movie, 0);
        // Cleared before each launch because tearDown reads the same flag; the screen is destroyed
        // at the end of this method, so tearDown leaves it alone.
        ActivityLoader.isActivityChanging = false;
        launch(0);
        synced();
        how.run();
        // peek leaves the intent in place for the get that follows.
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        // The battery value given at launch must be handed on to the next screen.
        assertEquals(80, next.getIntExtra("BATTERY", -1));
        controller.pause().stop().destroy();
    }

    @Test
    public void backUpAndTheMenuBarLeaveTheScreen() {
        // Back and the Up item both lead Home, and the settings button leads to
        // SettingMainActivity with and without the stream. None of these routes sends
        // REQUESTLOGOUT.
        leaves(false, () -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)),
                HomeMainActivity.class);
        assertTrue(a.isFinishing());
        leaves(false, () -> {
            RoboMenuItem up = new RoboMenuItem(android.R.id.home);
            up.setTitle(a.getString(R.string.app_name));
            a.onOptionsItemSelected(up);
        }, HomeMainActivity.class);
        assertTrue(a.isFinishing());
        leaves(false, () -> a.findViewById(R.id.btn_settings).performClick(), SettingMainActivity.class);
        leaves(true, () -> a.findViewById(R.id.btn_settings).performClick(), SettingMainActivity.class);
        assertFalse(robot.commands.contains("REQUESTLOGOUT"));
    }

    @Test
    public void leavingTheAppLogsOut() {
        launch(0);
        synced();
        // Turning the screen off logs out. The test then marks the phone as logged in by hand, and
        // pausing and stopping the screen must log out a second time, two in all.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> robot.loggedInMac == null, 20);
        robot.loggedInMac = robot.phoneMac; // the screen is back on and logged in again
        controller.pause().stop();
        Host.waitFor(() -> robot.loggedInMac == null, 20);
        assertEquals(2, count("REQUESTLOGOUT"));
    }

    @Test
    public void robotErrorsOnWalkAreRetriedOrShown() {
        launch(0);
        synced();
        robot.forcedAuthStatus.put("AUTODRIVE", 99);
        walkButton().performClick();
        // With 99 on the walk, the command is sent twice, then the failure toast appears and the
        // button still reads Walk.
        Host.waitFor(() -> s(R.string.toast_command_failed).equals(toast()) && clickable(), 20);
        assertEquals(2, count("AUTODRIVE"));
        assertEquals(s(R.string.home_walk_walk), walkButton().getText().toString());
        // Status 5 shows the block-mode alert, and its positive button goes to ModeSelectActivity.
        robot.forcedAuthStatus.put("AUTODRIVE", 5);
        walkButton().performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20);
        assertEquals(s(R.string.alert_cgi_block_mode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5);
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortTapKeepsRecordingAndBackOnlyCancelsIt() {
        Host.pacedMicrophone();
        launch(0);
        synced();
        VoiceRecord voice = ReflectionHelpers.getField(a, "voiceRecord");
        touchMic(MotionEvent.ACTION_DOWN);
        Host.waitFor(() -> voice.isRecording(), 10);
        // A short tap leaves the take running and shows the mic's stop picture. Back then only
        // cancels the take: interrupt toast, screen kept, nothing started, no upload, and the mic
        // picture reset.
        touchMic(MotionEvent.ACTION_UP);
        Host.waitFor(() -> image(R.id.home_walk_mic_btn) == R.drawable.main_mic_stop_btn, 5);
        Host.waitFor(() -> voice.getRecordingTimeMillis() > 1200, 10);
        assertTrue(voice.isRecording());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> s(R.string.home_walk_interrupt_speak).equals(toast()), 10);
        assertFalse(a.isFinishing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertFalse(robot.commands.contains("RECAUDIOSTREAMING"));
        assertEquals(R.drawable.main_mic_btn, image(R.id.home_walk_mic_btn));
    }

    @Test
    public void aPictureThatCannotBeSavedIsReported() {
        launch(0);
        synced();
        a.findViewById(R.id.home_walk_shooting_btn).performClick(); // external storage is not mounted
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && s(R.string.home_walk_failed_save_image).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30);
        // The picture was still fetched; only saving it failed.
        assertTrue(robot.commands.contains("GETPICTURE"));
    }

    @Test
    public void withoutARobotItGoesToModeSelect() {
        // No pairedWith here. Built without a paired robot, create alone sends the screen to
        // ModeSelectActivity and finishes it.
        WalkStreamingActivity none = Robolectric.buildActivity(WalkStreamingActivity.class).create().get();
        assertEquals(ModeSelectActivity.class.getName(),
                shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }
}
