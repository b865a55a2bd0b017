/*
 * Lets the user choose between two modes. In-home mode needs the active network to be Wi-Fi and
 * opens robot search, otherwise it shows dialog 0. Out-of-home mode needs any connected network
 * and opens the cloud screen, otherwise it shows a toast. touchInMode and touchOutMode take a
 * View, the form used by layout onClick handlers.
 */
package jp.co.welrirel.cocorobosquare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import jp.co.welrirel.cocorobosquare.cloud.CloudMainActivity;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.CocoroboSearchActivity;

public class ModeSelectActivity extends Activity {

    private static final String TAG = ModeSelectActivity.class.getName();
    /**
     * Created on first need and reused, so repeated taps while offline re-show one toast instead
     * of creating new ones.
     */
    private Toast toastNotConnect;

    /**
     * コンストラクタ
     */
    public ModeSelectActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mode_select);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes this screen and reports the key as handled, while every other key is left
        // to the default handling.
        boolean ret = true;

        switch (keyCode) {

            // 戻るボタンが押された場合
            case KeyEvent.KEYCODE_BACK:

                // Activityを終了する
                finish();
                break;

            default:

                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every id yields the same no-Wi-Fi alert. Through showDialog the
        // Activity creates it once and reuses it.
        CustomDialogBuilder builder = new CustomDialogBuilder( this );
        builder.setPositiveButton(null);
        builder.setOnCancelListener((CustomDialogBuilder.OnReactionListener) null);
        builder.setAlertMessage( getString( R.string.alert_no_connect_wifi ) );
        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        CharSequence title = menuItem.getTitle();

        if (title.equals("Debug")) {
        }
        return true;
    }

    public void touchInMode(View view) {

        // Only the type of the active network is checked, not whether it is actually connected.
        if (isWifiConnected()) {
            Intent intent = new Intent(this, CocoroboSearchActivity.class);
            startActivity(intent);
        } else {
            showDialog( 0 );
        }
    }

    public void touchOutMode(View view) {

        if (isNetworkConnected()) {
            Intent intent = new Intent(this, CloudMainActivity.class);
            startActivity(intent);
        } else {
            // Built lazily on the first offline tap.
            if ( toastNotConnect == null ) {
                toastNotConnect = Toast.makeText( this, R.string.alert_no_connect_network, Toast.LENGTH_SHORT );
            }
            Log.d( TAG, "No Connection with Network" );
            toastNotConnect.show();
        }
    }

    /**
     * ネットワーク接続状態チェック
     *
     * @return TRUE:接続可 FALSE:接続不可
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline here.
        if (ni == null) {
            return false;
        } else {
            return ni.isConnected();
        }
    }

    public boolean isWifiConnected() {

        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // True whenever the active network's type is Wi-Fi, even if that network is still
        // connecting.
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
