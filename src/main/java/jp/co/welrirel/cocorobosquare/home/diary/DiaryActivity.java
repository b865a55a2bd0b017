/*
 * Shows one month of diary entries at a time in a list, and lets the user step to the nearest
 * older or newer month that has entries, using two buttons or a horizontal fling. onCreate wires
 * the views, gestures and reusable intents, then recentLoadDiary loads the latest month;
 * moveYearMonth repeats the same label, button and list steps for another month. Both store the
 * current, previous and next diary dates and two flags in fields, which the button listeners and
 * onFling read before moving. A long-press context menu shares an entry as text or deletes older
 * diaries after a confirmation dialog. The inner DiaryAdapter draws day header rows and entry
 * rows, which show a photo, time, action, temperature and smell or humidity depending on the robot
 * model.
 */
package jp.co.welrirel.cocorobosquare.home.diary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.DateTime;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.database.DiaryQuery;
import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * The activity is its own touch and gesture listener: touches on the list go to a GestureDetector,
 * which calls back into the OnGestureListener methods below, and only onFling acts on them.
 */
public class DiaryActivity extends MenuActivity implements OnGestureListener, OnTouchListener {
// ===========================================================
// Constants
// ===========================================================
    private static String TAG = DiaryActivity.class.getName();
    /**
     * The JPEG type is used for the photo view and send intents, and the text type is used for the
     * text-only share built in showDiaryShare.
     */
    private static final String MIMETYPE_JPEG = "image/jpeg";
    private static final String MIMETYPE_TEXT = "text/plain";
    private static final String NEW_LINE = "\n";
    /**
     * This pattern is passed to DateFormat.format for the time column of each entry row, giving a
     * two-digit hour and minute separated by a colon.
     */
    private static final String TIME_FORMAT = "kk:mm";
    private static final String SMELL_FORMAT = "%d %s";
    /**
     * A reading equal to "-" counts as no reading, and showDiaryShare leaves that line out of the
     * shared text.
     */
    private static final String DEFAULT_TEMP_VALUE = "-";
    private static final String DEFAULT_SMELL_VALUE = "-";
    private static final String DEFAULT_HUMIDITY_VALUE = "-";
// ===========================================================
// Fields
// ===========================================================

    Button mBtnPreMonth;
    Button mBtnNextMonth;
    TextView mTvYearMonth;
    ListView mLvDiaryList;
    GestureDetector mGestureDetector;
    /**
     * These flags are set together with the null checks on mPreDiaryDate and mNextDiaryDate each
     * time a month is loaded; onFling reads them, while the buttons rely on the null checks in
     * moveYearMonth.
     */
    private boolean mIsExistOlderDiary = false;
    private boolean mIsExistNewerDiary = false;
    /**
     * mCurrentDiaryDate is the month on screen; mPreDiaryDate and mNextDiaryDate are the older and
     * newer diary dates returned by DiaryQuery, and each is null when no such diary exists.
     */
    private Calendar mCurrentDiaryDate;
    private Calendar mPreDiaryDate;
    private Calendar mNextDiaryDate;
    DiaryAdapter mDiaryAdapter;
    BitmapFactory.Options mOptions;
    ContextMenu mContextMenu;
    /**
     * Both intents are created once and reused by every row; each click overwrites the data or
     * stream extra just before launching.
     */
    private Intent mActionView;
    private Intent mActionSend;
    /**
     * The dialog and the toast are created on first use and then reused, so repeated requests do
     * not stack new instances.
     */
    private AlertDialog mConfirmDeleteDialog = null;
    private Toast mToast = null;

// ===========================================================
// Methods for/from SuperClass/Interfaces
// ===========================================================
    /*
     * Activityの生成イベント(メイン画面).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When getCocorobo() returns null, no layout is set and the activity goes to mode
        // selection instead; the loading methods below read getCocorobo().uID_CocoroboMACAddress,
        // so they run only on this branch.
        if (getCocorobo() != null) {

            setContentView(R.layout.diary_main);

            mBtnPreMonth = (Button) findViewById(R.id.btn_diary_pre_month);
            mBtnNextMonth = (Button) findViewById(R.id.btn_diary_next_month);
            mTvYearMonth = (TextView) findViewById(R.id.tv_diary_yearmonth);
            mLvDiaryList = (ListView) findViewById(R.id.lv_diary_list);

            // Both listeners pass the current date; moveYearMonth returns without changing
            // anything when the target neighbour date is null.
            mBtnPreMonth.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
/*
                     If there is no older diary, nothing happens.
                     なお，古日記が無い場合，何も処理を行わない。
                 */
                    previousYearMonth(mCurrentDiaryDate);
                }
            });
            mBtnNextMonth.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
