package jp.co.welrirel.cocorobosquare.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.cocorobosquare.Host;
import jp.co.welrirel.cocorobosquare.R;
import stubs.RobotStandIn;

/** Cloud mode: the jobs run from the navigations a cloud page makes. */
@RunWith(RobolectricTestRunner.class)
public class CloudMainActivityTest {

    /**
     * Drives the lifecycle; start() replaces it, so tearDown always acts on the newest activity.
     */
    private ActivityController<CloudMainActivity> controller;
    private CloudMainActivity activity;
    private WebView web;
    private WebViewClient client;
    /**
     * Base address from resources; paths such as home/ and setting/ are appended to it.
     */
    private String cloud;
    /**
     * Stays null unless startRobot ran, which is why tearDown checks it.
     */
    private RobotStandIn robot;

    @Before
    public void setUp() {
        Host.wifi();
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (robot != null) {
            robot.stop();
        }
    }

    /** Opens cloud mode as ModeSelect does, and gives it the window focus. */
    private void start() {
        controller = Robolectric.buildActivity(CloudMainActivity.class).setup();
        // Focus is given before any test reads the first loaded URL.
        controller.windowFocusChanged(true);
        activity = controller.get();
        web = activity.findViewById(R.id.cloud_main_webview);
        // The client is taken from the shadow, so calling it stands in for the WebView's own
        // navigation callbacks.
        client = shadowOf(web).getWebViewClient();
        cloud = activity.getString(R.string.cloud_address);
    }

