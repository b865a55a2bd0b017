/*
 * Writes and reads one user's diary entries in the diary table; the constructor fixes the uid and
 * the database helper. Each public method opens the database and closes it before returning. New
 * entries are stamped with the current time as 14 fixed-width digits, so plain string comparison
 * and ORDER BY follow time order. The month-navigation methods and readDiaryOfYearMonth depend on
 * that ordering. Before each normal insert, the oldest entry is removed once the user has 1000.
 * deleteOldDiary and deleteAllDiary remove entries by month or all at once.
 */
package jp.co.welrirel.cocorobosquare.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.cocorobosquare.debug.Log;
import jp.co.welrirel.cocorobosquare.home.diary.DiaryItem;

public class DiaryQuery {

    public static final String TAG = DiaryQuery.class.getName();

    // におい未取得をDBに登録する場合のデフォルト値
    public static String ODOR_NON_RECORD = "";
    public static String TEMP_NON_RECORD = "";
    public static String NONE_PHOTO_PATH = "";
    /**
     * Column that holds the odor value; it is used both for inserts and for the month read, so
     * changing it moves both.
     */
    public String FIELD_NAME_ODOR = "reserve1";       // DBのにおいフィールド名
    
    /**
     * Used for writing and for query bounds; HH gives hours 00 to 23, matching the read format for
     * new rows.
     */
    private final String FULLTIME_FORMAT = "yyyyMMddHHmmss";
    // Rows of earlier versions hold 24 as the hour after midnight of their day; kk reads both 24
    // and 00 as hour 0 of the stored day.
    private final String FULLTIME_READ_FORMAT = "yyyyMMddkkmmss";

    /**
     * One helper for this object; every method gets a database from it and closes that database in
     * its own finally block.
     */
    private CocoroboDatabaseMain mDbHelper;
    /**
     * Every read, count and delete below is limited to rows with this uid.
     */
    private String               mUID;                        // このクエリのユーザID
    private SimpleDateFormat     mSdf;                        // このクエリで利用する時刻フォーマット
    private SimpleDateFormat     mReadSdf;                    // 記録済み時刻の読み取り用フォーマット


    public DiaryQuery(Context context, String uid){
        mUID = uid;
        mSdf = new SimpleDateFormat(FULLTIME_FORMAT);
        mReadSdf = new SimpleDateFormat(FULLTIME_READ_FORMAT);
        mDbHelper = new CocoroboDatabaseMain(context);
    }

    public void recordDiary(int actionID, String temp, String odor){
        // 画像パスがない場合は、""をカラムに設定する
        insertDiary(actionID, temp, odor, NONE_PHOTO_PATH);
    }

    /**
     * The photo path is stored as given; nothing here checks that the file exists.
     */
    public void recordPhotoDiary(int actionID, String temp, String odor, String photoPath){
        insertDiary(actionID, temp, odor, photoPath);
    }

    private boolean insertDiary(int actionID, String temp, String odor, String photoPath){

        // Runs before the insert, so a user at 1000 entries drops the oldest one and returns to
        // 1000 after the new row.
        autoDiaryDelete();

        boolean isSucceed = false;
        // Device clock in the default time zone, formatted as 14 digits; for example, 9 o'clock is
        // written as 09.
        String nowTime = mSdf.format(Calendar.getInstance().getTime());

        ContentValues values = new ContentValues();
        values.put("uid", mUID);
        values.put("DateTime", nowTime);
        values.put("StringID", actionID);
        values.put("Temperature", temp);
        values.put(FIELD_NAME_ODOR, odor);
        values.put("ImagePath", photoPath);

        // DBに記録を保存
        SQLiteDatabase db = null;
        // Stays at -1 when insert reports failure; an exception from opening the database passes
        // to the caller after the finally block.
        long returnValue = -1;
        try {
            db = mDbHelper.getWritableDatabase();
            returnValue = db.insert(CocoroboDatabaseMain.cocoroboTableDialy, null, values);
        }finally{
            if(db != null) {
                db.close();
            }
        }
        if (returnValue != -1) {
            Log.d(TAG, "Daiary record is succeed");
            isSucceed = true;
        }else{
            Log.d(TAG, "Daiary record is failed");
            isSucceed = false;
        }

        return isSucceed;
    }

