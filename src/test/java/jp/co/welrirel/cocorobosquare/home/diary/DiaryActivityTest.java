/*
 * Tests for the robot diary screen, which shows one month at a time. Each day has a header row,
 * disabled in the adapter, followed by entry rows of time, action and optional temperature.
 * Entries are written through DiaryQuery, either at the clock's current time or with a given
 * yyyyMMddHHmmss stamp. screen() renders what is shown as one string: month, navigation arrows and
 * rows. The expected form is built from the same parts, so whole states compare in one assertion.
 * Tests that move the clock change the default time zone, and tearDown restores it.
 */
package jp.co.welrirel.cocorobosquare.home.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.DateTime;
import jp.co.welrirel.cocorobosquare.database.DiaryQuery;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiaryActivityTest {

    private static final String UID = "aabbccddeeff";
    private RobotStandIn robot;
    private ActivityController<DiaryActivity> controller;
    /**
     * The zone at construction, put back after each test because clockAt changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", UID, "ロボA", 0, 0);
        robot.start();
        Host.pairedWith(robot);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        robot.stop();
        TimeZone.setDefault(zone);
    }

    /** Opens the diary as the home screen's button does (an in-app move: no new login). */
    private DiaryActivity open() {
        ActivityLoader.isActivityChanging = true;
        controller = Robolectric.buildActivity(DiaryActivity.class).setup();
        Host.waitFor(() -> true, 1);
        return controller.get();
    }

    private static DiaryQuery db() {
        return new DiaryQuery(RuntimeEnvironment.getApplication(), UID);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list as the user reads it: "# day" for a header, "time action" for an entry. */
    private static List<String> rows(DiaryActivity a) {
        ListView list = a.findViewById(R.id.lv_diary_list);
        ListAdapter ad = list.getAdapter();
        List<String> out = new ArrayList<>();
        // A missing adapter yields an empty list rather than a failure.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View v = ad.getView(i, null, list);
            out.add(!ad.isEnabled(i) ? "# " + text(v, R.id.tv_day_initial)
                    : text(v, R.id.tv_diary_row_time) + " " + text(v, R.id.tv_diary_row_action)
                    + (v.findViewById(R.id.diary_row_temp).getVisibility() == View.VISIBLE ? " " + text(v, R.id.tv_diary_row_temp) : ""));
        }
        return out;
    }

    private static String month(DiaryActivity a, Calendar c) {
        // Month label and day header are formatted through the app's DateTime, so they match
        // whatever locale the screen uses.
        return new DateTime(a, c.getTime()).getLocaleDate(3);
    }

    private static String day(DiaryActivity a, Calendar c) {
        return "# " + new DateTime(a, c.getTime()).getLocaleDate(12);
    }

    private static String stamp(Calendar c) {
        // Formats in the default zone into the 14-digit stamp that insertDebugDiary takes.
        return android.text.format.DateFormat.format("yyyyMMddHHmmss", c).toString();
    }

    private static Calendar date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // Month is 1-based here and converted to Calendar's 0-based month; noon keeps the day
        // clear of zone edges.
        c.set(y, m - 1, d, 12, 0, 0);
        return c;
    }

    /** What the user sees: "<" and ">" when the buttons show, the month, and the list. */
    private static String screen(DiaryActivity a) {
        // Rendered as, for example, "< " + month + " [" + header + ", " + entry + "]" when only
        // the older-month button shows.
        return (a.findViewById(R.id.btn_diary_pre_month).getVisibility() == View.VISIBLE ? "< " : "")
                + text(a.getWindow().getDecorView(), R.id.tv_diary_yearmonth)
                + (a.findViewById(R.id.btn_diary_next_month).getVisibility() == View.VISIBLE ? " >" : "")
                + " " + rows(a);
    }

    private static String screen(DiaryActivity a, boolean pre, Calendar month, boolean next, String... rows) {
        return (pre ? "< " : "") + month(a, month) + (next ? " >" : "") + " " + Arrays.asList(rows);
    }

    /** A horizontal fling on the list, from x0 to x1. */
    private static void fling(DiaryActivity a, float x0, float x1) {
        ListView list = a.findViewById(R.id.lv_diary_list);
        long t = SystemClock.uptimeMillis();
        // Down, a midway move and up, 20 ms apart at a fixed y, give a fast horizontal fling;
        // idling then runs what the gesture posted.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's rows as laid out on screen. */
    private static View row(DiaryActivity a, int position) {
        ListView list = a.findViewById(R.id.lv_diary_list);
        // Lays out the rows so getChildAt returns views; the list is not scrolled, so position 0
        // is the first day header.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** A long press on the row, then the context menu's item with this title. */
    private static void menu(DiaryActivity a, int position, int title) {
        // The long press must be consumed, after which the context menu is read as the latest
        // alert dialog and its item is clicked by matching title.
        assertTrue(row(a, position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(a.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A zone in which the clock now reads hh:05 local (the writers take the clock's time). */
    private static void clockAt(int hour) throws InterruptedException {
        // If fewer than two seconds of the minute remain, waits for the next one, so the write
        // still lands at hh:05.
        while (System.currentTimeMillis() % 60000 > 58000) {
            Thread.sleep(100); // not at a minute's end, so the write still reads hh:05
        }
        long now = System.currentTimeMillis();
        long minuteOfDay = (now / 60000) % (24 * 60);
        // minuteOfDay is the UTC minute of the day. At 14:30 UTC it is 870, so hour 0 gives off =
        // 5 - 870 = -865 and the zone GMT-14:25, in which the clock reads 00:05.
        long off = hour * 60 + 5 - minuteOfDay;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    @Test
    public void monthListShowsTheLatestMonthByDay() throws Exception {
        // Observe writes a photo entry at 00:05, charge a go-home entry at 23:05 of the same day.
        clockAt(0);
        // A photo entry at 00:05 with 23 °C and no image path; the charge entry is then written at
        // 23:05 of the same local day.
        db().recordPhotoDiary(101, "23", "1", "");
        clockAt(23);
        db().recordDiary(501, "21", "0");
        Calendar today = Calendar.getInstance();
        Calendar older = (Calendar) today.clone();
        older.add(Calendar.MONTH, -2);
        older.set(Calendar.DAY_OF_MONTH, 3);
        // An entry two months back lets the screen offer the older-month button.
        db().insertDebugDiary(202, "20", "", "", stamp(older));
        // The zone returns to 00:05 so the screen opens on the same local day the entries were
        // written.
        clockAt(0);

        DiaryActivity a = open();
        assertEquals(month(a, today), text(a.getWindow().getDecorView(), R.id.tv_diary_yearmonth));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_diary_pre_month).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_diary_next_month).getVisibility());
        // Within a day, newer entries come first, so 23:05 sits above 00:05.
        assertEquals(Arrays.asList(day(a, today), "23:05 Went home to charge 21 °C", "00:05 Took observation photos 23 °C"), rows(a));
    }

    @Test
    public void entryOfAnEarlierVersionWithHour24StaysOnItsDay() {
        // Earlier versions stored the hour after midnight as 24 of that day: 31 May, 00:05.
        db().insertDebugDiary(203, "", "", "", "20240531240500");
        // Hour 24 is read as 00:05 of 31 May itself, not 1 June; with one month only, neither
        // button shows.
        DiaryActivity a = open();
        assertEquals(screen(a, false, date(2024, 5, 31), false, day(a, date(2024, 5, 31)), "00:05 Went for a walk (along walls)"), screen(a));
    }

    @Test
    public void browseMovesBetweenMonthsByButtonsAndFlings() {
        db().insertDebugDiary(203, "", "", "", "20240520120000");
        db().insertDebugDiary(206, "19", "", "", "20240301000500");
        db().insertDebugDiary(401, "18", "", "", "20240110090000");
        DiaryActivity a = open();
        // Three months of entries: May has only an older button, January only a newer one, and
        // March both.
        String may = screen(a, true, date(2024, 5, 20), false, day(a, date(2024, 5, 20)), "12:00 Went for a walk (along walls)");
        String march = screen(a, true, date(2024, 3, 1), true, day(a, date(2024, 3, 1)), "00:05 Was driven by hand 19 °C");
        String january = screen(a, false, date(2024, 1, 10), true, day(a, date(2024, 1, 10)), "09:00 Read a story aloud 18 °C");
        assertEquals(may, screen(a));
        a.findViewById(R.id.btn_diary_pre_month).performClick();
        assertEquals(march, screen(a));
        a.findViewById(R.id.btn_diary_pre_month).performClick();
        assertEquals(january, screen(a));
        fling(a, 400, 50); // right to left: newer
        assertEquals(march, screen(a));
        fling(a, 50, 400); // left to right: older
        assertEquals(january, screen(a));
        // Two taps on the newer button go from January through March to May.
        a.findViewById(R.id.btn_diary_next_month).performClick();
        a.findViewById(R.id.btn_diary_next_month).performClick();
        assertEquals(may, screen(a));
    }

    @Test
    public void photoIsViewedOnTapAndSharedOnLongPress() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "observe1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Row 0 is the day header, so the photo entry is row 1.
        db().recordPhotoDiary(101, "23", "1", photo.getPath());
        DiaryActivity a = open();
        View picture = row(a, 1).findViewById(R.id.img_diary_row_picture);
        assertEquals(View.VISIBLE, picture.getVisibility());

        picture.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());

        // A long press on the picture is consumed and shares the file through a chooser titled
        // with the share string.
        assertTrue(picture.performLongClick());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(a.getString(R.string.home_observe_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void contextMenuSharesTheEntryAsText() {
        ((CocoroboApplication) RuntimeEnvironment.getApplication()).getCocorobo().Pvalue = 2;
        db().recordDiary(501, "21", "45"); // charge on a V2 model: temperature and humidity
        DiaryActivity a = open();
        View entry = row(a, 1);
        // On this model the humidity, 45 %, is shown in the smell field.
        assertEquals("45 %", text(entry, R.id.tv_diary_row_smell));

        menu(a, 1, R.string.home_diary_menu_share_diary);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.home_walk_text_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text ends with the action, the temperature, the humidity and a closing line.
        assertTrue(shared, shared.endsWith("\nWent home to charge\nTemperature 21 °C\nHumidity 45 %\n(from my robot's diary)"));
    }

    @Test
    public void deleteOldDiariesRemovesTheShownMonthAndOlder() {
        db().insertDebugDiary(203, "", "", "", "20240520120000");
        db().insertDebugDiary(206, "", "", "", "20240331235900");
        db().insertDebugDiary(206, "", "", "", "20240301000500");
        db().insertDebugDiary(401, "", "", "", "20240110090000");
        DiaryActivity a = open();
        // Moves back from May to March, so "older" means March and January.
        a.findViewById(R.id.btn_diary_pre_month).performClick();
        menu(a, 1, R.string.home_diary_menu_delete_old_diary);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.home_diary_msg_confirm_delete_old_diary), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Old diaries deleted.", ShadowToast.getTextOfLatestToast());
        // Only May is left, with no buttons, and nothing older than 1 May remains.
        assertEquals(screen(a, false, date(2024, 5, 20), false, day(a, date(2024, 5, 20)), "12:00 Went for a walk (along walls)"), screen(a));
        assertNull(db().getOlderDiaryDate(date(2024, 5, 1)));

        // From the only month left, nothing remains.
        menu(a, 1, R.string.home_diary_menu_delete_old_diary);
        // The same confirmation dialog object is shown again for the second delete.
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting from the last month empties the diary: an empty-state label, no buttons and no
        // rows.
        assertEquals("No diary yet. []", screen(a));
        assertNull(db().getLatestDiaryDate());
    }

    @Test
    public void rowsFollowTheModelAndTheRobot() {
        ((CocoroboApplication) RuntimeEnvironment.getApplication()).getCocorobo().Pvalue = 1;
        db().recordDiary(207, null, null); // a walk without sensor data
        db().recordDiary(0, "22", "1");
        // Written under another uid, so this row must not appear: the list shows one header and
        // two entries.
        new DiaryQuery(RuntimeEnvironment.getApplication(), "001122334455").recordDiary(301, "30", "0");
        DiaryActivity a = open();
        assertEquals(3, ((ListView) a.findViewById(R.id.lv_diary_list)).getAdapter().getCount());
        // Both entries are written in the same second, so their order is not fixed and each is
        // found by its action text.
        boolean first = text(row(a, 1), R.id.tv_diary_row_action).equals(a.getString(R.string.home_diary_action_nomessage));
        View smelly = row(a, first ? 1 : 2), bare = row(a, first ? 2 : 1); // written in the same second
        assertEquals(a.getString(R.string.home_diary_action_nomessage), text(smelly, R.id.tv_diary_row_action));
        assertEquals("22 °C", text(smelly, R.id.tv_diary_row_temp));
        assertEquals(a.getString(R.string.home_main_smell_exist), text(smelly, R.id.tv_diary_row_smell));
        assertEquals(View.VISIBLE, smelly.findViewById(R.id.diary_row_smell).getVisibility());
        assertEquals("Went for a walk (careful)", text(bare, R.id.tv_diary_row_action));
        assertEquals(View.GONE, bare.findViewById(R.id.diary_row_temp).getVisibility());
        // The walk with null data hides both the temperature and the smell parts.
        assertEquals(View.GONE, bare.findViewById(R.id.diary_row_smell).getVisibility());
    }

    @Test
    public void writersKeepAtMostAThousandEntries() {
        // One entry from 2020 plus 999 in January 2024 make 1000 rows; 1 + i % 28 keeps each day
        // between 1 and 28.
        db().insertDebugDiary(101, "", "", "", "20200101120000");
        for (int i = 1; i < 1000; i++) {
            db().insertDebugDiary(201, "", "", "", String.format("202401%02d%06d", 1 + i % 28, i));
        }
        assertEquals(2020, db().getOlderDiaryDate(date(2024, 1, 1)).get(Calendar.YEAR));
        // The 1001st entry makes the writer drop the oldest, the 2020 one, so nothing older than 1
        // January 2024 is left.
        db().recordDiary(501, "20", "");
        assertNull(db().getOlderDiaryDate(date(2024, 1, 1)));
    }

    @Test
    public void noDiaryAtAll() {
        DiaryActivity a = open();
        // With no entries at all, only the empty-state label shows: no buttons and an empty list.
        assertEquals("No diary yet. []", screen(a));
    }
}
