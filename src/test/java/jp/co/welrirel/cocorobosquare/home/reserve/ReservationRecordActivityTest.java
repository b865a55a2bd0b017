/*
 * Drives the message reservation from ReserveMessageActivity into ReservationRecordActivity and on
 * to the RobotStandIn. The first test picks a month, records until the raw cache file holds at
 * least 88200 bytes, then stops, plays and sends. It checks the WAV upload, the SUBSTITUTIONSPEECH
 * body and the return to the hub. The second test forces RECAUDIOSTREAMING to answer status 99 and
 * checks that the recording survives until the back key's dialog discards it. Host.waitFor polls
 * for states that other threads reach.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import static jp.co.welrirel.cocorobosquare.home.reserve.ReservationWalkActivityTest.close;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReservationRecordActivityTest {

    private RobotStandIn robot;
    /**
     * A one-element array lets the create listener store the shadow of the latest MediaPlayer the
     * screen makes; it stays null until playback creates one.
     */
    private final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
        Host.pairedWith(robot);
        Host.pacedMicrophone();
        // The host's player knows the data sources it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(ReservationRecordActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Recorded entry opens the record screen; record, stop, play, send: WAV, then SUBSTITUTIONSPEECH 255, then the hub. */
    @Test
    public void recordPlayAndSendAMessage() throws Exception {
        ActivityController<ReserveMessageActivity> m = Robolectric.buildActivity(ReserveMessageActivity.class).setup();
        View root = m.get().getWindow().getDecorView();
        // One tap on the month picker's plus button; the intent checked below then carries month
        // 2.
        root.findViewById(R.id.reserve_message_picker_month).findViewById(R.id.number_picker_plus_button).performClick();
        root.findViewById(R.id.reserve_message_register_button).performClick();
        Intent next = shadowOf(m.get()).getNextStartedActivity();
        assertEquals(ReservationRecordActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal SINGLE_TOP exactly, so adding any other flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        // The default is true, so this passes only if the screen explicitly puts false.
        assertEquals(false, next.getBooleanExtra("registerflag", true));
        assertEquals(2, next.getIntExtra("reserveMonth", 0));
        // The message screen is paused before the record screen is set up and destroyed after it,
        // the same order as a real switch between screens.
        m.pause();
        ActivityController<ReservationRecordActivity> c = Robolectric.buildActivity(ReservationRecordActivity.class, next).setup();
        m.stop().destroy();
        ReservationRecordActivity a = c.get();
        assertTrue(shown(a, R.id.home_reserve_rec_record));
        assertTrue(!shown(a, R.id.home_reserve_rec_update) && !shown(a, R.id.home_reserve_rec_play));

        a.findViewById(R.id.home_reserve_rec_record).performClick();
        File raw = new File(a.getCacheDir(), "cocoroboname.raw");
        // Recording must have replaced the record button with stop and written at least 88200 raw
        // bytes before stop is pressed.
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_stop) && raw.length() >= 88200, 15);
        assertTrue(!shown(a, R.id.home_reserve_rec_record) && !shown(a, R.id.home_reserve_rec_play));
        a.findViewById(R.id.home_reserve_rec_stop).performClick();
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_update) && shown(a, R.id.home_reserve_rec_play), 15);
        File wav = new File(a.getCacheDir(), "cocoroboname.wav");
        byte[] wavBytes = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(wavBytes, 0, 4, "US-ASCII"));
        // The WAV is the raw capture plus a 44-byte header, for example 88200 raw bytes give an
        // 88244-byte file.
        assertEquals(raw.length() + 44, wavBytes.length);

        a.findViewById(R.id.home_reserve_rec_play).performClick();
        // The player has left IDLE once the screen has given it a data source. The next wait
        // expects play to show again after the 1000 ms clip, leaving the player PAUSED.
        Host.waitFor(() -> player[0] != null && player[0].getState() != ShadowMediaPlayer.State.IDLE, 10);
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_play), 40);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());

        a.findViewById(R.id.home_reserve_rec_update).performClick();
        Host.waitFor(a::isFinishing, 30);
        RobotStandIn.Upload upload = robot.uploads.get("RECAUDIOSTREAMING");
        assertEquals("cocoroboname.wav", upload.fileName());
        assertArrayEquals(wavBytes, upload.data());
        // lastIndexOf gives -1 for a command never sent. If the upload is missing, the >= 0 check
        // fails; if the speech is missing, order[0] < -1 fails.
        int[] order = { robot.commands.lastIndexOf("RECAUDIOSTREAMING"), robot.commands.lastIndexOf("SUBSTITUTIONSPEECH") };
        assertTrue(order[0] >= 0 && order[0] < order[1]);
        // The body's fields appear in this fixed order. SPEECHTID 255, MOTION 0 and MONTH 2 are
        // literal, while the day, hour and minute are taken from the message screen's intent.
        assertEquals("{MAC=" + robot.phoneMac + ", SPEECHTID=255, MOTION=0, MONTH=2, DAY=" + next.getIntExtra("reserveDay", 0)
                + ", TIME=" + next.getIntExtra("reserveHour", 0) + ", MINUTES=" + next.getIntExtra("reserveMinute", 0) + "}",
                robot.lastBodies.get("SUBSTITUTIONSPEECH").toString());
        assertEquals(ReservationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The toast may appear after the screen starts finishing, so it is polled for rather than
        // read at once.
        Host.waitFor(() -> a.getString(R.string.home_reserve_walk_edit_did_regist).equals(ShadowToast.getTextOfLatestToast()), 5);
        close(c);
    }

    /** A failed send keeps the recording; back then asks to discard it and returns to the message screen. */
    @Test
    public void failedSendKeepsTheRecordingUntilDiscarded() {
        // Built straight from an intent with month 5, day 6, hour 7 and minute 8, skipping the
        // message screen.
        ActivityController<ReservationRecordActivity> c = Robolectric.buildActivity(ReservationRecordActivity.class,
                new Intent().putExtra("reserveMonth", 5).putExtra("reserveDay", 6).putExtra("reserveHour", 7).putExtra("reserveMinute", 8)).setup();
        ReservationRecordActivity a = c.get();
        a.findViewById(R.id.home_reserve_rec_record).performClick();
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_stop), 15);
        a.findViewById(R.id.home_reserve_rec_stop).performClick();
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_update), 15);
        // Every RECAUDIOSTREAMING answer now carries status 99; the count of 2 below shows the
        // screen tries twice before reporting failure.
        robot.forcedAuthStatus.put("RECAUDIOSTREAMING", 99);
        a.findViewById(R.id.home_reserve_rec_update).performClick();
        Host.waitFor(() -> a.getString(R.string.toast_command_failed).equals(ShadowToast.getTextOfLatestToast()), 20);
        // After the failure, play and an enabled update button return, so the kept recording can
        // be sent again.
        Host.waitFor(() -> shown(a, R.id.home_reserve_rec_play) && a.findViewById(R.id.home_reserve_rec_update).isEnabled(), 10);
        assertEquals(2, robot.commands.stream().filter("RECAUDIOSTREAMING"::equals).count());
        assertTrue(!robot.commands.contains("SUBSTITUTIONSPEECH") && !a.isFinishing());

        // Back is delivered through onKeyDown directly. The dialog's positive button discards the
        // recording and starts ReserveMessageActivity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(a::isFinishing, 5);
        assertEquals(ReserveMessageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        close(c);
    }
}