    // 日記が1000件以上ある場合は最古の日記を削除する
    private void autoDiaryDelete(){
        int diaryCount = countDiaryRecord(mUID);
        // Only one row is removed per insert, so a user above 1000 entries, for example after
        // insertDebugDiary, shrinks by only one entry per recorded entry.
        if(diaryCount >= 1000){
            deleteOldestDiary(mUID);
        }
    }

    public Calendar getNewerDiaryDate(Calendar baseDate){
        return getNearDiaryDate(baseDate, true);
    }

    public Calendar getOlderDiaryDate(Calendar baseDate){
        return getNearDiaryDate(baseDate, false);
    }

    private Calendar getNearDiaryDate(Calendar baseDate, boolean isNewer){

        SQLiteDatabase db = null;
        Cursor cur = null;

        Calendar cal = Calendar.getInstance();
        // Moves to the first day of baseDate's month at 00:00:00; the day and time of baseDate do
        // not matter.
        cal.set(baseDate.get(Calendar.YEAR),baseDate.get(Calendar.MONTH),1,0,0,0);

        // 日記の検索期間を指定
        if(isNewer == true){
            // 日記の検索期間を来月以降に指定
            cal.add(Calendar.MONTH, 1);
        }

        // For newer searches this is the first day of the following month; Calendar.add moves
        // December to January of the next year.
        String dateWhereString = String.valueOf(DateFormat.format(FULLTIME_FORMAT, cal));
        Calendar newDate        = Calendar.getInstance();

        try
        {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT ");
            queryBuilder.append("DateTime");
            queryBuilder.append(" FROM ");
            // Values are put inline as quoted literals through sqlEscapeString rather than bound
            // as arguments.
            queryBuilder.append(DatabaseUtils.sqlEscapeString(CocoroboDatabaseMain.cocoroboTableDialy));
            queryBuilder.append(" WHERE ");
            queryBuilder.append("uid");
            queryBuilder.append(" = ");
            queryBuilder.append(DatabaseUtils.sqlEscapeString(mUID));
            // 日記の検索期間を指定
            if(isNewer == true){
                queryBuilder.append(" AND ");
                queryBuilder.append("DateTime");
                queryBuilder.append(" >= ");
                queryBuilder.append(DatabaseUtils.sqlEscapeString(dateWhereString));
            }else{
                queryBuilder.append(" AND ");
                queryBuilder.append("DateTime");
                queryBuilder.append(" < ");
                queryBuilder.append(DatabaseUtils.sqlEscapeString(dateWhereString));
            }
            // 日記の検索順序を指定
            if(isNewer == true){
                queryBuilder.append(" ORDER BY ");
                queryBuilder.append("DateTime");
                queryBuilder.append(" LIMIT 1;");
            }else{
                queryBuilder.append(" ORDER BY ");
                queryBuilder.append("DateTime");
                queryBuilder.append(" DESC");
                queryBuilder.append(" LIMIT 1;");
            }

            db = mDbHelper.getReadableDatabase();
            cur = db.rawQuery(queryBuilder.toString(), null);
            // LIMIT 1 gives at most one row; returning inside the loop still runs the finally
            // block, which closes the cursor and database.
            while (cur.moveToNext()) {
                String dateString = cur.getString(0);
                Date date = mReadSdf.parse(dateString);
                newDate.setTime(date);
                return newDate;
            }
        }
        catch (ParseException e)
        {
            // A timestamp that cannot be parsed is logged and gives null, the same result as no
            // entry.
            Log.d(TAG, e.toString());
        } finally{
            if(cur != null) {
                cur.close();
            }
            if(db != null) {
                db.close();
            }
        }

        // すでに最古の日記・最後の日記のため以降のデータは存在しない
        return null;
    }

