package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboSearchActivityTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    @Test
    public void findsTheRobotAndListsIt() {
        CocoroboSearchActivity a = Robolectric.buildActivity(CocoroboSearchActivity.class).setup().get();
        Host.waitFor(() -> a.isFinishing(), 30);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CocoroboSelectActivity.class.getName(), next.getComponent().getClassName());
        COCOROBOInfo[] list = ((CocoroboApplication) RuntimeEnvironment.getApplication()).getCocoroboList();
        assertEquals(1, list.length);
        assertEquals("127.0.0.2", list[0].HostIP);
        assertEquals("ロボA", list[0].Name);
        assertEquals(robot.phoneMac, list[0].PhoneMACAddress);
        assertTrue(robot.commands.contains("REQUESTBROADCAST"));
    }
}
