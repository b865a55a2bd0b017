package jp.co.welrirel.cocorobosquare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

import jp.co.welrirel.cocorobosquare.common.ActivityLoader;

/**
 * The Android host's part under Robolectric: the emulated device's Wi-Fi, as a phone on the
 * robot's network has it, kept on loopback (ip 127.0.0.1, netmask 255.255.255.255).
 */
public final class Host {

    /** The emulated phone's Wi-Fi MAC. */
    public static final String PHONE_MAC = "02:1a:2b:3c:4d:5e";

    private Host() {
    }

    /** The device on Wi-Fi: active Wi-Fi network, a MAC, and a loopback DhcpInfo. */
    public static void wifi() {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityLoader.isActivityChanging = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(PHONE_MAC);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Runs the main looper until the condition holds, or fails after the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
