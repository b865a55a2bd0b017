/*
 * Checks that the help screen shows and opens the support site for the paired robot's region. The
 * robot is started in setUp, but pairing happens inside the test, so the test can keep the
 * returned info and change its Dvalue before each activity is built.
 */
package jp.co.welrirel.cocorobosquare.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import stubs.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class CocoroboHelpActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;
    private ActivityController<CocoroboHelpActivity> c;

    @Before
    public void setUp() throws Exception {
        Host.wifi();
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボA", 0, 0);
        robot.start();
    }

    @After
    public void tearDown() {
        ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
        c.pause().stop().destroy();
        robot.stop();
    }

    @Test
    public void showsAndOpensTheSupportSiteOfTheRobotsRegion() {
        COCOROBOInfo info = Host.pairedWith(robot);
        for (int dValue : new int[] { 0, 1 }) {
            // Set on the object pairedWith returned, before the build, so each new activity reads
            // this pass's value.
            info.Dvalue = dValue;
            // c is null on the first pass; on the second, the previous pass's activity is
            // destroyed before a new one is built, and tearDown destroys the last one.
            if (c != null) {
                ActivityLoader.isActivityChanging = true; // not leaving the app: no logout thread outlives the test
                c.pause().stop().destroy();
            }
            // Dvalue 1 selects the Taiwan help URL; 0 selects the default one.
            String url = app.getString(dValue == 1 ? R.string.help_url_taiwan : R.string.help_url);
            c = Robolectric.buildActivity(CocoroboHelpActivity.class).setup();
            CocoroboHelpActivity a = c.get();
            TextView site = (TextView) a.findViewById(R.id.tv_supportsite);
            assertEquals(url, site.getText().toString());
            // The help button in the menu bar carries its focused image on this screen.
            assertEquals(R.drawable.btn_help_focus, Views.image(a, R.id.btn_help));
            // Tapping the site text must start an ACTION_VIEW intent whose data is exactly the URL
            // shown.
            site.performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(url, open.getDataString());
        }
    }
}
