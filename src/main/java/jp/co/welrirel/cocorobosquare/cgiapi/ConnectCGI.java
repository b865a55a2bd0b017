/*
 * Posts one JSON body to a CGI URL on a worker thread, with the command name in a "Command"
 * header, and returns the response text or null. The calling thread picks a timeout from the
 * command, starts the worker, then polls until the worker stores a result, sets the end flag, or
 * twice the timeout passes. A static flag shared by all instances makes a new call wait up to 0.5
 * s for an earlier call to clear it. The worker and the caller share the volatile result string
 * and end flag.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * クラウドロボへの通信を行うクラス
 *
 */
public class ConnectCGI {
	/***
	 * 定数
	 ***/
	/*** 内部プロセスの最大待ち時間（ミリ秒） ***/
	private static final int CONTROL_DRIVE_TIMEOUT = 10000;
	/*** 外部プロセスの通常の通信待ち時間（ミリ秒） ***/
	private static final int HTTP_SOCKET_TIMEOUT = 20000;
	/*** 通常の通信待ち時間（ミリ秒） ***/
	private static final int HTTP_CONNECTION_TIMEOUT = 5000;
	/*** 外部プロセスの最大待ち時間（ミリ秒） ***/
	private static final int IR_COMMAND_TIMEOUT = 50000;
	/*** タグ ***/
	private static final String TAG = CocoroboCGIApi.class.getName();

	/*** CGIの実行 ***/
	private static boolean onExecuteCGI = false;

	/*** cgi URL ***/
	final String mCgiUrl;
	/*** 送るコマンド ***/
	final String mCommand;

	/**
	 * Set by the worker when it finishes without a 200 body, so the caller stops waiting early
	 * instead of running out the full timeout.
	 */
	private volatile boolean isThreadEnd;
	/*** コマンドに対する返信を格納する変数 ***/
	private volatile String commandSendResultString = null;

	/**
	 * コンストラクタ
	 * @param cgiUrl cgilURL
	 * @param command 送るコマンド
	 */
	public ConnectCGI(String cgiUrl, String command) {
		this.mCgiUrl = cgiUrl;
		this.mCommand = command;
		this.isThreadEnd = false;
	}

	/**
	 * ネットワークへの接続
	 * @param json 送信するjson
	 * @return 送信後のjson文字列（あれば）
	 */
	public String onExecuteHttpConnect(final String json) {
		// Waits in 50 ms steps for the earlier call, for at most 500 ms or until interrupted, then
		// runs anyway.
		long startTime = System.currentTimeMillis();
		// 前のCGIの実行が終わりきってなくても0.5秒待って実行
		while((System.currentTimeMillis() - startTime <= 500) && onExecuteCGI){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}

		onExecuteCGI = true;
		// REQUEST_PAIRING, BEGIN_POLLING, IRSTUDY and IRSEND use the outside timeout; every other
		// command uses the inside one.
		boolean isInside = true;
		if (this.mCommand.equals("REQUEST_PAIRING")) {
			isInside = false;
		} else if (this.mCommand.equals("BEGIN_POLLING")) {
			isInside = false;
		} else if (this.mCommand.equals("IRSTUDY")) {
			isInside = false;
		} else if (this.mCommand.equals("IRSEND")) {
			isInside = false;
		}
		final int readWriteTimeout;
		int inside = HTTP_CONNECTION_TIMEOUT;
		if (this.mCommand.equals("CONTROLDRIVE")) {
			inside = CONTROL_DRIVE_TIMEOUT;
		}
		int outside = HTTP_SOCKET_TIMEOUT;
		if (this.mCommand.equals("IRSTUDY")) {
			outside = IR_COMMAND_TIMEOUT;
		}
		// Example: CONTROLDRIVE gets 10000 ms, IRSTUDY 50000 ms, IRSEND 20000 ms, and any other
		// inside command 5000 ms.
		if(isInside) {
			readWriteTimeout = inside;
		} else {
			readWriteTimeout = outside;
		}
		Thread thread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						HttpURLConnection connection = null;
						OutputStream os = null;
						BufferedReader br = null;
						isThreadEnd = false;
						try {
							URL url = new URL(mCgiUrl);
							connection = (HttpURLConnection) url.openConnection();
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.setUseCaches(false);
							connection.setRequestProperty("Content-Type", "application/json");
							connection.setRequestProperty("Command", mCommand);
							connection.setRequestMethod("POST");
							// The same value bounds both connecting and each read.
							connection.setReadTimeout(readWriteTimeout);
							connection.setConnectTimeout(readWriteTimeout);
							connection.connect();
							byte[] outputInBytes = json.getBytes("UTF-8");
							os = connection.getOutputStream();
							os.write(outputInBytes);
							os.close();
							int responsecode = connection.getResponseCode();
							Log.d(TAG, "HttpResponse:" + String.valueOf(responsecode));
							if (responsecode == HttpURLConnection.HTTP_OK) {
								InputStreamReader is = new InputStreamReader(connection.getInputStream());
								br = new BufferedReader(is);
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = br.readLine()) != null) {
									// Every line gets '\n' appended, so a body "ok" comes back as
									// "ok\n" and an empty body as "".
									sb.append(line).append('\n');
								}
								commandSendResultString = sb.toString();
							} else if (responsecode == HttpURLConnection.HTTP_NOT_FOUND){
								// A 404 returns "404 Error", while other non-200 codes leave the
								// result null.
								isThreadEnd = true;
								commandSendResultString = "404 Error";
							} else {
								isThreadEnd = true;
							}
						} catch (MalformedURLException e) {
							Log.e(TAG, "onExecuteHttpConnect - " + mCommand + ": Invalid URL");
							isThreadEnd = true;
						} catch (IOException e) {
							Log.e(TAG, "onExecuteHttpConnect - " + mCommand + ": Http connect failed");
							isThreadEnd = true;
						}finally {
							if (br != null) {
								try {
									br.close();
								} catch (IOException e) {
									Log.e(TAG, "onExecuteHttpConnect - " + mCommand + ": Http connect failed");
									isThreadEnd = true;
									return;
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									Log.e(TAG, "onExecuteHttpConnect - " + mCommand + ": Http connect failed");
									isThreadEnd = true;
									return;
								}
							}
							if (connection != null) {
								connection.disconnect();
							}
						}
					}
				}
				);
		thread.start();
		long threadStartTime = System.currentTimeMillis();
		long nowTime = System.currentTimeMillis();
		// A 200 reply ends this loop by setting the result, since it never sets the end flag.
		while (commandSendResultString == null) {
			nowTime = System.currentTimeMillis();
			// The caller waits up to twice the timeout, for example 10000 ms for a 5000 ms
			// command.
			if((nowTime - threadStartTime) >= (readWriteTimeout * 2) || isThreadEnd){
				break;
			}
		}
		Log.d(TAG, "所要時間" + (nowTime - threadStartTime) + "msec");
		// 通信スレッドが残っている場合に備えて割り込みをかける
		thread.interrupt();
		Log.i(TAG, "onExecuteHttpConnect - " + mCommand + ": " + json + commandSendResultString);
		// Clears the shared flag so the next call runs without the 0.5 s wait.
		onExecuteCGI = false;
		// Null means a timeout, an I/O or URL failure, or a reply that was neither 200 nor 404.
		return this.commandSendResultString;
	}
}