    /** The page navigates to the URL. */
    private boolean go(String url) {
        // True means the app took the URL over, by loading it itself, opening a browser or
        // handling a ccrbapi request.
        return client.shouldOverrideUrlLoading(web, url);
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private void waitForUrl(String url, int seconds) {
        // The whole URL must match, so a callback with other arguments keeps waiting until the
        // timeout fails the test.
        Host.waitFor(() -> url.equals(lastUrl()), seconds);
    }

    private AlertDialog waitForDialog(int message) {
        String text = activity.getString(message);
        // The latest dialog may still be an earlier one, for example a progress dialog, so showing
        // state and message text are both checked; the limit is 30 s.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button and lets the dialog's handler run. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click's handler may post work to the main looper; idling runs it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertHeaders() {
        Map<String, String> h = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("HomeRobot/1.0", h.get("x-clpf-app"));
        // The device header joins the OS release and model, for example Android/<release>/<model>.
        assertEquals("Android/" + Build.VERSION.RELEASE + "/" + Build.MODEL, h.get("x-clpf-device"));
        // The view header holds digits for width and height, such as w1080/h1920.
        assertTrue(h.get("x-clpf-view").matches("w\\d+/h\\d+"));
    }

    private void back() {
        // Calls onKeyDown directly instead of dispatching a key event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startLinksLoadErrorAndBack() {
        assertEquals("http://127.0.0.1/cloud/", lastUrl());
        assertHeaders();
        // Losing and then regaining focus leaves the configured cloud address as the last load.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(cloud, lastUrl());

        // a link in the page loads in the WebView with the headers
        assertTrue(go(cloud + "setting/mail/"));
        assertEquals(cloud + "setting/mail/", lastUrl());
        assertHeaders();
        // a link under a launch-browser prefix opens outside
        assertTrue(go(cloud + "outside/terms"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(cloud + "outside/terms", outside.getDataString());
        assertEquals(cloud + "setting/mail/", lastUrl());

        // Back from a lower page returns to home/
        back();
        assertEquals(cloud + "home/", lastUrl());
        assertHeaders();
        assertFalse(activity.isFinishing());

        // a load error asks to retry: Yes reloads the page
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", cloud + "home/news");
        AlertDialog retry = waitForDialog(R.string.alert_url_loading_error);
        press(retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals(cloud + "home/news", lastUrl());
        assertFalse(activity.isFinishing());

        // Back from a top-level page closes
        back();
        assertTrue(activity.isFinishing());

        // No on the retry question closes
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(web).wasDestroyCalled());
        start();
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", cloud);
        press(waitForDialog(R.string.alert_url_loading_error), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageAlertsCallBackOnOk() {
        boolean[] confirmed = new boolean[1];
        // The receiver records that the page's JS alert was confirmed.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, cloud, "Saved.", result));
        // Confirmed before any button is pressed: the page is released at once, and the native
        // dialog's OK later only runs the default callback.
        assertTrue(confirmed[0]);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved.", shadowOf(alert).getMessage().toString());
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:alertdialogdefault()", lastUrl());

        // %5C is a backslash, so msg carries a literal backslash-n that the app shows as a real
        // line break; cb=onClosed becomes javascript:onClosed().
        assertTrue(go("ccrbapi:///ccrb-request-alertdialog?msg=Line%201%5CnLine%202&cb=onClosed"));
        // The first alert stays the latest until the new one is created, so the test waits for a
        // different instance.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert, 10);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Line 1\nLine 2", shadowOf(second).getMessage().toString());
        // Still the default callback from the first alert; nothing runs until OK is pressed.
        assertEquals("javascript:alertdialogdefault()", lastUrl());
        press(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:onClosed()", lastUrl());
        assertFalse(activity.isFinishing());

        // a callback that is not a function name is not run: the default callback is
        assertTrue(go("ccrbapi:///ccrb-request-alertdialog?msg=Done&cb=history.back()"));
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != second, 10);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:alertdialogdefault()", lastUrl());
    }

    @Test
    public void credentialsAreStoredEncrypted() throws Exception {
        go("ccrbapi:///ccrb-request-getcredential");
        // Nothing is stored yet: RES 1 with empty ID and PWD, as JSON escaped inside a JS string
        // literal.
        waitForUrl("javascript:getCredential(\"{\\\"RES\\\":\\\"1\\\",\\\"ID\\\":\\\"\\\",\\\"PWD\\\":\\\"\\\"}\")", 10);

        // An id of 51 characters is refused with 1.
        go("ccrbapi:///ccrb-request-storecredential?id=" + "x".repeat(51) + "&pwd=pw");
        waitForUrl("javascript:storeCredential(\"1\")", 10);

        // %40 and %26 decode to @ and &; the stored preference values are Cipher-encoded, so the
        // raw ID does not contain the plain text.
        go("ccrbapi:///ccrb-request-storecredential?id=user%40example.com&pwd=p%26ss");
        waitForUrl("javascript:storeCredential(\"0\")", 10);
        SharedPreferences prefs = activity.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
        assertEquals("user@example.com", Cipher.decode(prefs.getString("ID", "")));
        assertEquals("p&ss", Cipher.decode(prefs.getString("PWD", "")));
        assertFalse(prefs.getString("ID", "").contains("user"));

        // The request is made from a cloud page; the last case shows a page on another host gets
        // no answer.
        go(cloud + "home/");
        go("ccrbapi:///ccrb-request-getcredential");
        waitForUrl("javascript:getCredential(\"{\\\"RES\\\":\\\"0\\\",\\\"ID\\\":\\\"user@example.com\\\",\\\"PWD\\\":\\\"p&ss\\\"}\")", 10);

        // a page from elsewhere is not given them
        go("http://127.0.0.9/page");
        go("ccrbapi:///ccrb-request-getcredential");
        // When nothing should happen there is no event to wait for, so a fixed sleep and an idle
        // give a reply time to appear; the last URL must still be the foreign page.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.9/page", lastUrl());
    }

    private void startRobot() throws Exception {
        // The quotes in the name test escaping in the JSON list handed to the page.
        robot = new RobotStandIn("127.0.0.2", "aabbccddeeff", "ロボ\"A\"", 0, 0);
        robot.start();
    }

    @Test
    public void pairingListAndWebPairing() throws Exception {
        startRobot();
        // Pairing stores the robot's DB row and makes it the current robot, so the search lists
        // it.
        Host.pairedWith(robot);
        go("ccrbapi:///ccrb-request-pairing-listbox");
        assertEquals(activity.getString(R.string.home_search), waitForProgress());
        Host.waitFor(() -> lastUrl().startsWith("javascript:createPairingList"), 60);
        // callbackText undoes the JS-literal escaping before the JSON is parsed.
        JSONArray list = new JSONArray(callbackText("createPairingList"));
        assertEquals(1, list.length());
        assertEquals("ロボ\"A\"", list.getJSONObject(0).getString("nickname"));
        assertEquals("aabbccddeeff", list.getJSONObject(0).getString("uid"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        String next = cloud + "setting/pairing/done";
        // In name=My%Robo the % is not followed by hex digits; the robot receives MyRobo.
        go("ccrbapi:///ccrb-request-webpairing?uid=aabbccddeeff&sid=S123&name=My%Robo&url=" + next);
        waitForUrl(next, 30);
        // The page after pairing is loaded without the extra headers.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        // The last two commands the robot received must be the pairing request followed by polling
        // start.
        assertEquals(List.of("REQUEST_PAIRING", "BEGIN_POLLING"),
                robot.commands.subList(robot.commands.size() - 2, robot.commands.size()));
        Map<String, String> pairing = robot.cloudPairings.values().iterator().next();
        assertEquals("S123", pairing.get("SessionID"));
        assertEquals("aabbccddeeff", pairing.get("uID"));
        assertEquals("MyRobo", pairing.get("Nickname"));
        assertEquals("1", pairing.get("Polling"));

        // the robot refuses: the app says so, and OK closes cloud mode
        robot.forcedAuthStatus.put("REQUEST_PAIRING", 99);
        go("ccrbapi:///ccrb-request-webpairing?uid=aabbccddeeff&sid=S124&name=Robo&url=" + cloud + "x");
        press(waitForDialog(R.string.alert_false_pairing), DialogInterface.BUTTON_POSITIVE);
        assertEquals(next, lastUrl());
        assertTrue(activity.isFinishing());
    }

    /** Waits for a progress dialog and returns its message. */
    private String waitForProgress() {
        // The instanceof check skips other dialogs that may be the latest.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unpairCompleteClearsCookiesAndCredentials() {
        go("ccrbapi:///ccrb-request-storecredential?id=user&pwd=pw");
        waitForUrl("javascript:storeCredential(\"0\")", 10);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(cloud, "session=abc");
        // Runs the client's page-load callbacks for the cookie-holding page.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        go(cloud + "setting/pairingcancel/");
        shadowOf(Looper.getMainLooper()).idle();
        // Visiting pairingcancel/ alone keeps cookies; only pairingcancel/complete clears them.
        assertTrue(cookies.hasCookies());
        go(cloud + "setting/pairingcancel/complete");
        Host.waitFor(() -> !cookies.hasCookies(), 10);
        SharedPreferences prefs = activity.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
        // The credentials are overwritten with empty strings, not removed, so the null default is
        // not returned.
        assertEquals("", prefs.getString("ID", null));
        assertEquals("", prefs.getString("PWD", null));
        go("ccrbapi:///ccrb-request-getcredential");
        waitForUrl("javascript:getCredential(\"{\\\"RES\\\":\\\"1\\\",\\\"ID\\\":\\\"\\\",\\\"PWD\\\":\\\"\\\"}\")", 10);
    }

    @Test
    public void studyAndSendIR() throws Exception {
        startRobot();
        go("ccrbapi:///ccrb-request-startstudyir?uid=aabbccddeeff");
        // The robot side is awaited first, so the learned code is known before matching the page
        // callback.
        Host.waitFor(() -> !robot.irLearned.isEmpty(), 30);
        String code = robot.irLearned.get(0);
        waitForUrl("javascript:startStudyIR(\"" + code + "\")", 10);
        // "finding the robot", then "starting to learn"; both closed now
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        for (Dialog d : shown) {
            assertEquals(activity.getString(R.string.alert_please_wait), shadowOf((AlertDialog) d).getMessage().toString());
            assertFalse(d.isShowing());
        }
        // The MAC is Host.PHONE_MAC without colons.
        assertEquals(Map.of("MAC", "021a2b3c4d5e", "CMD", "IRSTUDY"), robot.lastBodies.get("IRSTUDY"));

        go("ccrbapi:///ccrb-request-startsendir?uid=aabbccddeeff&data=" + code);
        Host.waitFor(() -> robot.irSent.contains(code), 30);
        Map<String, String> sent = robot.lastBodies.get("IRSEND");
        assertEquals("021a2b3c4d5e", sent.get("MAC"));
        assertEquals("0", sent.get("RPT"));
        assertEquals("3", sent.get("FMT"));

        // a robot without the IR CGI (404): "update the robot", the page gets "C", cloud mode stays
        robot.stop();
        // A bare JDK HttpServer has no contexts, so every CGI request on the robot's address gets
        // 404.
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        old.start();
        try {
            go("ccrbapi:///ccrb-request-startstudyir?uid=aabbccddeeff");
            press(waitForDialog(R.string.alert_update_cocorobo), DialogInterface.BUTTON_POSITIVE);
            // After OK on the update alert the page receives C, and cloud mode stays open.
            waitForUrl("javascript:startStudyIR(\"C\")", 10);
            assertFalse(activity.isFinishing());
        } finally {
            // Stopped so the following send finds nothing listening at the address.
            old.stop(0);
        }
        // the robot is gone: an error alert, and cloud mode stays open after OK
        go("ccrbapi:///ccrb-request-startsendir?uid=aabbccddeeff&data=" + code);
        press(waitForDialog(R.string.alert_other_error), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageClosesCloudMode() {
        assertTrue(go("ccrbapi:///ccrb-request-close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchWithoutRobotKeepsOpenUntilItsAlert() {
        go("ccrbapi:///ccrb-request-pairing-listbox");
        assertEquals(activity.getString(R.string.home_search), waitForProgress());
        // A close request during the search is ignored; only after the no-robot alert and the
        // empty list does close finish.
        go("ccrbapi:///ccrb-request-close");
        assertFalse(activity.isFinishing());
        waitForDialog(R.string.alert_no_cocorobo);
        waitForUrl("javascript:createPairingList(\"[]\")", 10);
        assertFalse(activity.isFinishing());
        // the search is over: the page may close cloud mode again
        go("ccrbapi:///ccrb-request-close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairingListNeedsWifiAndLinksANetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a mobile network the list request ends with the no-robot alert and an empty list.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        go("ccrbapi:///ccrb-request-pairing-listbox");
        waitForDialog(R.string.alert_no_cocorobo);
        waitForUrl("javascript:createPairingList(\"[]\")", 10);

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network a cloud link is still taken over (true) but not loaded: a toast shows
        // and the last URL stays the callback.
        assertTrue(go(cloud + "home/"));
        assertEquals(activity.getString(R.string.alert_no_connect_network), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:createPairingList(\"[]\")", lastUrl());
        // the page may close cloud mode after the refused search
        assertTrue(go("ccrbapi:///ccrb-request-close"));
        assertTrue(activity.isFinishing());
    }

    /** The text a page gets from a javascript:fn("...") callback, read as a JS string literal. */
    private String callbackText(String fn) {
        String url = lastUrl();
        assertTrue(url, url.startsWith("javascript:" + fn + "(\"") && url.endsWith("\")"));
        // Skips javascript: (11 characters), the function name and the opening (" (2), for example
        // 13 + 13 = 26 for getCredential, and drops the closing ").
        String literal = url.substring(fn.length() + 13, url.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            assertTrue("string literal ends early: " + url, c != '"');
            // A backslash keeps only the character after it, so \" becomes "; an unescaped quote
            // means the literal ended early.
            text.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return text.toString();
    }

    @Test
    public void credentialsWithQuotesAndBackslashesReachThePage() throws Exception {
        // The id is say"hi"; the pwd is p\"q, with a backslash and a quote.
        go("ccrbapi:///ccrb-request-storecredential?id=say%22hi%22&pwd=p%5C%22q");
        waitForUrl("javascript:storeCredential(\"0\")", 10);
        go(cloud + "home/");
        go("ccrbapi:///ccrb-request-getcredential");
        Host.waitFor(() -> lastUrl().startsWith("javascript:getCredential"), 10);
        JSONObject credential = new JSONObject(callbackText("getCredential"));
        assertEquals("0", credential.getString("RES"));
        // In the ID, quotes come back as &quot;, while PWD keeps its backslash and quote.
        assertEquals("say&quot;hi&quot;", credential.getString("ID"));
        assertEquals("p\\\"q", credential.getString("PWD"));
    }
}
