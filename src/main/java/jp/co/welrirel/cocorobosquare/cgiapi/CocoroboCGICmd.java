/*
 * Pairs a robot found on the local network with a web session through the robot's CGI.
 * getPairingListJson has to run first: it loads the local robot list into cocoroboRobotList,
 * passes a copy to the application, and returns JSON for the robots that have a database record.
 * startPairing then finds the robot by uid in that list, posts REQUEST_PAIRING to its web CGI and,
 * on success, calls startPolling with the returned COCOROBOID. Outcomes are returned as int codes
 * or a boolean rather than thrown.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import jp.co.welrirel.cocorobosquare.CocoroboApplication;
import jp.co.welrirel.cocorobosquare.database.DatabaseMainSQL;
import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * COCOROBO Webサーバ CGIコマンドクラス
 *
 */
public class CocoroboCGICmd {

    public static final String TAG = CocoroboCGICmd.class.getName();

    /**
     * Values of the reply's RESPONSE field. Only RES_FAILED is tested for.
     */
    public static final String RESPONSE_SUCCEEDED = "RES_SUCCEEDED";
    public static final String RESPONSE_FAILED = "RES_FAILED";

    /**
     * Return codes of startPairing, where 0 means success.
     */
    public static final int ERROR_PAIRING = 1;
    public static final int ERROR_POLLING = 2;

    // ローカルで取得したCOCOROBOリスト
    private COCOROBOInfo[] cocoroboRobotList;


    /**
     * コンストラクタ
     */
    public CocoroboCGICmd() {
    }

    /**
     * pairing実行
     *
     * @return 0:成功 ERROR_PAIRING:ペアリング失敗 ERROR_POLLING:ポーリング失敗
     */
    public int startPairing(String uid, String sid, String name) {
        Log.v(TAG, TAG + ": startPairing");

        // COCOROBOリストがあれば処理開始
        if (cocoroboRobotList != null) {

            String nickname = name;

            // HTTP URLのファイル名に不許可なincode変換時にエラーとなる文字を削除
            nickname = nickname.replace("%", "");

            COCOROBOInfo cocorobo = null;

            // uidが一致するCOCOROBOを取得する
            for (COCOROBOInfo cr : cocoroboRobotList) {
                // The first robot whose MAC equals uid is used. A uid missing from the list ends
                // in ERROR_PAIRING.
                if (cr.uID_CocoroboMACAddress.equals(uid)) {
                    cocorobo = cr;
                    break;
                }
            }

            if (cocorobo == null) {
                return ERROR_PAIRING;
            }

            // CGI URLの設定
            final String url = cocorobo.getCgiWebUrl();

            JSONObject rootObject = new JSONObject();

            try {
                rootObject.put("SessionID", sid);
                rootObject.put("uID", uid);
                rootObject.put("Nickname", nickname);

            } catch (JSONException e) {
                Log.e(TAG, "getName: " + e.toString());
                return ERROR_PAIRING;
            }

            // CGIコネクト開始
            ConnectCGI cgi = new ConnectCGI(url, "REQUEST_PAIRING");

            // 通信要求
            String resultString = cgi.onExecuteHttpConnect(rootObject.toString());

            // A null reply from onExecuteHttpConnect is treated as a pairing failure.
            if (resultString == null) {
                return ERROR_PAIRING;
            }

            // JSON解析
            JSONObject jsonObjectResult;
            String cocoroboId;
            String response;

            try {
                jsonObjectResult = new JSONObject(resultString);
                response = jsonObjectResult.getString("RESPONSE");
                // Only an exact RES_FAILED stops here. Any other RESPONSE value goes on to read
                // COCOROBOID, and if that key is missing the JSONException path returns
                // ERROR_PAIRING.
                if (response.equals(RESPONSE_FAILED)) {
                    return ERROR_PAIRING;
                }

                cocoroboId = jsonObjectResult.getString("COCOROBOID");
            } catch (JSONException e) {
                Log.e(TAG, "startPairing: " + e.toString());
                return ERROR_PAIRING;
            }

            // ポーリング開始
            boolean ret = startPolling(cocoroboId, url);

            // Polling failure gets its own code, so the caller can tell an accepted pairing from
            // one where polling did not start.
            if (ret == false) {
                return ERROR_POLLING;
            }
        } else {
            return ERROR_PAIRING;
        }

        return 0;
    }

