/*
 * Decides whether video playback is allowed on this device by lower-casing the hardware name, the
 * model name and the board platform read from getprop, then substring-matching them against
 * string-array resources of chipsets and models. A separate model list marks devices treated as
 * full-screen. The user's movie choice is stored as a boolean in the "cocorobo" preferences, and
 * the compatibility result is used as the default until setMovieSetting has stored a value.
 */
package jp.co.welrirel.cocorobosquare.home.walk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.debug.Log;

/** 端末のチップセットチェッククラス */
public class DeviceChecker {
	/** デバックタグ */
	private static final String TAG = DeviceChecker.class.getName();

	/* *********************************************************************** */
	/* 変数 */
	/* *********************************************************************** */

	/** ムービー設定のキー */
	private static final String SHARED_SETTING_MOVIE = "MOVIE_SETTING";

	/* *********************************************************************** */
	/* 実処理 */
	/* *********************************************************************** */

	/**
	 * 動画再生非対応のチップセットか判別するメソッド
	 * 
	 * @param c
	 *            アプリケーションのコンテキスト
	 * @return 動画再生に対応している端末の場合はtrue
	 */
	public static boolean isCompatible(Context c) {
		// Starts true; a single match in either list turns it false, and nothing sets it back to
		// true.
		boolean isCompatible = true;
		// 各チップセットの小文字表記の取得
		String mHardware = Build.HARDWARE.toLowerCase();
		// プロパティの取得
		String mPlatform = getProperties("ro.board.platform");
		// getProperties gives null when getprop fails or prints no matching line, and the platform
		// is then left out of the chipset match.
		if (mPlatform != null) {
			mPlatform = mPlatform.toLowerCase();
		}
		// 端末名の小文字表記の取得
		String mDevice = Build.MODEL.toLowerCase();

		// 非対応チップセットのリストの取得
		String[] chipSet = c.getResources().getStringArray(R.array.chipset);
		String[] device = c.getResources().getStringArray(R.array.device);
		
		// テスト用に端末名を出力
		Log.v(TAG, "Chipset: " + mHardware);
		Log.v(TAG, "Platform: " + mPlatform);
		Log.v(TAG, "Device: " + mDevice);
		// 非対応チップセットのチェック
		int chipsetLen = chipSet.length;
		if (chipsetLen != 0) {
			for (int i = 0; i < chipsetLen; i++) {
				String chip = chipSet[i].toLowerCase();
				// An entry matches when it appears anywhere inside the name, so entry "abc"
				// matches hardware "xabc1".
				if (mHardware.contains(chip) || (mPlatform != null && mPlatform.contains(chip))) {
					isCompatible = false;
					break;
				}
			}
		}
		// 非対応端末のチェック
		int deviceLen = device.length;
		// Runs even after a chipset match, so it can only confirm false, never undo it.
		if (deviceLen != 0) {
			for (int i = 0; i < deviceLen; i++) {
				String deviceName = device[i].toLowerCase();
				if (mDevice.contains(deviceName)) {
					isCompatible = false;
					break;
				}
			}
		}
		return isCompatible;
	}

	/**
	 * True when the lower-cased model contains any entry of the full-screen list; an empty list
	 * gives false.
	 */
	public static boolean isFullScreenDevice(Context c) {
		boolean ret = false;
		// フルスクリーン端末のリストの取得
		String[] device = c.getResources().getStringArray(R.array.fullscreen);
		String mDevice = Build.MODEL.toLowerCase();

		// フルスクリーン端末のチェック
		int deviceLen = device.length;
		if (deviceLen != 0) {
			for (int i = 0; i < deviceLen; i++) {
				String deviceName = device[i].toLowerCase();
				if (mDevice.contains(deviceName)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * getpropの出力から指定プロパティの値を取得する
	 * 
	 * @param property
	 *            プロパティ名
	 * @return プロパティの値 (見つからない場合はnull)
	 */
	private static String getProperties(String property) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Takes the first getprop line whose text contains the name anywhere, not only in the
			// key part.
			do {
				line = input.readLine();
				if (line == null) {
					input.close();
					return null;
				}
			} while (!line.contains(property));
			// The value is cut from the first ':' and brackets and spaces are stripped, so
			// "[ro.board.platform]: [abc]" becomes "abc".
			input.close();
			// "[key]: [value]" 形式から値部分のみを取り出す
			return line.substring(line.indexOf(':')).replace(":", "").replace(" ", "").replace("[", "")
					.replace("]", "");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			// getprop is ended and its output closed however the reading went.
			if (p != null) {
				p.destroy();
			}
		}
		// Reached only when starting getprop or reading its output threw.
		return null;
	}
		
	/**
	 * COCOROBO設定を保存する
	 * 
	 * @param c
	 *            アプリケーションのコンテキスト
	 * @param isEnabled
	 *            動画許可のフラグ
	 */
	public static void setMovieSetting(Context c, boolean isEnabled) {
		SharedPreferences pref = c.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(SHARED_SETTING_MOVIE, isEnabled);
		editor.commit();
	}

	/**
	 * COCOROBO設定を再生できるか調べる
	 * 
	 * @param c
	 *            アプリケーションのコンテキスト
	 * @return true or false (動画再生が許可されている場合はtrue)
	 */
	public static boolean isEnabledMovie(Context c) {
		boolean isEnabledMovie = false;
		SharedPreferences pref = c.getSharedPreferences("cocorobo", Context.MODE_PRIVATE);
		// The default argument is evaluated on every call, so the chipset check and getprop run
		// even when a value is stored.
		isEnabledMovie = pref.getBoolean(SHARED_SETTING_MOVIE, isCompatible(c));
		return isEnabledMovie;
	}
	
}
