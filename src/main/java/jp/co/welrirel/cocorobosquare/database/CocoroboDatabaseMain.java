/*
 * Creates the app's SQLite database with two tables. The first holds one user's login data and
 * status values. The second holds that user's timestamped diary entries. The helper classes in
 * this package build a new instance of this helper for each operation and open and close the
 * database through it. SQLiteOpenHelper calls onCreate only when the database file does not exist
 * yet. onUpgrade does nothing, so raising the version leaves both tables exactly as they are.
 * Other classes use the column names as literal strings, so renaming a column here means changing
 * those strings too.
 */
package jp.co.welrirel.cocorobosquare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CocoroboDatabaseMain extends SQLiteOpenHelper {

    /**
     * Name of the database file on the device; a different name would open a new, empty database.
     */
    private static final String DB_NAME = "COCOROBOInfo";       // データベース名
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a higher value runs
     * onUpgrade, which leaves the schema unchanged.
     */
    private static final int DB_VER = 1;                        // データベースバージョン
    /**
     * Public so that the query classes address the same tables; both tables are keyed by the uid
     * text, with no foreign key between them.
     */
    public static final String cocoroboTableName = "T_COCOROBOInfo";
    public static final String cocoroboTableDialy = "T_COCOROBODialy";

    // -----------------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param Context c  コンテキスト情報
     */
    // -----------------------------------------------------------------------------------
    public CocoroboDatabaseMain(Context c) {
        super(c, DB_NAME, null, DB_VER);
    }

    @Override
    // -----------------------------------------------------------------------------------
    /**
     * テーブルの作成（ＣＲＥＡＴＥ）
     *
     * @param SQLiteDatabase db データベース・アクセス
     * @retval なし
     */
    // -----------------------------------------------------------------------------------
    public void onCreate(SQLiteDatabase db) {
        // The two tables are created with separate execSQL calls, so each table's statement must
        // be complete on its own.
        String sql = "";

        //
        // COCORO-Square テーブル作成
        //
        sql = "";
        sql += "create table ";
        sql += cocoroboTableName;
        sql += " (";
        // AUTOINCREMENT keeps row numbers from being reused after deletes, so No grows with each
        // insert.
        sql += " No integer primary key autoincrement";             // No
        sql += ",uid text not null";                                // UID
        sql += ",password text not null";                           // パスワード
        sql += ",showhelpflag integer";                             // 初回起動フラグ
        // The '--' default is what the status columns read as until an update writes a value.
        sql += ",AfterMeeting text default '--'";                   // ミーティング後の住宅環境空気の清浄度
        sql += ",AfterMoving text default '--'";                    // おでかけ後の住宅環境空気の清浄度
        sql += ",Mileage text default '--'";                        // ホーミング走行距離
        sql += ",AfterCommunication text default '--'";             // コロわお話し後の空気の清浄度
        sql += ",reserve1 text default ''";                         // 予約1(未使用)
        sql += ",reserve2 text default ''";                         // 予約2(未使用)
        sql += ",reserve3 text default ''";                         // 予約3(未使用)
        sql += ",reserve4 text default ''";                         // 予約4(未使用)
        sql += ",reserve5 text default ''";                         // 予約5(未使用)
        sql += ")";
        db.execSQL(sql);

        //
        // COCORO-Square Dialy テーブル作成
        //
        sql = "";
        sql += "create table ";
        sql += cocoroboTableDialy;
        sql += " (";
        sql += " No integer primary key autoincrement";             // No
        sql += ",uid text not null";                                // UID
        // Written as fixed-width digits, so string comparison and ORDER BY on this column follow
        // time order, which the diary queries depend on.
        sql += ",DateTime text not null";                           // 日記の日時 yyyyMMddkkmmss
        sql += ",StringID integer not null";                        // 会話機能IDもしくは、人検知時の”その他”
        sql += ",Temperature text default '--'";                    // 体温
        sql += ",ImagePath text default ''";                        // 自撮り写真のパス
        // The diary code writes the odor value into this column under the name reserve1.
        sql += ",reserve1 text default ''";                         // におい
        sql += ",reserve2 text default ''";                         // 予約2
        sql += ",reserve3 text default ''";                         // 予約3(未使用)
        sql += ",reserve4 text default ''";                         // 予約4(未使用)
        sql += ",reserve5 text default ''";                         // 予約5(未使用)
        sql += ")";
        db.execSQL(sql);
    }

    /**
     * Runs when the stored version is lower than the version passed to the constructor; because
     * its body is empty, existing rows and columns stay as they were.
     */
    @Override
    // -----------------------------------------------------------------------------------
    /**
     * DB アップグレード
     *
     * onUpgrade()メソッドは、これまでDBを利用してきたユーザがアプリを更新した場合に呼び出されます。
     * データ保存処理等を必要に応じて行う（現在は使用していない）
     *
     * @param SQLiteDatabase db         DBアクセス
     * @param int oldVersion        旧バージョン
     * @param int newVersion        新バージョン
     * @retval なし
     */
    // -----------------------------------------------------------------------------------
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
