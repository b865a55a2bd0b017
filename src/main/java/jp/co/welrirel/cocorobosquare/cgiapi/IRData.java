/*
 * Holds an IR command's outcome, with authStatus starting at 6.
 */
package jp.co.welrirel.cocorobosquare.cgiapi;

/**
 * IRコマンドの結果を格納するクラス
 *
 */
public class IRData {
	public int authStatus = 6;
	public String response = null;
	public String data = null;
}
