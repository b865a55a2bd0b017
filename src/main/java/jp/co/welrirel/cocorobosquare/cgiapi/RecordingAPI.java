/*
 * Uploads a WAV recording to a device CGI URL as a multipart/form-data POST. The JSON part carries
 * the MAC, and a Command header selects the operation. resetRecName (a bundled asset chosen by
 * model) and setRecName (a file on disk) both load the audio into memory with getFileBytesArray
 * and send it through startRecName. startAudioStreaming does the same through recAudioStreaming.
 * Each send runs on a new thread while the caller spins on the volatile commandResult and
 * isThreadEnd fields and then joins that thread. extractAuthStatus turns the reply JSON into a
 * status code, and success also needs a non-blank FILEMD5.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 録音CGI（RecordingAPI）コマンドを実行するクラス
 */
public class RecordingAPI {

    /**
     * 言語種別
     */
    public static final int LANG_JPN = 0;
    public static final int LANG_JPN_KANSAI = 1;
    public static final int LANG_ENG = 2;
    public static final int LANG_CHINA = 3;
    public static final int LANG_CHINA_TAIWAN = 4;
    public static final int LANG_TAIWAN = 5;

    /** コマンド：STARTRECNAME */
    private static final String STARTRECNAME = "STARTRECNAME";
    /**
     * Value of the Command request header sent by recAudioStreaming; startRecName sends
     * STARTRECNAME, and both POST to the same cgiUrl.
     */
    private static final String RECAUDIOSTREAMING = "RECAUDIOSTREAMING";


    /**
     * Debug用Tag.
     */
    private final static String TAG = RecordingAPI.class.getName();

    /**
     * 改行.
     */
    private final String CRLF = "\r\n";

    /**
     * 結果キー（レスポンス１：準備完了）.
     */
    private final static String RES_SUCCEEDED = "RES_SUCCEEDED";


    /**
     * 応答コード(成功)
     */
    private static final int CODE_SUCCESS = 0;
    /**
     * 応答コード(Time Out?)
     */
    private static final int CODE_TIME_OUT = 400;
    /**
     * 応答コード(応答失敗)
     */
    private static final int CODE_RES_FAILED = 99;
    /**
     * 応答コード(その他エラー)
     */
    private static final int CODE_OTHER_ERROR = 6;

    /**
     * CoCoRoBoとのHttp接続Timeout設定（msec).
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 5000;

    /**
     * Activity Context
     */
    private Context context;

    /**
     * CGI URL
     */
    private String cgiUrl;

    /**
     * MAC
     */
    private String mac;

    /**
     * コマンド実行結果文字列.
     */
    private volatile String commandResult = null;

    /**
     * Thread処理終了フラグ
     */
    private volatile boolean isThreadEnd;


    /**
     * Consructor
     *
     * @param context Activity Context
     * @param cgiUrl URL
     * @param mac MAC
     */
    public RecordingAPI(Context context, String cgiUrl, String mac) {
        // resetRecName casts this context to MenuActivity to read the device model and uses it for
        // assets, so it must be a MenuActivity for that method.
        this.context = context;
        this.cgiUrl = cgiUrl;
        // Sent as the MAC value in the JSON part of every request built by this instance.
        this.mac = mac;
    }


    /**
     * 録音名初期化(CoCoRoBoに格納されている録音名を、アプリに格納されているものに設定しなおす)
     * @return CoCoRoBo処理状態コード
     */
    public int resetRecName(int language) {
        // Stays CODE_OTHER_ERROR (6) for every local failure: a missing asset or a read error
        // returns it before anything is sent.
        int status = CODE_OTHER_ERROR;

        //TODO 言語種別 後で作る
        InputStream is = null;

        // Throws ClassCastException if the constructor was given a Context that is not a
        // MenuActivity.
        COCOROBOInfo rCocorobo = ((MenuActivity) context).getCocorobo();

        // The path is built as voice/<folder>/def_robotvoice.wav, e.g. a V2CB model gives
        // voice/japanese-V2CB/def_robotvoice.wav, and a model matching none of the three checks
        // uses voice/japanese; checks run in order, so V2CP wins if several match.
        StringBuilder bufFilePath = new StringBuilder("voice/");
        if (rCocorobo.isV2CPModel()) {
            bufFilePath.append("japanese-V2CP");
        } else if (rCocorobo.isV2CBModel()) {
            bufFilePath.append("japanese-V2CB");
        } else if (rCocorobo.isV2CNModel()) {
            bufFilePath.append("japanese-V2CN");
        } else {
            bufFilePath.append("japanese");
        }

        //とりあえず日本語限定
        bufFilePath.append("/def_robotvoice.wav");

        String voiceFileName;
        try {
            is = context.getAssets().open(bufFilePath.toString());
            // The multipart filename is the same fixed name whichever model folder the asset came
            // from.
            voiceFileName = "def_robotvoice.wav";
        } catch (IOException e) {
            Log.e(TAG, "resetRecName:" + e.toString());
            return status;
        }

        byte[] voiceData;
        try {
            // getFileBytesArray closes is on both success and failure, so no close is needed on
            // this path.
            voiceData = getFileBytesArray(is);
        } catch (IOException e) {
            Log.e(TAG, "initRecName:" + e.toString());
            return status;
        }

        //コマンド送信部分は一緒の為、別メソッドに切り出し
        status = startRecName(voiceFileName, voiceData);
        return status;
    }

