/*
 * Describes one robot found on the local network: host, nickname, MAC, model code and pairing
 * details, all held in public fields that callers fill in. It builds the robot's CGI and streaming
 * URLs by putting HostIP into fixed templates, and it classifies the model by comparing Pvalue
 * with the MODEL_TYPE codes.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * COCOROBO情報クラス
 *
 */
public class COCOROBOInfo {

    public static final String TAG = COCOROBOInfo.class.getName();

    // NAS/EASY
    private static final String CGI_LOCAL_PATH = "http://%s/cgi-bin/robotserv.cgi";
    /**
     * IR command endpoint, built by both getIRCgiUrl variants.
     */
    private static final String CGI_IR_PATH = "http://%s/cgi-bin/cocorobo.cgi";

    // WEB
    private static final String CGI_WEB_PATH = "http://%s/cgi-bin/pairingcocorobo.cgi";

    // Streaming Path
    private static final String STREAMING_PATH = "rtsp://%s:5454/rtsp_cam.mpg";

    /**
     * Model codes matched against Pvalue. Codes 2 to 5 all belong to the V2 family.
     */
    public static final int MODEL_TYPE_V = 0;
    public static final int MODEL_TYPE_P = 1;
    public static final int MODEL_TYPE_V2 = 2;
    public static final int MODEL_TYPE_V2CP = 3;
    public static final int MODEL_TYPE_V2CB = 4;
    public static final int MODEL_TYPE_V2CN = 5;

    public static final int DESTINATION_JAPAN = 0;
    public static final int DESTINATION_TAIWAN = 1;
    public static final int DESTINATION_MALAYSIA = 3;
    public static final int DESTINATION_SINGAPORE = 4;



    // プロパティ //

    /**
     * IPアドレス（COCOROBOが接続しているAPのホスト名、またはIPアドレス）
     */
    public String HostIP = "";

    /**
     * Nickname(任意の名前)
     */
    public String Name = "";

    /**
     * COCOROBOのMACアドレス
     */
    public String uID_CocoroboMACAddress = "";

    /**
     * 未使用
     */
    public String Password = "";

    /**
     * 接続先COCOROBOのAPに繋がったAndroid端末のMACアドレス
     */
    public String PhoneMACAddress = "";

    /**
     * D値（未使用）
     */
    public int Dvalue = 0;

    /**
     * P値（COCOROBO機種判断に使用）
     */
    public int Pvalue = 0;

    /**
     * ペアリング時のみに使うバッテリ情報
     * 
     * 接続要求後に探してきた時にペアリングされてるロボットかどうかの判断に使用する。
     */
    public int BatteryRemainPercent = 0;

    /**
     * ペアリングされているかどうかの情報
     * 
     * true:ペアリング済み false:未ペアリング
     * */
    public boolean isPaired = false;


    // メソッド //

    /**
     * CGI URL取得
     *
     * @return CGI URL
     */
    public String getCgiUrl() {
        return (HostIP == null) ? null : String.format(CGI_LOCAL_PATH, HostIP);
    }

    /**
     * CGI Web URL取得
     *
     * @return CGI Web URL
     */
    public String getCgiWebUrl() {
        return (HostIP == null) ? null : String.format(CGI_WEB_PATH, HostIP);
    }

    public String getIRCgiUrl() {
        return (HostIP == null) ? null : String.format(CGI_IR_PATH, HostIP);
    }

    /**
     * Static form for callers that hold only a host string. It gives null for a null host.
     */
    public static String getIRCgiUrl(String url) {
        return (url == null) ? null : String.format(CGI_IR_PATH, url);
    }

    /**
     * No null check here, so a null hostName is formatted as the text "null" by String.format.
     */
    public static String getCgiLocalUrl(String hostName) {
        return String.format(CGI_LOCAL_PATH, hostName);
    }

    /**
     * Streaming URL取得
     *
     * @return Streaming URL
     */
    public String getStreamingUrl() {
        // No null guard here. The stream always uses RTSP on port 5454 of HostIP.
        return String.format(STREAMING_PATH, HostIP);
    }

    public boolean isPModel() {
        return (Pvalue == MODEL_TYPE_P);
    }

    public boolean isV2Model() {
        // Any of codes 2 to 5 counts, so V2CP, V2CB and V2CN robots are also V2 models, while V
        // (0) and P (1) are not.
        return (Pvalue == MODEL_TYPE_V2) || (Pvalue == MODEL_TYPE_V2CP) || (Pvalue == MODEL_TYPE_V2CB) || (Pvalue == MODEL_TYPE_V2CN);
    }

    public boolean isV2CPModel() {
        return (Pvalue == MODEL_TYPE_V2CP);
    }

    public boolean isV2CBModel() {
        return (Pvalue == MODEL_TYPE_V2CB);
    }

    public boolean isV2CNModel() { return (Pvalue == MODEL_TYPE_V2CN); }

    /**
     * COCOROBO情報のログ出力
     */
    public void showLog() {
        // Only identification and model fields are logged. Password, battery level and pairing
        // state are left out.
        Log.d(TAG, "-------------------------------------");
        Log.d(TAG, "PhoneMacAddress: " + PhoneMACAddress);
        Log.d(TAG, "HostIP: " + HostIP);
        Log.d(TAG, "Nickname: " + Name);
        Log.d(TAG, "uID: " + uID_CocoroboMACAddress);
        Log.d(TAG, "Dvalue: " + Dvalue);
        Log.d(TAG, "Pvalue: " + Pvalue);
        Log.d(TAG, "-------------------------------------");
    }
}