    /**
     * ポーリング開始
     *
     * @return true:成功 false:失敗
     */
    public boolean startPolling(String cocoroboId, String url) {
        Log.v(TAG, TAG + ": startPolling");
        boolean res = false;

        // For example, id "A1" gives the body {"COCOROBOID":"A1"}.
        final String json = String.format("{\"COCOROBOID\":\"%s\"}", cocoroboId);

        // CGIコネクト開始
        ConnectCGI cgi = new ConnectCGI(url, "BEGIN_POLLING");

        // 通信要求
        final String resultString = cgi.onExecuteHttpConnect(json);

        if (resultString != null) {
            try {
                final JSONObject jsonObjectResult = new JSONObject(resultString);
                String response = jsonObjectResult.getString("RESPONSE");

                // res becomes true only when RESPONSE is present and is not RES_FAILED. A null
                // reply, bad JSON or a missing key leaves it false.
                if (response.equals(RESPONSE_FAILED)) {
                    return false;
                }

                res = true;

            } catch (JSONException e) {
                Log.e(TAG, "BEGIN_POLLING: " + e.toString());
            }
        }
        return res;
    }

    /**
     * DBに登録済みのCocoroboリストをJSONで取得
     *
     * @return nicknameとuidのJSON配列文字列
     */
    public String getPairingListJson(Context context) {

        final DatabaseMainSQL dbAccess = new DatabaseMainSQL();

        final LocalCocoroboGetter lcg = new LocalCocoroboGetter(context);
        // Replaces the shared list on every call, so startPairing searches the robots from the
        // most recent call.
        cocoroboRobotList = lcg.getLocalCocoroboInformation(null);

        if (cocoroboRobotList != null) {

            // 変換後にもう一度同様に取得するのでこちらにも取得
            final ArrayList<COCOROBOInfo> list = new ArrayList<COCOROBOInfo>();
            for (COCOROBOInfo cocorobo : cocoroboRobotList) {
                list.add(cocorobo);
            }
            ((CocoroboApplication) ((Activity) context).getApplication()).setCocoroboList(list);

            JSONArray jsonArray = new JSONArray();

            for (COCOROBOInfo cocorobo : cocoroboRobotList) {

                // A single null entry makes the whole result null, even when earlier robots
                // matched.
                if (cocorobo == null) {
                    return null;
                }

                String uidFromBroadCast = cocorobo.uID_CocoroboMACAddress;
                // Looks up the database record whose uid column matches this robot's MAC.
                JSONObject cocoroboRecord = dbAccess.qrySelectAllCOCOROBORecord(context, "uid", uidFromBroadCast);

                if(cocoroboRecord != null) {
                    // Both an empty string and "{}" count as unregistered. Registered robots are
                    // listed with the nickname from the robot and the uid from the record. A null
                    // record is skipped without logging.
                    if (!cocoroboRecord.toString().equals("") && !cocoroboRecord.toString().equals("{}")) {

                        try {
                            JSONObject listEntry = new JSONObject();
                            listEntry.put("nickname", cocorobo.Name);
                            listEntry.put("uid", cocoroboRecord.getString("uid"));

                            Log.i(TAG, "DataBase search result: " + cocoroboRecord);
                            jsonArray.put(listEntry);

                        } catch (JSONException e) {
                            // A record without a "uid" key is treated as unregistered.
                            Log.i(TAG, cocorobo.Name + " is not registered.");
                        }
                    } else {
                        Log.i(TAG, cocorobo.Name + " is not registered.");
                    }
                }
            }

            // For example, one registered robot named "Kitchen" with uid "U1" gives
            // [{"nickname":"Kitchen","uid":"U1"}], and no registered robots gives "[]".
            return jsonArray.toString();
        } else {
            return null;
        }
    }
}
