package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    /**
     * Controller of whichever activity is current; tearDown drives it without a null check, so
     * each test must have set it, through select() or directly.
     */
    private ActivityController<? extends Activity> c;
    /**
     * Where the chosen image is expected: a file in the cache folder named after the robot's uid,
     * checked by savedAndBackHome.
     */
    private File photo;

    /** The gallery's media provider behind the picked URI: one image row whose _data is the file. */
    public static class Gallery extends ContentProvider {
        static File file; // null: the picked image is gone, with no row and no stream to open
        static boolean noCursor; // the provider answers the query with no cursor at all

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Models a provider that returns no cursor, as opposed to an empty one; the last test
            // runs both cases.
            if (noCursor) {
                return null;
            }
            // With file null the cursor has the columns but zero rows, so the activity finds no
            // path for the picked URI.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
            if (file != null) {
                cursor.addRow(new Object[] { 1, file.getPath() });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports JPEG for every URI, whatever the file holds.
            return "image/jpeg";
        }

        // a picker's provider is read-only
        @Override
        public Uri insert(Uri uri, ContentValues v) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.battery = 70;
        robot.start();
        Host.pairedWith(robot);
        // commit() writes synchronously, so the sizes are stored before any activity built in the
        // test reads them.
        app.getSharedPreferences("cocorobo", 0).edit().putInt("Size", 200).putInt("LandscapeSize", 240).commit();
        photo = new File(app.getCacheDir(), robot.uid);
    }

    @After
    public void tearDown() {
        ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
        // Tears down only the activity held in c, which may be the home screen rather than the
        // select screen.
        c.pause().stop().destroy();
        robot.stop();
    }

    private ImageSelectActivity select() {
        // setup() runs create through resume; the BATTERY extra of 70 is the value
        // savedAndBackHome expects on the next intent.
        ActivityController<ImageSelectActivity> s = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent(app, ImageSelectActivity.class).putExtra("BATTERY", 70)).setup();
        c = s;
        return s.get();
    }

    private static byte[] head(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads at most four bytes, enough for the PNG signature; an I/O failure becomes an
            // AssertionError so the test fails instead of throwing a checked exception.
            return in.readNBytes(4);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void savedAndBackHome(ImageSelectActivity a, int side) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, so the width and height are read without loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), o);
        assertEquals(side, o.outWidth);
        assertEquals(side, o.outHeight);
        // ISO_8859_1 maps each byte to exactly one char, so the bytes 0x89 'P' 'N' 'G' compare
        // equal to this four-char string.
        assertEquals("\u0089PNG", new String(head(photo), StandardCharsets.ISO_8859_1));
        assertEquals(app.getString(R.string.home_image_select_toast), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
        // The battery value from the launching intent must reach the home screen unchanged; -1
        // would show it was dropped.
        assertEquals(70, next.getIntExtra("BATTERY", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void builtInPhotoIsCutSavedAndShownOnHome() {
        ImageSelectActivity a = select();
        GridView grid = (GridView) a.findViewById(R.id.home_image_select_grid);
        // The grid offers three built-in photos, and the test picks the first.
        assertEquals(3, grid.getCount());
        grid.getChildAt(0).performClick();
        // A built-in photo is cut to the "Size" preference, 200 pixels square.
        savedAndBackHome(a, 200);

        // The select screen is destroyed before the home screen is built, and c is reassigned so
        // tearDown destroys the home screen instead.
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(HomeMainActivity.class).setup();
        // Advances the main looper's clock by 200 ms so the home screen's posted work, including
        // loading the saved image, can run before its view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ImageButton shown = (ImageButton) c.get().findViewById(R.id.home_main_image);
        Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The home screen shows the image at 180 pixels wide, not at the 200 it was saved at.
        assertEquals(180, bmp.getWidth());
        assertEquals(Color.parseColor("#607d8b"), bmp.getPixel(10, 10));
    }

    @Test
    public void galleryPhotoIsUsedTheSameWay() throws Exception {
        // A 300 by 400 red image is stored as a JPEG, and its path becomes the provider's _data
        // row.
        Bitmap picked = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        Gallery.file = new File(app.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.file)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the provider under the authority used in the picked URI, so the activity's
        // query reaches Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        ImageSelectActivity a = select();
        a.findViewById(R.id.home_image_select_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The pick must use request code 1000, which receiveResult below hands back to the
        // activity along with the intent.
        assertEquals(1000, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        // A gallery image is cut to the "LandscapeSize" preference, 240 pixels square, unlike the
        // built-in photo's 200.
        savedAndBackHome(a, 240);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a path that is no file decodes to nothing, as on a device
    public void galleryPhotoThatCannotBeReadIsRefused() {
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // No file: the cursor case below has no row, and there is nothing to decode.
        Gallery.file = null;
        // First pass: the query returns null; second pass: it returns an empty cursor. The loop
        // leaves noCursor false.
        for (boolean noCursor : new boolean[] { true, false }) {
            // Destroys the previous pass's activity, so only the last one is left for tearDown.
            if (c != null) {
                c.pause().stop().destroy();
            }
            Gallery.noCursor = noCursor;
            ImageSelectActivity a = select();
            a.findViewById(R.id.home_image_select_button).performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://gallery.test/images/2")));
            // Both kinds of missing image end the same way: the failure toast, then a return to
            // the home screen.
            assertEquals(app.getString(R.string.toast_command_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(HomeMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
