package jp.co.welrirel.cocorobosquare.debug;

import android.content.Context;
import android.widget.Toast;

/**
 * Every method here has an empty body, so calls through this class log nothing and show no toast;
 * the toast field is never assigned.
 */
public class Log {
	private static Toast toast;		///<Toast表示 Object

	/**
	 * logCat d表示
	 * @param TAG タイトル
	 * @param msg メッセージ
	 */
	public static void d(String TAG, String msg) {
	}
	
	/**
	 * logCat v表示
	 * @param TAG タイトル
	 * @param msg メッセージ
	 */
	public static void v(String TAG, String msg) {
	}

	/**
	 * logCat e表示
	 * @param TAG タイトル
	 * @param msg メッセージ
	 */
	public static void e(String TAG, String msg) {
	}

	/**
	 * logCat i表示
	 * @param TAG タイトル
	 * @param msg メッセージ
	 */
	public static void i(String TAG, String msg) {
	}

	/**
	 * logCat hex形式で表示
	 * @param TAG タイトル
	 * @param title 見出し
	 * @param msg メッセージ
	 */
	public static void hex(String TAG, String title, String msg) {
	}
	
	/** 
	 * Toast表示 
	 * @param context コンテキスト
	 * @param msg 表示文字列
	 */
	public static void toast(Context context, String msg) {
	}
}
