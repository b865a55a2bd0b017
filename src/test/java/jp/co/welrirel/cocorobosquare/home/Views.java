package jp.co.welrirel.cocorobosquare.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.cocorobosquare.Host;

/** What the user sees on the home area's screens, as the tests read it. */
public final class Views {

    private Views() {
    }

    /** The drawable resource an ImageView or ImageButton shows. */
    public static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the latest alert dialog shows this message, and returns it. */
    public static AlertDialog dialog(String message, int seconds) {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), seconds);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Orientation of the LinearLayout that holds both views: HORIZONTAL when they sit side by side. */
    public static int commonOrientation(View a, View b) {
        List<Object> above = new ArrayList<>();
        for (Object p = a.getParent(); p instanceof View; p = ((View) p).getParent()) {
            above.add(p);
        }
        Object p = b.getParent();
        while (!above.contains(p)) {
            p = ((View) p).getParent();
        }
        return ((LinearLayout) p).getOrientation();
    }
}