/*
                     If there is no newer diary, nothing happens.
                     なお，新日記が無い場合、何も処理を行わない。
                 */
                    nextYearMonth(mCurrentDiaryDate);
                }
            });

            // The detector forwards recognised gestures to this activity's OnGestureListener
            // methods, and onTouch feeds it every touch event from the list.
            mGestureDetector = new GestureDetector(this, this);
            mLvDiaryList.setOnTouchListener(this);

            // A long press on a row opens the menu built in onCreateContextMenu, and the chosen
            // item arrives in onContextItemSelected.
            registerForContextMenu(mLvDiaryList);

            // Each row photo is decoded with these shared options: inSampleSize 4 cuts width and
            // height to a quarter, and RGB_565 uses 2 bytes per pixel, so a 2048x1536 photo
            // becomes 512x384, about 393 KB.
            mOptions = new BitmapFactory.Options();
            mOptions.inPurgeable = true;
            mOptions.inSampleSize = 4;
            mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            mActionView = new Intent(Intent.ACTION_VIEW);
            // SINGLE_TOP is set only once here; the data and type are filled in for each tap
            // inside getView.
            mActionView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActionSend = new Intent(Intent.ACTION_SEND);
            // Only the type is set now; EXTRA_STREAM is overwritten with the long-pressed row's
            // file each time.
            mActionSend.setType(MIMETYPE_JPEG);

            super.setMenuBar((MenuBar) findViewById(R.id.diary_main_menubar));
            super.changeButtonFocus(2);

            /* Receives data attached to battery intents. */
            /* バッテリ残量のデータを取得 */
            batteryLevel = getIntent().getIntExtra("BATTERY", -1);
            /* Update battery image. */
            /* バッテリ残量のイメージを更新する */
            updateBatteryImage(batteryLevel);

            // Loading runs last because it uses the views found above, and the adapter it installs
            // depends on mOptions and the two intents.
            recentLoadDiary();
        } else {
            moveModeSelectDisplay();
        }
    }

    /** 最新日記を読み込み */
    private void recentLoadDiary() {
/*
         Acquires the most recent date of the date of diary.
         日記の最新日を取得する。
     */
        DiaryQuery diaryQuery = new DiaryQuery(this, getCocorobo().uID_CocoroboMACAddress);
        // The query is keyed by the robot's MAC address; a null latest date means no diary exists,
        // which takes the else branch that clears the screen.
        Calendar diaryDate = diaryQuery.getLatestDiaryDate();
        if (diaryDate != null) {
            mCurrentDiaryDate = diaryDate;
            DateTime dt = new DateTime(this, mCurrentDiaryDate.getTime());

            // moveYearMonth uses the same format code 3, so both paths label the month the same
            // way.
            mTvYearMonth.setText(dt.getLocaleDate(3));

/*
             Acquires the next diary date from the acquired diary date.
             取得した日記日付で、次以降の日記日付を取得する。
         */
            mNextDiaryDate = diaryQuery.getNewerDiaryDate(mCurrentDiaryDate);
            // The neighbour lookups run against the newly set current date, so the arrows and
            // flags always describe the month now shown.
            if (mNextDiaryDate != null) {
/*
                     Since there is a new diary, the next month button is set to display ON.
                     次以降の日記が存在するため、次以降月ボタンを表示ONに設定する。
                 */
                mBtnNextMonth.setVisibility(View.VISIBLE);
                mIsExistNewerDiary = true;
            } else {
/*
                     Because there is no new diary, the next month button is set to invisible.
                     次以降の日記が存在しないため、次以降月ボタンを非表示に設定する。
                 */
                mBtnNextMonth.setVisibility(View.INVISIBLE);
                mIsExistNewerDiary = false;
            }

/*
             Acquires the previous diary date from the acquired diary date.
             取得した日記日付で、以前月の日記日付を取得する。
         */
            mPreDiaryDate = diaryQuery.getOlderDiaryDate(mCurrentDiaryDate);
            if (mPreDiaryDate != null) {
/*
                     Because the old diary exists, the previous month button is set to visible.
                     以前の日記が存在しているため、前月ボタンを表示に設定する。
                 */
                mBtnPreMonth.setVisibility(View.VISIBLE);
                mIsExistOlderDiary = true;
            } else {
/*
                     Because the old diary does not exist, the previous month button is set to invisible.
                     以前の日記が存在しないため、前月ボタンを非表示に設定する。
                 */
                mBtnPreMonth.setVisibility(View.INVISIBLE);
                mIsExistOlderDiary = false;
            }

            // A ParseException while reading the month is only logged, and the list keeps whatever
            // adapter it already had.
            try {
/*
                     Get diary data of this month.
                     当月分の日記データを取得する。
                 */
                ArrayList<DiaryItem> diaryItems = diaryQuery.readDiaryOfYearMonth(mCurrentDiaryDate);
                // A null or empty result installs no adapter, so rows from an earlier month stay
                // on screen.
                if ((diaryItems != null) && (diaryItems.size() > 0)) {
/*
                         The acquisition diary data is displayed on the diary list.
                         取得した日記データを日記リストに表示する。
                     */
                    mLvDiaryList.setAdapter(new DiaryAdapter(getApplicationContext(), 0, diaryItems));
                }
            } catch (ParseException e) {
                Log.d(TAG, e.toString());
            }
        } else {
/*
                 Display "diary not created" in the field of the date.
                 日付の欄に「日記がまだ作成されていません」を表示する。
             */
            mTvYearMonth.setText(getString(R.string.home_diary_msg_not_exist_diary));
/*
                 Because no older or newer month can be acquired, the next month and previous month buttons are set to non-display.
                 取得可能な日記の古月、次以降月が取得できないため、次以降月ボタン、前月ボタンを非表示に設定する。
             */
            mBtnPreMonth.setVisibility(View.INVISIBLE);
            // The flags are not touched in this branch; only the button visibility changes.
            mBtnNextMonth.setVisibility(View.INVISIBLE);
/*
                 Delete diary data.
                 日記リストのデータを削除する。
             */
            DiaryAdapter adapter = (DiaryAdapter) mLvDiaryList.getAdapter();
            // Clearing the adapter and notifying it empties the visible list after the last diary
            // has been deleted.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** 次月表示処理 */
    private void nextYearMonth(Calendar baseDate) {
/*
         It moves to the date with the next month date.
         次以降月の日付で当該日付に移動する。
     */
        moveYearMonth(baseDate, true);
    }

    /** 前月表示処理 */
    private void previousYearMonth(Calendar baseDate) {
/*
         It moves to the date with the previous month date.
         以前月の日付で当該日付に移動する。
     */
        moveYearMonth(baseDate, false);
    }

    /** 表示月切替 */
    private void moveYearMonth(Calendar baseDate, boolean isNext) {
        // A new Calendar is filled from the neighbour date, so mCurrentDiaryDate never shares an
        // object with the old mPreDiaryDate or mNextDiaryDate.
        Calendar moveDate = Calendar.getInstance();
        moveDate.setTimeInMillis(baseDate.getTimeInMillis());

        if (isNext) {
            // This early return makes a move toward a missing neighbour a no-op; the label,
            // buttons and list all stay as they were.
            if (mNextDiaryDate == null) {
                return;
            }
            moveDate.setTimeInMillis(mNextDiaryDate.getTimeInMillis());
        } else {
            if (mPreDiaryDate == null) {
                return;
            }
            moveDate.setTimeInMillis(mPreDiaryDate.getTimeInMillis());
        }

        DiaryQuery diaryQuery = new DiaryQuery(this, getCocorobo().uID_CocoroboMACAddress);
        // The steps from here on repeat recentLoadDiary's label, button and list updates for the
        // new month, so a change to one copy needs the same change in the other.
        mCurrentDiaryDate = moveDate;

        DateTime dt = new DateTime(this, mCurrentDiaryDate.getTime());
        mTvYearMonth.setText(dt.getLocaleDate(3));

        /* 次以降月ボタン処理 */
/*
         Acquires the next diary date from the acquired diary date.
         取得した日記日付で、次以降の日記日付を取得する。
     */
        mNextDiaryDate = diaryQuery.getNewerDiaryDate(mCurrentDiaryDate);
        if (mNextDiaryDate != null) {
/*
                 Since there is a new diary, the next month button is set to display ON.
                 次以降の日記が存在するため、次以降月ボタンを表示ONに設定する。
             */
            mBtnNextMonth.setVisibility(View.VISIBLE);
            mIsExistNewerDiary = true;
        } else {
/*
                 Because there is no new diary, the next month button is set to invisible.
                 次以降の日記が存在しないため、次以降月ボタンを非表示に設定する。
             */
            mBtnNextMonth.setVisibility(View.INVISIBLE);
            mIsExistNewerDiary = false;
        }

        /* 前月ボタン処理 */
/*
         Acquires the previous diary date from the acquired diary date.
         取得した日記日付で、以前月の日記日付を取得する。
     */
        mPreDiaryDate = diaryQuery.getOlderDiaryDate(mCurrentDiaryDate);
        if (mPreDiaryDate != null) {
/*
                 Because the old diary exists, the previous month button is set to visible.
                 以前の日記が存在しているため、前月ボタンを表示に設定する。
             */
            mBtnPreMonth.setVisibility(View.VISIBLE);
            mIsExistOlderDiary = true;
        } else {
/*
                 Because the old diary does not exist, the previous month button is set to invisible.
                 以前の日記が存在しないため、前月ボタンを非表示に設定する。
             */
            mBtnPreMonth.setVisibility(View.INVISIBLE);
            mIsExistOlderDiary = false;
        }

        try {
/*
                 Get diary data of this month.
                 当月分の日記データを取得する。
             */
            ArrayList<DiaryItem> diaryItems = diaryQuery.readDiaryOfYearMonth(mCurrentDiaryDate);
            // As in recentLoadDiary, an empty month leaves the previous month's rows in place.
            if ((diaryItems != null) && (diaryItems.size() > 0)) {
/*
                     The acquisition diary data is displayed on the diary list.
                     取得した日記データを日記リストに表示する。
                 */
                mLvDiaryList.setAdapter(new DiaryAdapter(this, 0, diaryItems));
            }
        } catch (ParseException e) {
            Log.d(TAG, e.toString());
        }
    }

    /** 日記共有 */
    private void showDiaryShare(AdapterView.AdapterContextMenuInfo selectMenuInfo) {

        // selectMenuInfo.position is the index of the long-pressed row in the list's adapter.
        ListAdapter adapter = mLvDiaryList.getAdapter();

        Object selectItem = adapter.getItem(selectMenuInfo.position);

        if (selectItem != null) {
            DiaryItem diaryItem = (DiaryItem) selectItem;

            StringBuilder shareTextBuf = new StringBuilder();
            // The shared text starts with the entry's date and 24-hour time with weekday and year,
            // then the action message; optional reading lines follow, and a fixed closing line
            // ends it.
            shareTextBuf.append(DateUtils.formatDateTime(this, diaryItem.getDate().getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_24HOUR));
            shareTextBuf.append(NEW_LINE);
            shareTextBuf.append(getActionMessage(diaryItem.getActionID()));
            shareTextBuf.append(NEW_LINE);

            Resources res = getResources();

            String tempString = diaryItem.getTemperature();
            // The temperature line is added only when the raw value is not blank, is not "-", and
            // parses as an integer; for example "23" gives the label, 23 and the degree unit,
            // while "abc" is logged and the line is dropped.
            if ((tempString != null) && !tempString.trim().isEmpty()
                    && !tempString.equals(DEFAULT_TEMP_VALUE)) {
                try {
                    int tempValue = Integer.parseInt(tempString);
                    shareTextBuf.append(String.format("%s %d %s" + NEW_LINE,
                            res.getString(R.string.home_diary_share_temperature),
                            tempValue, getString(R.string.home_main_degrees)));

                } catch (NumberFormatException ex) {
                    Log.d(TAG, ex.toString());
                }
            }

            // Smell is checked for P models and humidity for V2 models, each on its own rather
            // than as an else-if. A null from getSmellString or getHumidityString means the
            // reading is unusable and drops that line.
            if (getCocorobo().isPModel()) {
                String smellString = getSmellString(diaryItem.getOdor());
                if ((smellString != null) && !smellString.trim().isEmpty()
                        && !smellString.equals(DEFAULT_SMELL_VALUE)) {
                    shareTextBuf.append(res.getString(R.string.home_diary_share_smell));
                    shareTextBuf.append(" ");
                    shareTextBuf.append(smellString);
                    shareTextBuf.append(NEW_LINE);
                }
            }
            if (getCocorobo().isV2Model()) {
                String humidityString = getHumidityString(diaryItem.getHumidity());
                if ((humidityString != null) && !humidityString.trim().isEmpty()
                        && !humidityString.equals(DEFAULT_HUMIDITY_VALUE)) {
                    shareTextBuf.append(res.getString(R.string.home_diary_share_humidity));
                    shareTextBuf.append(" ");
                    shareTextBuf.append(humidityString);
                    shareTextBuf.append(" ");
                    shareTextBuf.append(res.getString(R.string.percent));
                    shareTextBuf.append(NEW_LINE);
                }
            }
            // The closing line is always added, whatever readings came before it.
            shareTextBuf.append(res.getString(R.string.home_diary_share_cocorobo));

/*
                 Shared with other applications.
                 他アプリと共有する
             */
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(MIMETYPE_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, shareTextBuf.toString());
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.home_walk_text_share)));

        }
    }

    /** 古い日記の削除を確認する */
    private void confirmDeleteOldDiary() {
        // The dialog is built once and cached; the isShowing check stops a second show while it is
        // already on screen.
        if( mConfirmDeleteDialog == null ) {
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setIconAttribute(android.R.attr.alertDialogIcon);
           builder.setTitle(" ");
           builder.setMessage(R.string.home_diary_msg_confirm_delete_old_diary);
           Resources res = getResources();

/*
               [Yes] button
               「はい」ボタン
           */
           builder.setPositiveButton(res.getString(R.string.alert_yes),
                   new DialogInterface.OnClickListener() {
                       // Yes runs the deletion immediately; No only cancels the dialog, so nothing
                       // changes.
                       public void onClick(DialogInterface dialog,
                               int which) {
/*
                               Delete the old diary.
                               古日記を削除する。
                           */
                           deleteOldDiary();
                       }
                   });
/*
               「いいえ」ボタン
           */
           builder.setNegativeButton(res.getString(R.string.alert_no),
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog,
                               int which) {
/*
                               Cancels if you press [No] button.
                               「いいえ」ボタン押下の場合、キャンセルする。
                           */
                           dialog.cancel();
                       }
                   });
           // Because the dialog is cached, its listeners are created only once, and each of them
           // calls into this activity.
           mConfirmDeleteDialog = builder.create();
        }

        // Showing only when hidden means repeated menu selections never stack a second
        // confirmation.
        if( !mConfirmDeleteDialog.isShowing() ){
            mConfirmDeleteDialog.show();
        }
    }

    /** 以前の日記を削除する */
    private void deleteOldDiary() {
/*
         The previous month button is hidden because no older diary will remain.
         以前月の日記が無くなるため、前月ボタンを非表示に設定する。
     */
        mBtnPreMonth.setVisibility(View.INVISIBLE);
        // The flag is cleared before the delete, and recentLoadDiary then sets both flags again
        // from fresh queries.
        mIsExistOlderDiary = false;
/*
         Delete all old diaries.
         以前月の日記を全て削除する。
     */
        DiaryQuery diaryQuery = new DiaryQuery(this, getCocorobo().uID_CocoroboMACAddress);
        // The current month's date is passed to DiaryQuery.deleteOldDiary, which decides what to
        // remove. Afterwards the screen reloads the latest month rather than staying on the month
        // the user was viewing.
        diaryQuery.deleteOldDiary(mCurrentDiaryDate);

/*
         Notify the completion of deletion to the user.
         ユーザーに削除完了を通知する。
     */
        showMessage(getString(R.string.home_diary_msg_complete_delete));

/*
         Reloads the latest diary, or clears the list if none remains.
         最新の日記を再表示し、無い場合はリストを削除する。
     */
        recentLoadDiary();
    }

    /** 匂いの取得  */
    private String getSmellString(String smellString) {
        // 255 is the fallback when parsing fails, including null input, since
        // Integer.parseInt(null) throws NumberFormatException. Only "0" and "1" map to text; for
        // example "1" gives the smell-exist string, while "2", "abc" or null give null.
        int smellValue = 255;

        try {
            smellValue = Integer.parseInt(smellString);
        } catch (NumberFormatException ex) {
        }
        String smell;

        Resources res = getResources();
        switch (smellValue) {

        /* not exist (not detected) */
        case 0:
            smell = res.getString(R.string.home_main_smell_not_exist);
            break;
        /* exist (detected) */
        case 1:
            smell = res.getString(R.string.home_main_smell_exist);
            break;
        default:
            smell = null;
            break;
        }
        return smell;
    }

    /** 湿度の取得  */
    private String getHumidityString(String humidityString) {
        String humidity = null;
        if (humidityString != null) {
            // The input string is returned unchanged only when it parses to a value from 0 to 100;
            // for example "45" returns "45", while "120", "x" or the 255 fallback return null.
            int humidityValue = 255;
            try {
                humidityValue = Integer.parseInt(humidityString);
            } catch (NumberFormatException ex) {
            }
            /* 0-100 */
            if ((humidityValue >= 0) && (humidityValue <= 100)) {
                humidity = humidityString;
            }
        }
        return humidity;
    }

    /** メッセージの表示 */
    private void showMessage(String message) {
        // One toast is reused, so a later message replaces the text on the same toast object
        // instead of creating another.
        if (mToast == null) {
            mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The menu info is read before the switch, and only the share branch uses it, to find the
        // selected row.
        AdapterView.AdapterContextMenuInfo selectMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        /* Share diary */
        /* 日記を共有する*/
        case R.id.item_diary_share:
            showDiaryShare(selectMenuInfo);
            result = true;
            break;
        /* Alert at the time of deleting the old diary */
        /* 古日記削除時の警告*/
        case R.id.item_diary_old_delete:
            confirmDeleteOldDiary();
            result = true;
            break;
        default:
            // Items this activity does not handle go to the superclass, whose result is returned
            // unchanged.
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mContextMenu = menu;
        // The menu items come from R.menu.diary_menu, and their ids match the two cases in
        // onContextItemSelected.
        getMenuInflater().inflate(R.menu.diary_menu, menu);
        menu.setHeaderTitle(getResources().getString(R.string.home_diary_menu_title));
    }

    /* 行動IDからメッセージを取り出す */
    private String getActionMessage(int actionID) {
        String resultString;
        Resources res = getResources();
        // IDs not listed here fall to the default case, which returns the same no-message text as
        // ACTION_ID_EXCEPTION, so a resource string is returned for any ID.
        switch (actionID) {
        case DiaryItem.ACTION_ID_OBSERVATION: // 観察する  Observe
            resultString = res.getString(R.string.home_diary_action_observe);
            break;
        case DiaryItem.ACTION_ID_WALK_AUTO: // 徘徊する（自動）  Wander around (automatic)
            resultString = res.getString(R.string.home_diary_action_walk_auto);
            break;
        case DiaryItem.ACTION_ID_WALK_SHOWER: // 徘徊する（シャワー）  Wander around (shower)
            resultString = res.getString(R.string.home_diary_action_walk_shower);
            break;
        case DiaryItem.ACTION_ID_WALK_WALL: // 徘徊する（壁辺り）  Wander around (around wall)
            resultString = res.getString(R.string.home_diary_action_walk_wall);
            break;
        case DiaryItem.ACTION_ID_WALK_SPOT1: // 徘徊する（スポット）  Wander around (spot)
            resultString = res.getString(R.string.home_diary_action_walk_spot1);
            break;
        case DiaryItem.ACTION_ID_WALK_SPOT2: // 徘徊する（スポット２）  Wandering (Spot 2)
            resultString = res.getString(R.string.home_diary_action_walk_spot2);
            break;
        case DiaryItem.ACTION_ID_WALK_MANUAL: // 徘徊する（マニュアル）  Wander around (manual)
            resultString = res.getString(R.string.home_diary_action_walk_manual);
            break;
        case DiaryItem.ACTION_ID_WALK_CAREFUL: // 徘徊する（ハラハラ）  Wandering around (careful)
            resultString = res.getString(R.string.home_diary_action_walk_careful);
            break;
        case DiaryItem.ACTION_ID_WALK_AIWALK: // 徘徊する（こまめ）  Wander around (smart)
            resultString = res.getString(R.string.home_diary_action_walk_smart);
            break;
        case DiaryItem.ACTION_ID_WALK_SPOT: // 徘徊する（スポット）  Wander around (spot)
            resultString = res.getString(R.string.home_diary_action_walk_spot);
            break;
        case DiaryItem.ACTION_ID_CAMERA: // 写真を取る	 Take a photo
            resultString = res.getString(R.string.home_diary_action_camera);
            break;
        case DiaryItem.ACTION_ID_READING: // 音読する	 Read aloud
            resultString = res.getString(R.string.home_diary_action_reading);
            break;
        case DiaryItem.ACTION_ID_GOHOME: // ホームへ移動する  Move home
            resultString = res.getString(R.string.home_diary_action_gohome);
            break;
        case DiaryItem.ACTION_ID_EXCEPTION:
            resultString = res.getString(R.string.home_diary_action_nomessage);
            break;
        default:
            resultString = res.getString(R.string.home_diary_action_nomessage);
            break;
        }
        return resultString;
    }

    // ===========================================================
    // Methods for Interface OnGestureListener
    // ===========================================================
    @Override
    public boolean onDown(MotionEvent e) {
        // 何も処理しない。
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        // A fling counts only when horizontal speed beats vertical speed and exceeds 150 px/s; for
        // example vx=-400, vy=100 passes, while vx=120 or vx=200, vy=300 is ignored.
        float x = Math.abs(velocityX);
        float y = Math.abs(velocityY);
/*
         Verify that the X axis speed exceeds the Y axis speed and 150 pixels per second.
         X軸の速度とY軸の速度をチェック(フリック速度150ピクセル/秒)。
     */
        if (x > y && x > 150) {
            // e1 is the down event and e2 the later one; a start X smaller than the end X goes to
            // the older month, and any other horizontal fling goes to the newer month.
            if (e1.getX() < e2.getX()) {
/*
                     Left flick
                     左フリック
                 */
                if( mIsExistOlderDiary ){
/*
                         Because older diaries remain, it moves to the previous month and displays it.
                         以前の日記が残っているため、以前月に移動して表示する。
                     */
                    previousYearMonth(mCurrentDiaryDate);
                }
            } else {
/*
                     Right flick
                     右フリック
                 */
                if( mIsExistNewerDiary ){
/*
                         Newer diaries remain, so move to the next month and display it.
                         以降の日記が残っているため、次月に移動して表示する。
                     */
                    nextYearMonth(mCurrentDiaryDate);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the list still handles it.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // 何も処理しない。
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        // 何も処理しない。
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // 何も処理しない。
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // 何も処理しない。
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result becomes this listener's result; false lets the ListView handle the
        // touch itself, which keeps scrolling, clicks and long-press menus working.
        return mGestureDetector.onTouchEvent(event);
    }

// ===========================================================
// Inner and Anonymous Classes
// ===========================================================
    static class ViewHolder {
        /**
         * These fields cache the child views of one diary_row in the row's tag, so a recycled row
         * can skip the findViewById calls.
         */
        ImageView imgPicture; /* 画像 */
        ImageView imgSmellIcon; /* 匂い情報アイコン */
        TextView timeView; /* 時刻 */
        TextView actionView; /* 行動メッセージ */
        TextView tempView; /* 温度 */
        TextView odorView; /* 匂い */
        LinearLayout smellRow; /* 匂い情報行 */
        LinearLayout tempRow; /* 気温行 */
    }

    /* 行アイテムのアダプタ */
    public class DiaryAdapter extends ArrayAdapter<DiaryItem> {

        /**
         * The inflater comes from the context passed to the constructor and is used for both the
         * entry row and the day header layouts.
         */
        private LayoutInflater mLayoutInflater;

        public DiaryAdapter(Context context, int resource, List<DiaryItem> objects) {
            // The resource id 0 is never used to build views, because getView inflates its own
            // layouts.
            super(context, resource, objects);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Header rows, which have the initial flag set, return false so the ListView neither
         * selects nor clicks them; getView also calls this method to choose the header layout.
         */
        @Override
        public boolean isEnabled(int position) {
/*
        	  Disables cursor and clicking on day header rows.
        	  日付の見出し行はカーソル・クリックを無効にする。
             */
            DiaryItem diaryItem = getItem(position);
            // Initial row is not checked by the cursor, not clicked
            // なお,初期行については、カーソルチェックは無し、クリック無し
            return !diaryItem.getIsInitialFlag();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            final DiaryItem diaryItem = getItem(position);

            // A convertView is reused only when it passes the id check; otherwise a fresh
            // diary_row is inflated and its children are stored in a new ViewHolder tag.
            if ((view == null) || (view.getId() != R.layout.diary_row)) {
                view = mLayoutInflater.inflate(R.layout.diary_row, null);

                /* Obtaining instances */
                /* インスタンスの取得 */
                final ImageView imgPicture = (ImageView) view.findViewById(R.id.img_diary_row_picture);
                final ImageView imgSmellIcon = (ImageView) view.findViewById(R.id.img_diary_row_smell);
                final TextView timeView = (TextView) view.findViewById(R.id.tv_diary_row_time);
                final TextView actionView = (TextView) view.findViewById(R.id.tv_diary_row_action);
                final TextView tempView = (TextView) view.findViewById(R.id.tv_diary_row_temp);
                final TextView smellView = (TextView) view.findViewById(R.id.tv_diary_row_smell);
                final LinearLayout smellRow = (LinearLayout) view.findViewById(R.id.diary_row_smell);
                final LinearLayout tempRow = (LinearLayout) view.findViewById(R.id.diary_row_temp);

                holder = new ViewHolder();
                holder.imgPicture = imgPicture;
                holder.imgSmellIcon = imgSmellIcon;
                holder.timeView = timeView;
                holder.actionView = actionView;
                holder.tempView = tempView;
                holder.odorView = smellView;
                holder.smellRow = smellRow;
                holder.tempRow = tempRow;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            //Set details / 詳細をセット
            Calendar diaryDate = diaryItem.getDate();

            // For header rows the holder prepared above is not used; a separate diary_day_header
            // view is inflated and returned instead.
            if (!isEnabled(position)) {
                view = mLayoutInflater.inflate(R.layout.diary_day_header, null);

                TextView tvMonthDay = (TextView) view.findViewById(R.id.tv_day_initial);

                // アプリロケールに応じて日付文字列を生成
                DateTime dt = new DateTime(DiaryActivity.this, diaryDate.getTime());
                // Format code 12 builds the header's day text from the entry date according to the
                // app locale.
                tvMonthDay.setText(dt.getLocaleDate(12));

            } else {
                final String picturePath = diaryItem.getImageFilePath();

                // A null path hides the picture view.
                if (picturePath != null) {
                    final File pictureFile = new File(picturePath);
                    if (pictureFile.exists()) {

                        // Decoding with mOptions loads the file at a quarter of its width and
                        // height, in RGB_565.
                        Bitmap image = BitmapFactory.decodeFile(picturePath, mOptions);
                        holder.imgPicture.setImageBitmap(image);

                        holder.imgPicture.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The shared mActionView is pointed at this row's file on each
                                // tap, replacing the data set by any earlier tap.
                                mActionView.setDataAndType(Uri.fromFile(pictureFile), MIMETYPE_JPEG);
                                startActivity(mActionView);

                            }
                        });

                        holder.imgPicture.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
/*
                                     Accepts sharing.
                                     共有を受け付ける。
                                 */
                                mActionSend.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
                                String title = getString(R.string.home_observe_share);

                                startActivity(Intent.createChooser(mActionSend, title));
                                // Returning true marks the long click on the photo as handled.
                                return true;
                            }
                        });
                    }
                } else {
                    holder.imgPicture.setVisibility(View.GONE);
                }

                /* Setting the time */
                /* 時刻の設定 */
                holder.timeView.setText(DateFormat.format(TIME_FORMAT, diaryDate));

                /* Set action */
                /* 行動のセット  */
                holder.actionView.setText(getActionMessage(diaryItem.getActionID()));

                /* Setting temperature */
                /* 気温の設定 */
                try {
                    // Integer.parseInt throws for null, "-" or any non-integer, which hides the
                    // whole temperature row; for example "23" shows 23 followed by the degree
                    // unit.
                    int tempValue = Integer.parseInt(diaryItem.getTemperature());
                    String tempString = String.format("%d %s", tempValue, getString(R.string.home_main_degrees));
                    holder.tempView.setText(tempString);

                } catch (NumberFormatException ex) {
/*
                         If the temperature is not obtained, the temperature area is not displayed.
                         気温が取得できない場合は、気温エリアを非表示とする。
                     */
                    holder.tempRow.setVisibility(View.GONE);
                }

                /* Smell setting */
                /* 匂いの設定 */
                if (getCocorobo().isPModel()) {
                    // P models take priority: this branch runs before the V2 check, so a robot
                    // that is both shows smell here.
                    String smell = getSmellString(diaryItem.getOdor());
                    if (smell == null) {
                        /* Do not display smell */
                        /* 匂い情報は非表示とする */
                        holder.smellRow.setVisibility(View.GONE);
                    } else {
                        /* Set smell */
                        /* 匂いの設定 */
                        holder.odorView.setText(smell);
                        holder.smellRow.setVisibility(View.VISIBLE);
                    }
                } else if (getCocorobo().isV2Model()) {
                    // V2 models reuse the smell row to show humidity, swapping its icon for the
                    // humidity drawable below.
                    String humidity = getHumidityString(diaryItem.getHumidity());

                    // The percent string is formatted before the null test but is displayed only
                    // when humidity is not null.
                    String humidityString = String.format("%s %s", humidity, getString(R.string.percent));

                    if (humidity == null) {
                        holder.smellRow.setVisibility(View.GONE);
                    } else {
                        // Only this branch sets the row icon; the smell branch leaves the icon
                        // from the layout.
                        holder.imgSmellIcon.setImageResource(R.drawable.diary_humidity_icon);
                        holder.odorView.setText(humidityString);
                        holder.smellRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    /* Does not support smell/humidity */
                    /* 匂い/湿度には対応していない */
                    holder.smellRow.setVisibility(View.GONE);
                }
            }

            // Either the entry row or the freshly inflated header view is returned, depending on
            // the isEnabled check above.
            return view;

        }

    }

}
