package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingMainActivityTest {

    private RobotStandIn robot;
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
        if (sensors) {
            SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        Host.pairedWith(robot);
        controller = Robolectric.buildActivity(SettingMainActivity.class).create();
        activity = controller.get();
        list = activity.findViewById(R.id.SetMainlistView);
        assertFalse(list.isEnabled());
        controller.start().postCreate(null).resume().postResume().visible();
        Host.waitFor(list::isEnabled, 20);
    }

    /** The row's view as drawn, scrolled into sight. */
    private View row(int row) {
        list.setSelection(row);
        Host.waitFor(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null, 5);
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Taps a row as the user does. */
    private void tap(int row) {
        list.performItemClick(row(row), row, row);
        Host.waitFor(() -> true, 1);
    }

    private int icon(int row) {
        ImageView image = row(row).findViewById(R.id.ItemImage);
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void opensWithTheRowsOfModelAndSensorsOnceTheKeySoundIsRead() {
        open(true);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.home_setting_main_name), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.home_setting_main_walk), list.getAdapter().getItem(6));
        assertEquals(activity.getString(R.string.home_setting_movie), list.getAdapter().getItem(7));
        assertEquals(0, icon(0));
        assertEquals(android.R.drawable.ic_menu_more, icon(2));
        assertEquals(android.R.drawable.checkbox_on_background, icon(5));
        assertTrue(robot.commands.containsAll(List.of("REQUESTLOGIN", "GETKEYSOUND")));
        assertEquals(robot.phoneMac, robot.loggedInMac);
    }
}