    // ユーザの日記レコード数を取得
    private int countDiaryRecord(String uid){
        SQLiteDatabase db = null;
        Cursor cur = null;
        int count = 0;

        try {
            // Counts rows of this object's uid with COUNT in SQL.
            String tableName = DatabaseUtils.sqlEscapeString(CocoroboDatabaseMain.cocoroboTableDialy);
            String uidEscaped = DatabaseUtils.sqlEscapeString(mUID);

            db = mDbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT COUNT("
                          + "No"
                          + ") "
                          + "ImagePath"
                          + " FROM "
                          + tableName
                          + " WHERE "
                          + "uid"
                          + " = "
                          + uidEscaped
                          + ";", null);

            // COUNT returns exactly one row; if its text fails to parse, count stays 0, so the
            // 1000 cap would not trigger.
            while (cur.moveToNext()) {
                // DB取得の際はこの処理を絶対通る（カウント結果が必ず１つ)
                String countText = cur.getString(0);

                try{
                    count = Integer.parseInt(countText);
                    Log.d(TAG, 
                          String.format("Diary record count uid:%s, count:%d", mUID, count));
                } catch(NumberFormatException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }finally{
            if(cur != null) {
                cur.close();
            }
            if(db != null) {
                db.close();
            }
        }
        
        return count;
    }

    // 指定したユーザIDの最新の日記の日付を取得する
    public Calendar getLatestDiaryDate(){
        SQLiteDatabase db = null;
        Cursor cur = null;

        Calendar latestDate = Calendar.getInstance();
        try
        {
            String tableName = DatabaseUtils.sqlEscapeString(CocoroboDatabaseMain.cocoroboTableDialy);
            String uidEscaped = DatabaseUtils.sqlEscapeString(mUID);

            db = mDbHelper.getReadableDatabase();
            cur = db.rawQuery("SELECT "
                          + "DateTime"
                          + " FROM "
                          + tableName
                          + " WHERE "
                          + "uid"
                          + " = "
                          + uidEscaped
                          + " ORDER BY "
                          + "DateTime"
                          + " DESC LIMIT 1;", null);

            while (cur.moveToNext()) {
                String dateString = cur.getString(0);
                Date date = mReadSdf.parse(dateString);
                // Only the time in milliseconds is copied, so the Calendar keeps the default zone
                // of Calendar.getInstance.
                latestDate.setTimeInMillis(date.getTime());
                return latestDate;
            }
            //検索結果がない場合は無効としてnullを返す
            latestDate = null;
        }
        catch (ParseException e)
        {
            latestDate = null;
            Log.d(TAG, e.toString());
        } finally{
            if(cur != null) {
                cur.close();
            }
            if(db != null) {
                db.close();
            }
        }

        return latestDate;
    }

    public ArrayList<DiaryItem> readDiaryOfYearMonth(Calendar baseDate) throws ParseException{

        SQLiteDatabase db = null;
        Cursor def_cur = null;

        // Year and month followed by the LIKE wildcard; for example, a March base gives a pattern
        // that matches every stored timestamp of that March.
        String whereDateTime = String.valueOf(DateFormat.format("yyyyMM%", baseDate));

        ArrayList<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
        try {
            String tableName    = DatabaseUtils.sqlEscapeString(CocoroboDatabaseMain.cocoroboTableDialy);
            String colDateTime  = "DateTime";
            String colStringID  = "StringID";
            String colTemp      = "Temperature";
            String colOdor      = FIELD_NAME_ODOR;
            String colPhotoPath = "ImagePath";
            String colUID       = "uid";
            
            String uidEscaped   = DatabaseUtils.sqlEscapeString(mUID);
            String dateTimeEscaped = DatabaseUtils.sqlEscapeString(whereDateTime);
            
            db = mDbHelper.getReadableDatabase();
            def_cur = db.rawQuery("SELECT "
                        + colDateTime + ", "
                        + colStringID + ", "
                        + colTemp + ", "
                        + colOdor + ", "
                        + colPhotoPath
                        + " FROM "
                        + tableName
                        + " WHERE "
                        + colUID
                        + " = "
                        + uidEscaped
                        + " AND "
                        + colDateTime
                        + " LIKE "
                        + dateTimeEscaped
                        + " ORDER BY "
                        + colDateTime
                        + " DESC;", null);

            int preMonthDay = 0;

            // Rows come newest first, and a header item is added each time the day of the month
            // changes. preMonthDay starts at 0 and no day is 0, so the first row always gets a
            // header. For example, two entries on the 20th and one on the 5th give header 20,
            // entry, entry, header 5, entry.
            while (def_cur.moveToNext()) {

                String dateString = def_cur.getString(0);

                // A ParseException leaves the method as declared; the finally block still closes
                // the cursor and database.
                Date date = mReadSdf.parse(dateString);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // 日記の見出しとなる日付を挿入
                if(preMonthDay != date.getDate()){
                    DiaryItem headerItem = new DiaryItem(cal);
                    preMonthDay = date.getDate();

                    diaryItems.add(headerItem);
                }

                // The column indexes follow the SELECT order: time, StringID, temperature, odor,
                // image path.
                DiaryItem item = new DiaryItem(cal,
                                               def_cur.getInt(1),      // StringID
                                               def_cur.getString(2),   // 体温
                                               def_cur.getString(3),   // におい
                                               def_cur.getString(4) ); // 画像パス

                diaryItems.add(item);
            }
        } finally{
            if(def_cur != null) {
                def_cur.close();
            }
            if(db != null) {
                db.close();
            }
        }

        return diaryItems;
    }

    private void deleteOldestDiary(String uid){
        SQLiteDatabase db = null;

        try
        {
            String tableName = DatabaseUtils.sqlEscapeString(CocoroboDatabaseMain.cocoroboTableDialy);
            String uidEscaped = DatabaseUtils.sqlEscapeString(mUID);

            db = mDbHelper.getWritableDatabase();
            // The subquery picks the No of the user's earliest timestamp, so one row is deleted
            // per call, and only one row even when timestamps tie.
            int row = db.delete(CocoroboDatabaseMain.cocoroboTableDialy ,
                                "("
                                + "No"
                                + ") IN (SELECT "
                                + "No"
                                + " FROM "  + tableName
                                + " WHERE "
                                + "uid" + "=" + uidEscaped
                                + " ORDER BY " + "DateTime"
                                + " ASC LIMIT 1)", null);
            Log.d(TAG, "Diary record auto delete count:" + String.valueOf(row));
        }
        finally
        {
            if(db != null) {
                db.close();
            }
       }
    }

    // ユーザの一定期間より前の日記を削除
    // baseDate               月指定(基準日ベース)で、指定された月以前のものを削除する
    public void deleteOldDiary(Calendar baseDate){
        
        // A null base date deletes nothing.
        if(baseDate != null){

            Calendar nextMonth = Calendar.getInstance();
            nextMonth.set(baseDate.get(Calendar.YEAR),baseDate.get(Calendar.MONTH),1,0,0,0);
            // 基準月＋１ヶ月のカレンダーを作成 
            nextMonth.add(Calendar.MONTH, 1);
            // Bound is the first day of the month after baseDate, so that month and every earlier
            // one are removed.
            String dateWhereString = String.valueOf(DateFormat.format(FULLTIME_FORMAT, nextMonth));

            SQLiteDatabase db = null;
            try
            {
                db = mDbHelper.getWritableDatabase();
                // Arguments are bound with ?, unlike the inlined literals in the other queries.
                int row = db.delete(CocoroboDatabaseMain.cocoroboTableDialy ,
                                    "uid" + "=? AND " + "DateTime" + " < ?",
                                    new String[]{mUID, dateWhereString});
                Log.d(TAG, "Diary record delete count:" + String.valueOf(row));
            }
            finally
            {
                if(db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Stores the caller's time as given and skips the 1000 cap; the time must use the 14-digit
     * format for the ordering and month queries to find the entry.
     */
    public boolean insertDebugDiary(int actionID, String temp, String odor, String photoPath, String time){

        boolean isSucceed = false;

        ContentValues values = new ContentValues();
        values.put("uid", mUID);
        values.put("DateTime", time);
        values.put("StringID", actionID);
        values.put("Temperature", temp);
        values.put(FIELD_NAME_ODOR, odor);
        values.put("ImagePath", photoPath);

        // DBに記録を保存
        SQLiteDatabase db = null;
        long returnValue = -1;
        try {
            db = mDbHelper.getWritableDatabase();
            returnValue = db.insert(CocoroboDatabaseMain.cocoroboTableDialy, null, values);
        }finally{
            if(db != null) {
                db.close();
            }
        }
        if (returnValue != -1) {
            Log.d(TAG, "Daiary record is succeed");
            isSucceed = true;
        }else{
            Log.d(TAG, "Daiary record is failed");
            isSucceed = false;
        }

        return isSucceed;
    }

    public void deleteAllDiary(){

        ContentValues values = new ContentValues();
        values.put("uid", mUID);

        // DBの記録を削除
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            // Removes every diary entry of this uid; other users' entries and the info table stay
            // as they are.
            int row = db.delete(CocoroboDatabaseMain.cocoroboTableDialy ,
                                "uid" + "=?",
                                new String[]{mUID});
            Log.d(TAG, "Delete count:" + String.valueOf(row));
        }finally{
            if(db != null) {
                db.close();
            }
        }
    }
}