    /**
     * 録音名を設定（CoCoRoBo本体は録音済み音声ファイルのMD5を判定する）
     * @return CoCoRoBo処理状態コード
     */
    public int setRecName(String audioFilePath) {
        int status = CODE_OTHER_ERROR;

        // Only existence is checked; a directory passes here and then fails when FileInputStream
        // opens it, landing in the IOException branch.
        File audioFile = new File(audioFilePath);
        if (!audioFile.exists()){
            Log.e(TAG, String.format("startRecName:%s is not found", audioFilePath));
            return status;
        }

        // getName drops the directory part, so /x/y/rec.wav uploads with filename rec.wav.
        String voiceFileName = audioFile.getName();

        byte[] voiceData;
        try {
            // Opening failures also land in the catch; once opened, the stream is closed by
            // getFileBytesArray through its BufferedInputStream wrapper.
            voiceData = getFileBytesArray(new FileInputStream(audioFile));
        } catch (IOException e) {
            Log.e(TAG, "sendRecName:" + e.toString());
            return status;
        }

        //コマンド送信部分は一緒の為、別メソッドに切り出し
        status = startRecName(voiceFileName, voiceData);
        return status;
    }


    /**
     *
     * ファイルをBYTE配列にして取得する.
     *
     * @param is
     *            データを取得する対象
     * @return データ
     * @throws IOException
     */
    private byte[] getFileBytesArray(InputStream is) throws IOException {
        BufferedInputStream bufIS = null;

        byte[] readBytes;
        // Reads in 1024-byte chunks and keeps the whole stream in memory, so the request body
        // holds the full file.
        byte[] bufByte = new byte[1024];

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        try {
            bufIS = new BufferedInputStream(is);
            int readLength;
            // read returns -1 at end of stream and does not return 0 for a non-empty buffer, so >
            // 0 stops exactly at the end; an empty stream yields a zero-length array.
            while ((readLength = bufIS.read(bufByte)) > 0) {
                byteOutput.write(bufByte, 0, readLength);
            }

            readBytes = byteOutput.toByteArray();

        } finally {
            if (byteOutput != null) {
                byteOutput.close();
            }

            // Closing the wrapper also closes the stream passed in, so callers hand ownership of
            // is to this method.
            if (bufIS != null) {
                bufIS.close();
            }
        }
        return readBytes;
    }

    /**
     * コマンドの開始.
     * @param voiceFileName
     * @param voiceData
     */
    private int startRecName(final String voiceFileName, final byte[] voiceData) {
        // URL接続でデータを送る

        final String conBoudaryStart = "--";
        // These two wrap the boundary into the closing delimiter --boundary--; the opening
        // delimiters are written by createBoundaryMessage.
        final String conBoudaryEnd = "--";

        final JSONObject jsonObject = new JSONObject();

        try {
            // The JSON form part holds only the MAC, e.g. {"MAC":"…"}.
            jsonObject.put("MAC", mac);

        } catch (JSONException e) {
            Log.e(TAG, "startRecName: " + e.toString());
            return CODE_OTHER_ERROR;
        }

        // 前回の結果を持ち越さない
        commandResult = null;

        // The worker reports back only through commandResult and isThreadEnd, both volatile so the
        // spinning caller sees its writes.
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // 境界線(boudary)の作成
                // これは適当に決めた文字列
                String boudaryString = String.format("coco%srobo", String.valueOf(System.currentTimeMillis()));

                HttpURLConnection conn = null;
                BufferedOutputStream bufOutput = null;
                BufferedReader br = null;

                // Cleared on the worker so it reflects this request; once conn exists, the finally
                // sets it true on every exit, normal or not, which ends the caller's wait loop.
                isThreadEnd = false;

                try {
                    URL url = new URL(cgiUrl);
                    conn = (HttpURLConnection) url.openConnection();

                    // The header carries the bare boundary; inside the body each delimiter is
                    // prefixed with --.
                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boudaryString);


                    conn.setRequestProperty("Command",
                            STARTRECNAME);

                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Bounds connecting and the wait for response data by the same
                    // HTTP_CONNECTION_TIMEOUT that the caller's wait loop uses.
                    conn.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
                    conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);

