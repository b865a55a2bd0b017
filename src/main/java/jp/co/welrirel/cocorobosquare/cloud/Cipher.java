/*
 * Encrypts and decrypts short strings with AES/ECB/PKCS5Padding, giving Base64 text when
 * encrypting and UTF-8 text when decrypting. Both public methods pass to one private routine that
 * picks the direction from the mode constant. Each call rebuilds the 16-byte key from the phone's
 * build model and hardware names, so the key depends on the phone it runs on. Any caught crypto or
 * encoding failure is logged and becomes a null result.
 */
package jp.co.welrirel.cocorobosquare.cloud;

import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * クラウドへのサインイン情報を暗号化するクラス.
 */
public class Cipher {

    /**
     * このクラス用TAG.
     */
    private static final String TAG = Cipher.class.getName();

    /**
     * エンコードとデコードに使う文字.
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * エンコード.
     * @param before エンコード前文字列
     * @return エンコード後文字列
     */
    public static String encode(String before) {
        Log.i(TAG, "encode before");
        // A null result means the cipher step failed, and the null is passed on to the caller.
        String afterString = cipher(before, javax.crypto.Cipher.ENCRYPT_MODE);
        if (afterString != null) {
            Log.i(TAG, "encode after : " + afterString);
        }
        return afterString;
    }

    /**
     * デコード.
     * @param before デコード前文字列
     * @return デコード後文字列
     */
    public static String decode(String before) {
        Log.i(TAG, "decode before: " + before);
        // Expects the Base64 text that encode produced; a padding or block-size failure after
        // decoding gives null.
        String afterString = cipher(before, javax.crypto.Cipher.DECRYPT_MODE);
        if (afterString != null) {
            Log.i(TAG, "decode after");
        }
        return afterString;
    }

    /**
     * エンコードとデコードの共通処理.
     * @param before 処理前文字列
     * @param mode 1: エンコード, 2: デコード
     * @return 処理後文字列
     */
    private static String cipher(String before, int mode) {
        // Stays null unless one of the two branches below completes.
        String afterString = null;
        try {
            // 共通鍵生成
            SecretKeySpec sKey = new SecretKeySpec(createKey(), "AES");

            // AESで暗号化/復号可能な状態にする
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The same mode value drives both init and the branch choice below, so they always
            // agree.
            cipher.init(mode, sKey);

            // 処理 （どっちが返ってくるかはmodeによる）
            if (mode == javax.crypto.Cipher.ENCRYPT_MODE) {
                byte[] encodeByte = cipher.doFinal(before.getBytes(CHARSET_NAME));
                // Base64.DEFAULT wraps long output and ends it with a newline; decode reads the
                // same format back.
                afterString = Base64.encodeToString(encodeByte, Base64.DEFAULT);
            }
            else if (mode == javax.crypto.Cipher.DECRYPT_MODE) {
                byte[] codeByte = cipher.doFinal(Base64.decode(before, Base64.DEFAULT));
                // Decrypted bytes are read as UTF-8, the same charset used before encrypting.
                afterString = new String(codeByte, CHARSET_NAME);
            }
        }
        catch (NoSuchAlgorithmException e) {
            // Each caught failure is only logged, leaving afterString null.
            Log.e(TAG, e.toString());
        }
        catch (NoSuchPaddingException e) {
            Log.e(TAG, e.toString());
        }
        catch (InvalidKeyException e) {
            Log.e(TAG, e.toString());
        }
        catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.toString());
        }
        catch (BadPaddingException e) {
            Log.e(TAG, e.toString());
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }

        return afterString;
    }

    /**
     * 共通鍵を生成する. 端末の機種名とハードウェア名の先頭16バイトを反転したものを鍵とする.
     * @return 共通鍵
     * @throws UnsupportedEncodingException 暗号鍵のエンコーディングエラー
     */
    private static byte[] createKey() throws UnsupportedEncodingException {
        // Concatenates the two build strings, e.g. model "AB" and hardware "cd" give "ABcd".
        String keyOriginal = Build.MODEL + Build.HARDWARE;
        Log.i(TAG, "Original Key created");
        byte[] temp = keyOriginal.getBytes(CHARSET_NAME);
        // A source shorter than 16 bytes leaves the trailing key bytes zero, and a longer one is
        // cut to its first 16 bytes.
        byte[] keyBytes = new byte[16];

        int tempLength = temp.length;
        int keyLength = keyBytes.length;
        for (int i = 0; i < tempLength && i < keyLength; i++) {
            keyBytes[i] = temp[i];
        }

        for (int i = 0; i < keyLength; i++) {
            // (byte)0xFFFFFFFF is -1 with all bits set, so the XOR inverts every byte: 0x41
            // becomes 0xBE, and a zero fill byte becomes 0xFF.
            keyBytes[i] = (byte)(keyBytes[i] ^ (byte)0xFFFFFFFF);
        }

        return keyBytes;
    }
}
