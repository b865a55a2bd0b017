package jp.co.welrirel.cocorobosquare.home.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.home.HomeMainActivity;
import jp.co.welrirel.cocorobosquare.home.SettingMainActivity;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsRecordActivityTest {

    private RobotStandIn robot;
    private ActivityController<SettingsRecordActivity> controller;
    private SettingsRecordActivity activity;
    private Button init, record, stop, play;
    /**
     * Each data source handed to the media player, added by the provider below; a copy-on-write
     * list, so the test can read it while the provider adds to it.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        Host.pacedMicrophone();
        // MediaInfo(2000, 0): every source lasts 2000 ms with no preparation delay, so a 600 ms
        // playback is still running when Stop is pressed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        Host.pairedWith(robot);
        controller = Robolectric.buildActivity(SettingsRecordActivity.class).setup();
        activity = controller.get();
        init = activity.findViewById(R.id.home_setting_rec_init);
        record = activity.findViewById(R.id.home_setting_rec_record);
        stop = activity.findViewById(R.id.home_setting_rec_stop);
        play = activity.findViewById(R.id.home_setting_rec_play);
        Host.waitFor(() -> robot.phoneMac.equals(robot.loggedInMac), 10);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        robot.stop();
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** Waits until the screen shows Save, Record and Play again after a take or a playback. */
    private void waitForLastLayout() {
        // The resting layout: Play and Record shown, Stop hidden and the Reset/Save button enabled
        // again.
        Host.waitFor(() -> shown(play) && shown(record) && !shown(stop) && init.isEnabled(), 15);
    }

    /** Runs a take or a playback for about 600 ms, then presses Stop. */
    private void runFor600msAndStop(Button start) {
        start.performClick();
        long begin = System.currentTimeMillis();
        // All three must hold: the start button is gone, Stop is shown and more than 600 ms have
        // passed since the click. Every take or playback therefore lasts at least that long.
        Host.waitFor(() -> !shown(start) && shown(stop) && System.currentTimeMillis() - begin > 600, 10);
        stop.performClick();
        waitForLastLayout();
    }

    private void assertNextStarted(Class<?> screen) {
        Host.waitFor(activity::isFinishing, 15);
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsPlaysBackAndSavesTheNameVoice() throws Exception {
        // Before any take, the first button reads Reset and only Record is shown.
        assertEquals(activity.getString(R.string.home_setting_voice_init), init.getText().toString());
        assertTrue(shown(record));
        assertFalse(shown(stop) || shown(play));

        runFor600msAndStop(record);
        // After a take, the same button turns into Save.
        assertEquals(activity.getString(R.string.home_setting_voice_save), init.getText().toString());
        File wav = new File(activity.getCacheDir(), "cocoroboname.wav");
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(data, 8, 4, "US-ASCII"));
        // 44.1 kHz, and the data chunk holds the take that was heard (at most the 10 s limit)
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 24 of the header is the sample rate. Byte 40 is the data chunk's size, which for a
        // 44-byte header is the file length minus 44.
        assertEquals(44100, header.getInt(24));
        assertEquals(data.length - 44, header.getInt(40));
        // At 88,200 bytes a second (44,100 two-byte samples), the upper bound is the 10 s limit; a
        // 600 ms take holds about 52,920 data bytes.
        assertTrue(data.length > 44 && data.length < 44 + 88200 * 10);

        runFor600msAndStop(play);
        // One playback, so exactly one source reached the player.
        assertEquals(1, played.size());

        // leaving with an unsaved take asks first; No stays
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> true, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.home_setting_voice_cancel), shadowOf(ask).getMessage().toString());
        // No closes the question and the screen stays, with the take still unsaved for the Save
        // below.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> true, 1);
        assertFalse(activity.isFinishing());

        init.performClick();
        Host.waitFor(() -> robot.uploads.containsKey("STARTRECNAME"), 15);
        RobotStandIn.Upload upload = robot.uploads.get("STARTRECNAME");
        assertEquals("cocoroboname.wav", upload.fileName());
        assertArrayEquals(data, upload.data());
        assertEquals(robot.phoneMac, robot.lastBodies.get("STARTRECNAME").get("MAC"));
        assertNextStarted(SettingMainActivity.class);
        assertEquals(activity.getString(R.string.alert_succeed_voice_regist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetsToTheDefaultVoiceOfTheModel() throws Exception {
        // Pressed before any take, the button resets: the app asks the robot's language and
        // uploads the default voice from its assets instead of a recording.
        init.performClick();
        assertNextStarted(SettingMainActivity.class);
        assertEquals(activity.getString(R.string.alert_succeed_voice_init), ShadowToast.getTextOfLatestToast());
        assertTrue(robot.commands.contains("GETLANGUAGE"));
        RobotStandIn.Upload upload = robot.uploads.get("STARTRECNAME");
        assertEquals("def_robotvoice.wav", upload.fileName());
        try (InputStream asset = activity.getAssets().open("voice/japanese/def_robotvoice.wav")) {
            assertArrayEquals(asset.readAllBytes(), upload.data());
        }
    }

    @Test
    public void aRefusedSaveKeepsTheTakeToSaveAgain() {
        // Every save is refused with 99; this is set before the take is made.
        robot.forcedAuthStatus.put("STARTRECNAME", 99);
        runFor600msAndStop(record);
        init.performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15);
        waitForLastLayout();
        assertEquals(activity.getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.home_setting_voice_save), init.getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(robot.uploads.isEmpty());
    }

    @Test
    public void aSaveToARobotThatTakesNoConnectionEndsInTime() throws Exception {
        runFor600msAndStop(record);
        robot.stop();
        // the robot's address holds connections without taking them: a new one waits unanswered
        try (ServerSocket full = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.2"));
                Socket a = new Socket("127.0.0.2", 80); Socket b = new Socket("127.0.0.2", 80)) {
            // Save must give up on its own: Record hides within 5 and the resting layout comes
            // back, with the screen still open. The sockets are closed when the block ends.
            init.performClick();
            Host.waitFor(() -> !shown(record), 5);
            waitForLastLayout();
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnsavedTakeOutlivesRotationAndTheMenuBarAsksBeforeLeaving() {
        runFor600msAndStop(record);
        // After a take the screen is rotated. The buttons are looked up again on the same activity
        // because the rotation rebuilds the layout, and they must still show Save and Play.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Host.waitFor(() -> true, 1);
        init = activity.findViewById(R.id.home_setting_rec_init);
        play = activity.findViewById(R.id.home_setting_rec_play);
        assertEquals(activity.getString(R.string.home_setting_voice_save), init.getText().toString());
        assertTrue(shown(play));

        MenuBar bar = activity.findViewById(R.id.home_setting_rec_menu);
        // The menu bar's home button asks the same unsaved-take question as Back; Yes goes to
        // HomeMainActivity.
        bar.btnHome.performClick();
        Host.waitFor(() -> true, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.home_setting_voice_cancel), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 1);
        assertEquals(HomeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
