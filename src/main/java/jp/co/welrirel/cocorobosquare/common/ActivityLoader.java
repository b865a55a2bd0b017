package jp.co.welrirel.cocorobosquare.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * インテントでアクティビティ遷移する
 *
 */
public class ActivityLoader {

    /** ログ用タグ.  */
    private static final String TAG = ActivityLoader.class.getName();

    /** アクティビティ遷移中フラグ.  */
    public static boolean isActivityChanging  = false;
    
    /**
     * 呼び出し。
     * 利用する場合は各アクティビティのonResume()内でfalseとすること。
     * 
     * @param ctx Context
     * @param cls Class
     */
    public static void call(Context ctx, Class<?> cls) {
        Intent i = new Intent(ctx, cls);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and closes the
        // activities above it, rather than stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.v(TAG, "ActivityLoader: " + cls.getSimpleName());
        call(ctx, i);
    }

    /**
     * 呼び出し。
     * バッテリー残量の数値も渡す。
     * 
     * @param ctx Context
     * @param cls Class
     * @param battery バッテリー残量
     */
    public static void call(Context ctx, Class<?> cls, int battery) {
        Intent i = new Intent(ctx, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("BATTERY", battery);
        Log.v(TAG, "ActivityLoader: " + cls.getSimpleName());
        call(ctx, i);
    }

    /**
     *  呼び出し。
     * 利用する場合は各アクティビティのonResume()内でfalseとすること。
     * 
     * @param ctx Context
     * @param i Intent
     */
    public static void call(Context ctx, Intent i) {
        // Set before starting and never cleared here, so it stays true until a resumed activity
        // resets it. ctx must be an Activity or the cast below fails.
        isActivityChanging = true;
        ((Activity) ctx).startActivity(i);
    }
}