                    conn.connect();

                    bufOutput = new BufferedOutputStream(conn.getOutputStream());
                    // Body order: JSON part, file part headers, raw WAV bytes, then the closing
                    // delimiter written below.
                    bufOutput.write(createBoundaryMessage(voiceFileName, boudaryString, jsonObject).getBytes());

                    bufOutput.write(voiceData);

                    // 終端文字列の設定
                    StringBuilder endBoudaryBuf = new StringBuilder();
                    // Produces CRLF--<boundary>--CRLF; the leading CRLF ends the audio bytes,
                    // which carry no line break of their own.
                    endBoudaryBuf.append(CRLF).
                            append(conBoudaryStart).append(boudaryString).append(conBoudaryEnd).append(CRLF);
                    bufOutput.write(endBoudaryBuf.toString().getBytes());
                    bufOutput.flush();

                    // The body must be complete before getResponseCode; nulling bufOutput keeps
                    // the finally from closing it a second time.
                    bufOutput.close();
                    bufOutput = null;

                    // Only HTTP 200 stores a result; any other status leaves commandResult null,
                    // which the caller later maps to CODE_OTHER_ERROR.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();

                        String line;
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // Lines are rejoined with '\n', so the stored text always ends in a
                        // newline.
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append('\n');
                        }

                        commandResult = sb.toString();

                        Log.d(TAG, sb.toString());
                    } else {
                        Log.d(TAG, "HttpResponse:" + String.valueOf(conn.getResponseCode()));
                    }


                } catch (MalformedURLException ex) {
                    Log.e(TAG, "startRecName: Invalid URL");
                    isThreadEnd = true;
                } catch (IOException ex) {
                    Log.e(TAG, "startRecName: Http connect failed");
                    isThreadEnd = true;
                } finally {
                    if (bufOutput != null) {
                        try {
                            bufOutput.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.toString());
                            isThreadEnd = true;
                        }
                    }

                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.toString());
                            isThreadEnd = true;
                        }
                    }

                    // Because isThreadEnd is set whenever conn was created, a non-200 reply also
                    // ends the caller's wait at once.
                    if (conn != null) {
                        conn.disconnect();
                        isThreadEnd = true;
                    }
                }
            }
        });
        thread.start();


        long startTime = System.currentTimeMillis();
        long nowTime = System.currentTimeMillis();
        // Spins without sleeping until a result arrives, isThreadEnd is set, or 5000 ms pass;
        // nowTime is refreshed only inside the loop, so the logged time is that of the last check.
        while (commandResult == null) {
            if ((nowTime - startTime) < HTTP_CONNECTION_TIMEOUT && !isThreadEnd) {
                nowTime = System.currentTimeMillis();
            } else {
                break;
            }

        }

        Log.d(TAG, "所要時間" + (nowTime - startTime) + "msec");

        try {
            // join has no time limit, so this method returns only after the worker finishes; the
            // loop above only decides the logged elapsed time. Interruption returns
            // CODE_OTHER_ERROR while the worker keeps running.
            thread.join();

        } catch (InterruptedException e) {
            Log.d(TAG, "onExecuteHttpConnect: Thread cancelled.");
            return CODE_OTHER_ERROR;
        }

        Log.i(TAG, "onExecuteHttpConnect: " + commandResult);

        // A null commandResult gives CODE_OTHER_ERROR (6). Example:
        // {"RESPONSE":"RES_SUCCEEDED","AuthStatus":"0","FILEMD5":"ab12"} gives 0, and the FILEMD5
        // check below keeps it 0.
        int errorCode = extractAuthStatus(commandResult);
        if (errorCode == CODE_SUCCESS) {
        	try {
        		JSONObject jobject = new JSONObject(commandResult);
        		//FILEMD5が取得できない場合は異常
				String fileMD5 = jobject.getString("FILEMD5");
				// getString throws when FILEMD5 is absent, and a blank value such as " " is caught
				// here; either way a success becomes CODE_OTHER_ERROR.
				if(null == fileMD5 || fileMD5.trim().length() <= 0){
					errorCode = CODE_OTHER_ERROR;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				errorCode = CODE_OTHER_ERROR;
			}
        }
        
        return errorCode;
    }

    /**
     * 録音音声ストリーミング
     * @return CoCoRoBo処理状態コード
     */
    public int startAudioStreaming(String audioFilePath) {
        // Same existence check and file reading as setRecName; only the sender differs, so results
        // can also include CODE_TIME_OUT (400).
        int status = CODE_OTHER_ERROR;

        File audioFile = new File(audioFilePath);
        if (!audioFile.exists()){
            Log.e(TAG, String.format("startRecName:%s is not found", audioFilePath));
            return status;
        }

        String voiceFileName = audioFile.getName();

        byte[] voiceData;
        try {
            voiceData = getFileBytesArray(new FileInputStream(audioFile));
        } catch (IOException e) {
            Log.e(TAG, "sendRecName:" + e.toString());
            return status;
        }

        //コマンド送信部分は一緒の為、別メソッドに切り出し
        status = recAudioStreaming(voiceFileName, voiceData);
        return status;
    }

    /**
     * 録音ストリーミング(CoCoRoBo本体は録音済み音声ファイルのMD5を判定する)
     * @param voiceFileName 録音名
     * @param voiceData 音声データ
     */
    public int recAudioStreaming(final String voiceFileName, final byte[] voiceData) {
        // URL接続でデータを送る

        final String conBoudaryStart = "--";
        // Same multipart layout and thread handshake as startRecName, but it sends
        // RECAUDIOSTREAMING and maps a missing reply to CODE_TIME_OUT instead of passing null to
        // extractAuthStatus.
        final String conBoudaryEnd = "--";

        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("MAC", mac);

        } catch (JSONException e) {
            Log.e(TAG, "recAudioStreaming: " + e.toString());
            return CODE_OTHER_ERROR;
        }

        // 前回の結果を持ち越さない
        commandResult = null;

        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // 境界線(boudary)の作成
                // これは適当に決めた文字列
                String boudaryString = String.format("coco%srobo", String.valueOf(System.currentTimeMillis()));

                HttpURLConnection conn = null;
                BufferedOutputStream bufOutput = null;
                BufferedReader br = null;

                isThreadEnd = false;

                try {
                    URL url = new URL(cgiUrl);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=" + boudaryString);


                    conn.setRequestProperty("Command",
                            RECAUDIOSTREAMING);

                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
                    conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);

                    conn.connect();

                    bufOutput = new BufferedOutputStream(conn.getOutputStream());
                    bufOutput.write(createBoundaryMessage(voiceFileName, boudaryString, jsonObject).getBytes());

                    bufOutput.write(voiceData);

                    // 終端文字列の設定
                    StringBuilder endBoudaryBuf = new StringBuilder();
                    endBoudaryBuf.append(CRLF).
                            append(conBoudaryStart).append(boudaryString).append(conBoudaryEnd).append(CRLF);
                    bufOutput.write(endBoudaryBuf.toString().getBytes());
                    bufOutput.flush();

                    bufOutput.close();
                    bufOutput = null;

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();

                        String line;
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append('\n');
                        }

                        commandResult = sb.toString();

                        Log.d(TAG, sb.toString());
                    } else {
                        Log.d(TAG, "HttpResponse:" + String.valueOf(conn.getResponseCode()));
                    }


                } catch (MalformedURLException ex) {
                    Log.e(TAG, "recAudioStreaming: Invalid URL");
                    // Here isThreadEnd is set only in the catch blocks, so after a normal run it
                    // stays false, and the caller reads it after join to tell a failed exchange
                    // from a reply.
                    commandResult = null;
                    isThreadEnd = true;
                } catch (IOException ex) {
                    Log.e(TAG, "recAudioStreaming: Http connect failed");
                    commandResult = null;
                    isThreadEnd = true;
                } finally {
                    if (bufOutput != null) {
                        try {
                            bufOutput.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.toString());
                        }
                    }

                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.toString());
                        }
                    }

                    if (conn != null) {
                        // isThreadEnd is not touched here: a non-200 reply leaves it false and
                        // commandResult null, so the caller's loop runs the full 5000 ms before
                        // joining.
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();

        long startTime = System.currentTimeMillis();
        long nowTime = System.currentTimeMillis();
        while (commandResult == null) {
            if ((nowTime - startTime) < HTTP_CONNECTION_TIMEOUT && !isThreadEnd) {
                nowTime = System.currentTimeMillis();
            } else {
                break;
            }

        }

        Log.d(TAG, "所要時間" + (nowTime - startTime) + "msec");

        try {
            thread.join();

        } catch (InterruptedException e) {
            Log.d(TAG, "onExecuteHttpConnect: Thread cancelled.");
            return CODE_OTHER_ERROR;
        }

        int status;
        //切り上げた場合Nullのまま(初期値もNull)
        //処理の切り出しに失敗した場合も無応答と見做す
        if (commandResult == null || isThreadEnd) {
            // Examples: an IOException sets isThreadEnd, giving 400; a non-200 reply leaves
            // commandResult null, also 400; a 200 reply goes to extractAuthStatus, where a
            // RESPONSE other than RES_SUCCEEDED gives 99.
            status = CODE_TIME_OUT;
        } else {
            //応答があった場合
            Log.i(TAG, "onExecuteHttpConnect: " + commandResult);

            status = extractAuthStatus(commandResult);
            if (status == CODE_SUCCESS) {
                try {
                    JSONObject jobject = new JSONObject(commandResult);
                    //FILEMD5が取得できない場合は異常
                    String fileMD5 = jobject.getString("FILEMD5");
                    if (null == fileMD5 || fileMD5.trim().length() <= 0) {
                        status = CODE_OTHER_ERROR;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    status = CODE_OTHER_ERROR;
                }
            }
        }
        return status;
    }

    /**
     * 境界メッセージ作成処理.
     * @param soundFileName
     * @param boudaryString
     * @param jsonData
     * @return BoundaryMessage
     */
    private String createBoundaryMessage(String soundFileName, String boudaryString, JSONObject jsonData) {

        // Builds the whole JSON part but only the header of the file part, ending with the blank
        // line after its Content-Type; the caller must write the audio bytes and the closing
        // delimiter right after. With boundary coco123robo the text starts with --coco123robo and
        // CRLF.
        StringBuffer resBuf = new StringBuffer();
        resBuf.append("--").append(boudaryString).append(CRLF);
        resBuf.append("Content-Disposition: form-data; name=\"JSON\"").append(CRLF);
        resBuf.append("Content-Type: text/plain; charset=utf-8").append(CRLF).append(CRLF);
        resBuf.append(jsonData.toString()).append(CRLF);
        resBuf.append("--").append(boudaryString).append(CRLF);
        resBuf.append("Content-Disposition: form-data; name=\"uploadfield\"; filename=\"")
                .append(soundFileName).append("\"").append(CRLF);
        resBuf.append("Content-Type: audio/x-wav").append(CRLF).append(CRLF);

        return resBuf.toString();
    }
    
    /**
     * Json形式文字列の解析処理
     *
     * @param JsonString Json形式文字列
     * @return 処理状態コード
     */
    public int extractAuthStatus(String JsonString) {
    	// Returned unchanged for a null string, malformed JSON, or a missing RESPONSE or
    	// AuthStatus key.
    	int authStatus = CODE_OTHER_ERROR;
    	
    	if (null != JsonString) {
            //read json information

            //resultのRESPONSEとAuthStatusのステータスが正常な場合のみ処理を行う
            String response;
        	String status;
        	
            try {

                JSONObject rootObject = new JSONObject(JsonString);

                //RESPONSEは成功か失敗かの2択で表す
                response = rootObject.getString("RESPONSE");

                //AuthStatusは失敗時のエラーコードが格納されている
                status = rootObject.getString("AuthStatus");
                // AuthStatus holds a decimal number as text, e.g. "0" gives 0; it is parsed before
                // RESPONSE is checked, and a failed RESPONSE then overrides it.
                authStatus = Integer.valueOf(status);

            } catch (JSONException e) {
                Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
                return authStatus;
            } catch (NullPointerException e) {
                Log.e(TAG, "responseMessageErrorCheck: " + e.toString());
                return authStatus;
            }     	
            
            //レスポンスのチェック
            if (!response.equals(RES_SUCCEEDED)) {
                // Any RESPONSE other than RES_SUCCEEDED returns CODE_RES_FAILED (99), whatever
                // AuthStatus held; only a succeeded response lets the parsed AuthStatus through.
                return CODE_RES_FAILED;
            }
            
        }
        return authStatus;
	}
}
