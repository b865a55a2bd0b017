/*
 * Sends IR learn (IRSTUDY) and IR send (IRSEND) commands to the robot CGI URL and MAC given at
 * construction. Each method builds a JSON body holding MAC and CMD, posts it through ConnectCGI,
 * and turns the reply into an IRData. authStatus then holds either the robot's AuthStatus or a
 * CocoroboCGIApi code for timeout, parse error or RES_FAILED.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CocoroboIRCGI {

    private static final String TAG = CocoroboIRCGI.class.getName();

    /**
     * Each constant is used both as the CMD value and as the second ConnectCGI argument.
     */
    public static final String IRSTUDY = "IRSTUDY";
    public static final String IRSEND = "IRSEND";

    private String cgiUrl;
    private String mac;

    public CocoroboIRCGI(String cgiurl, String mac) {
        this.cgiUrl = cgiurl;
        this.mac = mac;
    }

    public IRData irStudy() {

        // irStudy always returns an IRData, even when the request fails.
        final IRData ir = new IRData();

        // JSONオブジェクト
        JSONObject rootObject = new JSONObject();

        try {
            // リクエストパラメータをセット
            rootObject.put("MAC", mac);
            rootObject.put("CMD", IRSTUDY);
        } catch (JSONException e) {
            Log.e(TAG, "irStudy: " + e.toString());
            return ir;
        }

        // CGIコネクト開始
        ConnectCGI cgi = new ConnectCGI(cgiUrl, IRSTUDY);

        // 通信要求
        final String resultString = cgi.onExecuteHttpConnect(rootObject.toString());

        if (resultString == null) {
            // A null reply is reported as CODE_TIME_OUT.
            ir.authStatus = CocoroboCGIApi.CODE_TIME_OUT;
        } else {

            if (resultString.equals("404 Error")) {
                // A "404 Error" reply is kept in data. It then fails JSON parsing, so authStatus
                // becomes CODE_OTHER_ERROR while data still reads "404 Error".
                ir.data = resultString;
            }

            // JSON解析
            try {
                JSONObject jsonObjectResult = new JSONObject(resultString);
                // Fields are set in order up to the first missing key, so a reply with RESPONSE
                // but no AuthStatus keeps response and ends with CODE_OTHER_ERROR.
                ir.response = jsonObjectResult.getString("RESPONSE");
                ir.authStatus = jsonObjectResult.getInt("AuthStatus");
                ir.data = jsonObjectResult.getString("IRDATA");
            } catch (JSONException e) {
                ir.authStatus = CocoroboCGIApi.CODE_OTHER_ERROR;
            }
        }

        return ir;
    }

    public IRData irSend(String repeat, int format, String irData) {

        IRData ir = null;

        // A format of 4 or more sends nothing and returns null. For example, format 4 gives null.
        if (format < 4) {

            // JSONオブジェクト
            final JSONObject rootObject = new JSONObject();

            try {
                // リクエストパラメータをセット
                rootObject.put("MAC", mac);
                rootObject.put("CMD", IRSEND);
                rootObject.put("RPT", repeat);
                rootObject.put("FMT", format);
                rootObject.put("IRDATA", irData);
            } catch (JSONException e) {
                Log.e(TAG, "IRSEND: " + e.toString());
                return null;
            }

            // CGIコネクト開始
            ConnectCGI cgi = new ConnectCGI(cgiUrl, IRSEND);

            // 通信要求
            final String resultString = cgi.onExecuteHttpConnect(rootObject.toString());

            // Once the body is built and sent, the result is never null.
            ir = new IRData();

            if (resultString == null) {
                ir.authStatus = CocoroboCGIApi.CODE_TIME_OUT;

            }  else {

                // JSON解析
                JSONObject jsonObjectResult;

                try {
                    jsonObjectResult = new JSONObject(resultString);
                    ir.response = jsonObjectResult.getString("RESPONSE");
                    ir.authStatus = jsonObjectResult.getInt("AuthStatus");
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                    // After a parse failure, authStatus keeps its value from a new IRData, and
                    // data is marked "404 Error".
                    ir.data = "404 Error";
                }

                // RES_FAILED replaces whatever AuthStatus the robot sent with CODE_RES_FAILED.
                if (ir.response != null && ir.response.equals("RES_FAILED")) {
                    ir.authStatus = CocoroboCGIApi.CODE_RES_FAILED;
                }
            }
        }

        return ir;
    }
}
