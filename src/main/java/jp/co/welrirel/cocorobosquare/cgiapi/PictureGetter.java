package jp.co.welrirel.cocorobosquare.cgiapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one picture over HTTP with the header "Command: GETPICTURE" and the JSON body {"MAC":
 * mac}, waiting at most 20 s.
 */
public class PictureGetter {

	/** class name for debug log. */
	private static final String TAG = PictureGetter.class.getName();

	/** cgi url. */
	private String cgiUrl;
	/** phone MAC address. */
	private String mac;
	/** picture bitmap. */
	private Bitmap picture;
	/** Get Picture processing. */
	public boolean isGettingPicture;

	/** get picture command to http connect. */
	public static final String CMDInSide_GETPICTURE = "GETPICTURE";
	/** get picture timeout. */
	public static final int GetPictureTimeout_ms = 20000;

	/**
	 * Constructor of Picture Getter.
	 * @param cgiUrl CGI URL.
	 * @param mac Phone Mac.
	 */
	public PictureGetter(String cgiUrl, String mac) {
		this.cgiUrl = cgiUrl;
		this.mac = mac;
	}

	/**
	 * Get Picture from CocoroboQ.
	 * @return null is failed. bitmap is newPicture.
	 */
	public Bitmap getPicture() {
		Log.v(TAG, "getPicture");
		// Reset so that a failed fetch returns null, not the previous picture.
		picture = null;
		// This call's own result: a worker left running by an earlier timed-out call cannot fill it.
		final Bitmap[] got = new Bitmap[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				
				// True only while the worker thread runs. It is cleared in finally on every path.
				isGettingPicture = true;
				HttpURLConnection con = null;
		        try {
		            URL url = new URL(cgiUrl);
		            con = (HttpURLConnection)url.openConnection();
		            // Settings of http connection.
		            con.setDoOutput(true);
		            con.setDoInput(true);
		            con.setUseCaches(false);
		            // Settings of http header.
		            con.setRequestProperty("Content-Type", "application/json");
		            con.setRequestProperty("Command", CMDInSide_GETPICTURE);
		            con.setRequestMethod("GET");
		            // Only a read timeout is set. Connecting has no limit of its own here.
		            con.setReadTimeout(GetPictureTimeout_ms);
		            con.connect();

		            // Build jsonOut Data
		            String jsonOut = "";
		            try {
		                JSONObject data = new JSONObject();
		                data.put("MAC", mac);
		                jsonOut = data.toString();
		            } catch (JSONException e) {
		    			Log.e(TAG, "getCommandResult: " + e.toString());
		                con.disconnect();
		    			return;
		            }
		            // Convert to byte[] data from JSON data.
		            byte[] outStringData = jsonOut.getBytes("UTF-8");
		            // Send to jsonOut from HttpConnection.
		            OutputStream outStream = con.getOutputStream();
		            outStream.write(outStringData);
		            outStream.close();
		            // Response and Receive data.
		            if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                InputStream inStream = con.getInputStream();
		                // decodeStream gives null when the body is not a decodable image, so null
		                // is returned.
		                got[0] = BitmapFactory.decodeStream(inStream);
		                inStream.close();
		            }
		        } catch (MalformedURLException e) {
		            Log.e(TAG, "onExecuteHttpConnect: Invalid URL");
		        } catch (IOException e) {
		            Log.e(TAG, "onExecuteHttpConnect: Http connect failed");
		        }finally {
		        	if(con != null) {
		        		con.disconnect();
		        	}
		        	isGettingPicture = false;
		        }
			}
		});

		thread.start();
		try {
			// 受信スレッド待ち
			thread.join(PictureGetter.GetPictureTimeout_ms);
		} catch (InterruptedException e) {
			Log.d(TAG, "onExecuteHttpConnect: Thread cancelled.");
			return null;
		}

		picture = got[0];
		return picture;
	}
}
