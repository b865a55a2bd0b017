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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import stubs.RobotStandIn;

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

    /** The robot as the search lists it: address, identity and the phone MAC it reported. */
    public static COCOROBOInfo info(RobotStandIn robot) {
        COCOROBOInfo info = new COCOROBOInfo();
        info.HostIP = robot.address;
        info.Name = robot.name;
        info.uID_CocoroboMACAddress = robot.uid;
        info.PhoneMACAddress = robot.phoneMac;
        info.Dvalue = robot.dValue;
        info.Pvalue = robot.pValue;
        return info;
    }

    /**
     * Pairs this phone with the robot (the robot's record and the app's DB row) and makes it the
     * app's current robot, as the select screen does before a login.
     */
    public static COCOROBOInfo pairedWith(RobotStandIn robot) {
        String password = "0123456789abcdef";
        robot.pairings.put(robot.phoneMac, password);
        CocoroboApplication app = (CocoroboApplication) RuntimeEnvironment.getApplication();
        new DatabaseMainSQL().qryInsertCOCOROBOrecord(app, robot.uid, password);
        COCOROBOInfo info = info(robot);
        info.Password = password;
        info.isPaired = true;
        app.setCocorobo(info);
        return info;
    }

    /**
     * The device's microphone: silence in real time, 16-bit mono at 44.1 kHz (88 200 bytes a
     * second), since Robolectric's AudioRecord otherwise returns data at once without end.
     */
    public static void pacedMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 88200)); // SystemClock.sleep is the emulated clock's
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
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
