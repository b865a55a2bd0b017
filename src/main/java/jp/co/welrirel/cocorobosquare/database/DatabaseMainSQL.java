/*
 * Reads and writes the per-user info table: insert a user, delete by uid, count rows for a uid,
 * clear the table, read a user's row as JSON and update one status column. Each method builds its
 * own helper, opens the database and closes it before returning. The class keeps no fields apart
 * from constants, so its methods can be called in any order. Nothing in the schema or in the
 * insert stops two rows from having the same uid, which the count and read methods have to allow
 * for. Failures are logged, and most methods report them through their return value.
 */
package jp.co.welrirel.cocorobosquare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseMainSQL {

    // -----------------------------------------------------------------------------------
    /**
     * TAG
     */
    // -----------------------------------------------------------------------------------
    public static final String TAG = DatabaseMainSQL.class.getName();

    
    // 更新する項目の種別
    public static final int KIND_AFTER_MEETING          = 0;        // ミーティング後の空気の状態
    /**
     * These kind codes pick the column written by qryUpdateCOCOROBOStatusUpdate; the numbers must
     * stay matched with the switch cases there.
     */
    public static final int KIND_AFTER_MOVING           = 1;        // おでかけ後空気の状態
    public static final int KIND_MILEAGE                = 2;        // ホーミング走行距離
    public static final int KIND_AFTER_COMMUNICATION    = 3;        // コロわお話し空気の状態

    // -----------------------------------------------------------------------------------
    /**
     * CococoRoboquareテーブルにレコードを追加
     *
     * @param Context context        コンテキスト情報
     * @param String id              ID
     * @param String pass            パスワード
     * @retval boolean               レコードの影響の結果
     */
    // -----------------------------------------------------------------------------------
    public boolean qryInsertCOCOROBOrecord(Context context, String id, String pass) {

        // The result depends only on the row id from insert; a logged exception also leaves that
        // id at -1.
        boolean statusFlag = true;
        long ret = -1;
        
        ContentValues values = new ContentValues();
        values.put("uid", id);
        values.put("password", pass);
        // The help flag starts at 0; the four status columns get their '--' default from the
        // schema.
        values.put("showhelpflag", Integer.valueOf(0));
        
        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);       // SQLiteOpenHelper だけ独自に用意
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing for SQL errors, so the check
            // below catches both that case and the exception path.
            ret = db.insert(CocoroboDatabaseMain.cocoroboTableName, null, values);
        }
        catch (Exception err) {
            Log.e(TAG, err.toString());
        }
        finally {
            // データベースクローズ
            db.close();
        }


        if (ret == -1) {
            statusFlag = false;
        }
        else {
            Log.d(TAG, "Data Insert: " + id);
        }

        return statusFlag;
    }

    // -----------------------------------------------------------------------------------
    /**
     * CococoRoboquareテーブルから１レコード削除
     *
     * @param Context context        コンテキスト情報
     * @param String id              ID
     * @retval boolean               レコードの影響の結果
     */
    // -----------------------------------------------------------------------------------
    public boolean qryDeleteCOCOROBOrecord(Context context, String id) {

        // Only an exception turns this false; a delete that matches zero rows still returns true.
        boolean result = true;

        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);       // SQLiteOpenHelper だけ独自に用意
        SQLiteDatabase db = helper.getWritableDatabase();

        //
        //  WHERE句 生成
        // ---------------------------------------------------------------
        String whereString = "uid = ?";
        try {

            // Removes every row with this uid, so duplicates go in one call; the count appears
            // only in the debug log.
            int resultQuery = db.delete(CocoroboDatabaseMain.cocoroboTableName, whereString, new String[]{ id });
            String affectedText = ", AffectedRows=" + String.valueOf(resultQuery);
            Log.d(TAG, "Data Delete:" + whereString + affectedText);
        }
        catch (Exception err) {
            Log.e(TAG, err.toString());
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

    // -----------------------------------------------------------------------------------
    /**
     * COCOROBOQUARE のレコード数を調べる(ID単位)
     *
     * @param Context context         コンテキスト情報
     * @param String id               ID
     * @retval int                   レコード数
     */
    // -----------------------------------------------------------------------------------
    public int qrySelectCOCOROBOrecordCount(Context context, String id) {

        // カラム
        String[] cols = {
            "No",
            "uid",
        };
        
        // セレクション
        String selection = "uid = ?";
        // The id is bound through the ? placeholder, so it needs no quoting.
        String[] selectionArgs = { id };
        String groupBy = null, having = null, orderBy = null;
        int returnValue = 0;
        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // SELECT文を実行する
            cursor = db.query(CocoroboDatabaseMain.cocoroboTableName, cols, selection, selectionArgs, groupBy, having, orderBy);

            // Counts by stepping the cursor; for example, two rows sharing the uid give 2 and no
            // match gives 0.
            while (cursor.moveToNext()) {
                returnValue++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // データベースクローズ
            db.close();
        }
        return returnValue;
    }


    // -----------------------------------------------------------------------------------
    /**
     * データベース初期化(COCOROBOQUARE)
     *
     * @param Context context        コンテキスト情報
     * @retval boolean               レコードの影響の結果
     */
    // -----------------------------------------------------------------------------------
    public boolean qryDataBase_Init(Context context) {

        boolean result = true;

        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int ret;
        try {
            // A null WHERE clause removes every user's row in the info table; the diary table is
            // untouched. With no catch here, an exception reaches the caller after the close.
            ret = db.delete(CocoroboDatabaseMain.cocoroboTableName, null, null);
        }
        finally {
            db.close();
        }
        if (ret == -1) {
            result = false;
        }
        return result;
    }

    // -----------------------------------------------------------------------------------
    /**
     * 全レコード　セレクト（COCOROBOQUARE)
     *
     * @param Context context          コンテキスト情報
     * @param String columnName        検索するカラム名
     * @param String selectionArgsStr  検索子
     * @retval JSONObject              取得したレコード（エラー時はnull）
     */
    // -----------------------------------------------------------------------------------
    public JSONObject qrySelectAllCOCOROBORecord(Context context, String columnName, String selectionArgsStr) {

        JSONObject jsonData = null;

        // カラム
        String[] cols = {
            "No",
            "uid",
            "password",
            "showhelpflag",
            "AfterMeeting",
            "AfterMoving",
            "Mileage",
            "AfterCommunication",
        };
        // セレクション
        String selection = columnName + " = ?";
        // Only the value is bound; columnName goes into the SQL text unchanged, so it must name a
        // column of the info table.
        String[] selectionArgs = { selectionArgsStr };

        String groupBy = null, having = null, orderBy = null;

        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;

        // Created before the query, so no matching row gives an empty object rather than null.
        jsonData = new JSONObject();

        try {

            cursor = db.query(CocoroboDatabaseMain.cocoroboTableName, cols, selection, selectionArgs, groupBy, having, orderBy);

            // Each row writes the same keys, so with duplicate uids the last row read wins.
            // getString turns every value into text; for example, the help flag 0 comes back as
            // "0".
            while (cursor.moveToNext()) {

                jsonData.put("No", cursor.getString(0));
                jsonData.put("uid", cursor.getString(1));
                jsonData.put("password", cursor.getString(2));
                jsonData.put("showhelpflag", cursor.getString(3));
                jsonData.put("AfterMeeting", cursor.getString(4));
                jsonData.put("AfterMoving", cursor.getString(5));
                jsonData.put("Mileage", cursor.getString(6));
                jsonData.put("AfterCommunication", cursor.getString(7));
            }
        }
        catch (JSONException e) {
            // The caller gets null only on a JSON error; the cursor and database are still closed
            // by the finally block.
            Log.e(TAG, e.toString());
            jsonData = null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return jsonData;
    }

    // -----------------------------------------------------------------------------------
    /**
     * データベース空気状態アップデート
     *
     * @param Context context        コンテキスト情報
     * @param String id              ID
     * @param int Kind               更新する項目の種別(KIND_～、０から３まで)
     * @param String data            アップデートデータ
     * @retval boolean               レコードの影響の結果
     */
    // -----------------------------------------------------------------------------------
    public boolean qryUpdateCOCOROBOStatusUpdate(Context context, String id, int kind, String data) {

        boolean result = true;

        // データベースオープン
        CocoroboDatabaseMain helper = new CocoroboDatabaseMain(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        //
        //  WHERE句 生成
        // ---------------------------------------------------------------
        String whereString = "uid = ?";
        //
        //  更新内容 生成
        // ---------------------------------------------------------------
        ContentValues cv = new ContentValues();

        // Any kind outside 0 to 3 leaves cv empty. SQLiteDatabase.update throws
        // IllegalArgumentException for empty values; the catch below turns that into false.
        switch (kind) {
        case KIND_AFTER_MEETING:
            cv.put("AfterMeeting", data);
            break;
        case KIND_AFTER_MOVING:
            cv.put("AfterMoving", data);
            break;
        case KIND_MILEAGE:
            cv.put("Mileage", data);
            break;
        case KIND_AFTER_COMMUNICATION:
            cv.put("AfterCommunication", data);
            break;
        default:
            break;
        }

        // Updates every row with this uid; zero matched rows still counts as success and shows
        // only in the logged count.
        try {
            // -----------------------------------------------------------------------------------
            /**
             * Update(テーブル名, 更新内容, WHERE句, 引数)
             */
            // -----------------------------------------------------------------------------------
            int resultQuery = db.update(CocoroboDatabaseMain.cocoroboTableName, cv, whereString, new String[]{ id });
            String affectedText = ", AffectedRows=" + String.valueOf(resultQuery);
            Log.d(TAG, "Data Update:" + whereString + affectedText);
        } catch (Exception err) {
            Log.e(TAG, err.toString());
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

}
