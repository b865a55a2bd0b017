/*
 * Lets the user view, set, update or delete one reserved message on the device: a phrase chosen
 * from a spinner plus a month, day, hour and minute chosen on four pickers. onCreate and
 * onConfigurationChanged inflate the layout for the current orientation, and initWidget binds the
 * widgets. onResume reads the stored reservation through the CGI API, and setSpeechInfoOnWidget
 * copies it into the shared mDisplayTime and the widgets. The picker listeners edit mDisplayTime
 * field by field, with adjustDate recomputing the year and the month's last day. Registering
 * either hands the date to ReservationRecordActivity for a recorded message or sends it with
 * sendReserveMessage, and deleting sends 255 in every field.
 */
package jp.co.welrirel.cocorobosquare.home.reserve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.COCOROBOInfo;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;
import jp.co.welrirel.cocorobosquare.common.ActivityLoader;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.common.MenuActivity;
import jp.co.welrirel.cocorobosquare.common.MenuBar;
import jp.co.welrirel.cocorobosquare.common.NumberPicker;
import jp.co.welrirel.cocorobosquare.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on MenuActivity for getCocorobo, getCocoroboApi, showErrorMessage, the menu bar and the
 * inherited batteryLevel field, which it fills from the "BATTERY" extra and passes on to the
 * screens it opens.
 */
public class ReserveMessageActivity extends MenuActivity {

    public static final String TAG = ReserveMessageActivity.class.getName();

    // 現在日時の調整期間のアクティビティ遷移のため、ItentのExtraにセットで使用するkey。
    public static final String KEY_REGISTER_FLAG = "registerflag";
    /**
     * The month, day, hour and minute extras carry the picker values read in
     * registerReserveMessage to ReservationRecordActivity, with the month in 1 to 12 rather than
     * Time's 0-based month.
     */
    public static final String KEY_RESERVE_MONTH = "reserveMonth";
    public static final String KEY_RESERVE_DAY = "reserveDay";
    public static final String KEY_RESERVE_HOUR = "reserveHour";
    public static final String KEY_RESERVE_MINUTE = "reserveMinute";

    /**
     * 0xFF is 255: any field holding it in the device's reply marks the reservation as absent,
     * sending it in every field deletes the reservation, and isValidateValue accepts it beyond
     * each field's normal range.
     */
    public static final int NOT_SET_VALUE = 0xFF;
    /**
     * Motion ID sent with every phrase registered from this screen.
     */
    public static final int MOTION_ID_NO_REACTION = 0;
    /**
     * List positions must follow the order of the string array loaded in initSpinnerMessage;
     * getSpeechIdFromList and selectMessageIndex translate between these positions and speech IDs.
     */
    private static final int LIST_RECORD_MESSAGE_INDEX = 0;
    private static final int LIST_THANKYOU_INDEX = 1;
    private static final int LIST_LOVE_INDEX = 2;
    private static final int LIST_SORRY_INDEX = 3;
    private static final int LIST_DINNER_INDEX = 4;
    private static final int LIST_GOTOBED_INDEX = 5;

    /**
     * Has the same value as NOT_SET_VALUE, so a stored speech ID of 255 passes validation and
     * selects the recorded-message entry.
     */
    public static final int RECORDING_MESSAGE_CODE = 0xFF;

    /**
     * True once the device has reported a complete reservation or a register succeeded; it picks
     * the register button's text, shows the delete button and is passed to the recording screen.
     */
    private boolean mIsRegisterReserveMessage = false;
    /** 画面全体を指すレイアウト。reserve_message.xml or reserve_message_land.xmlのルート要素が対応する。 */
    private LinearLayout mainLayout;
    /**
     * Device connection data; when it is null, onCreate leaves the screen without setting up any
     * widgets.
     */
    private COCOROBOInfo mCocorobo;
    /**
     * Created on first use by adjustDate, only to find the last day of a month.
     */
    private Calendar mCalendar;
    /**
     * Built on the first delete click and reused for every later click.
     */
    AlertDialog mDeleteConfirmDialog;
    private NumberPicker mMonthNumberPicker;
    private NumberPicker mDayNumberPicker;
    private NumberPicker mHourNumberPicker;
    private NumberPicker mMinuteNumberPicker;
    private TextView mTvCurrentdate;
    /**
     * Captured once in onCreate; it gives the initial picker values and the base year that
     * adjustDate compares months against.
     */
    private Time mNowTime;
    /**
     * Date and time being edited; every picker handler, adjustDate and setSpeechInfoOnWidget write
     * to it, while updateReserveDateView and updateTimeNumberPicker read it.
     */
    private Time mDisplayTime;
    private Button mBtnRegister;
    private Button mBtnDelete;
    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast mToast;
    private Spinner mSpnMessage;
    ArrayList<String> mMessageList;
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウトファイルを読み込む。画面方向に従ってlayoutを選択する。
        // 画面回転時にも一発で適切なレイアウトが適用されるようにするため、本処理は適切にする必要がある。
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The initial layout follows isLandscape; later rotations are handled by
        // onConfigurationChanged, which inflates into this same root.
        if (this.isLandscape()){
            mainLayout = (LinearLayout)inflater.inflate(R.layout.reserve_message_land, null);
        } else {
            mainLayout = (LinearLayout)inflater.inflate(R.layout.reserve_message, null);
        }
        setContentView(mainLayout);

        // ココロボ情報
        // ココロボが取得できない場合は、モード選択画面に戻す。
        mCocorobo = getCocorobo();
        // Without device data the screen goes to mode selection, and none of the widgets, times or
        // menu bar are set up.
        if (mCocorobo == null) {
            moveModeSelectDisplay();
        } else {
            // 現在日時の取得
            mNowTime = new Time();
            // mNowTime and mDisplayTime must be set before initWidget, which seeds the pickers
            // from mNowTime and sizes the day picker from mDisplayTime.
            mNowTime.setToNow();
            // 調整、表示日時
            mDisplayTime = new Time();
            mDisplayTime.set(mNowTime);

            initWidget();

            super.setMenuBar((MenuBar)findViewById(R.id.home_reserve_message_menu));
            changeButtonFocus(MenuBar.BTN_YOYAKU);

            //バッテリー値を取得し、アイコンを更新する
            batteryLevel = getIntent().getIntExtra("BATTERY", -1);
            // The battery level comes from the "BATTERY" extra, or -1 when it is absent, and is
            // forwarded to the record and reservation screens.
            updateBatteryImage(batteryLevel);

            // 調整、表示日時の更新
            mDisplayTime.set(mNowTime);
            // Shows the current time until onResume loads the stored reservation.
            updateReserveDateView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The spinner position is saved before the views are removed, because initWidget builds a
        // fresh spinner adapter that would otherwise start at position 0.
        int selectedItem = mSpnMessage.getSelectedItemPosition();

        int orientCode = newConfig.orientation;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Views are re-inflated into the existing root, so mainLayout stays the content view; any
        // orientation other than landscape falls back to the portrait layout.
        mainLayout.removeAllViews();
        if (orientCode == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.layout.reserve_message, mainLayout);
        } else if (orientCode == Configuration.ORIENTATION_LANDSCAPE) {
            inflater.inflate(R.layout.reserve_message_land, mainLayout);
        } else {
            // 通常ありえない。この場合は縦レイアウトをロードする。
            inflater.inflate(R.layout.reserve_message, mainLayout);
        }

        // initWidget re-finds every widget and seeds the pickers from mNowTime, so the steps below
        // restore the edited state from mDisplayTime and mIsRegisterReserveMessage.
        initWidget();

        super.setMenuBar((MenuBar)findViewById(R.id.home_reserve_message_menu));
        changeButtonFocus(MenuBar.BTN_YOYAKU);
        //バッテリー値を取得し、アイコンを更新する
        batteryLevel = getIntent().getIntExtra("BATTERY", -1);
        updateBatteryImage(batteryLevel);

        mSpnMessage.setSelection(selectedItem);

        // Button text and delete button visibility are rebuilt from the flag in the same way
        // setSpeechInfoOnWidget sets them.
        updateButton();
        if(mIsRegisterReserveMessage){
            mBtnDelete.setVisibility(View.VISIBLE);
        } else {
            mBtnDelete.setVisibility(View.GONE);
        }

        // 時刻設定領域のシーク位置変更
        updateTimeNumberPicker();

       // 日時も再設定
        updateReserveDateView();
    }

    /**
     * Binds every widget from mainLayout and attaches its listeners; it runs at creation and after
     * each rotation, so it must not depend on earlier widget instances.
     */
    private void initWidget() {
        // 登録ボタン
        mBtnRegister = (Button)mainLayout.findViewById(R.id.reserve_message_register_button);
        // The button stays disabled while onClickRegisterButton runs, including its CGI call, and
        // is enabled again when that call returns.
        mBtnRegister.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 処理中に多重起動しないように制御
                v.setEnabled(false);
                onClickRegisterButton();
                v.setEnabled(true);
            }
        });

        // 削除、登録時はどちらもViewは存在する。
        // 入力項目設定により、表示状態を事前に変更しておく。
        // 削除ボタン
        mBtnDelete = (Button)mainLayout.findViewById(R.id.reserve_message_delete_button);
        // Same disable, run and enable guard as the register button, here around opening the
        // confirmation dialog.
        mBtnDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 処理中に多重起動しないように制御
                v.setEnabled(false);
                onClickDeleteButton();
                v.setEnabled(true);
            }
        });

        // 時刻選択部分
        mMonthNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_message_picker_month);
        // The pickers show a 1-based month while Time.month is 0-based, hence the +1 here and the
        // -1 in adjustDate.
        mMonthNumberPicker.initValue(1, 12, mNowTime.month + 1);
        mMonthNumberPicker.setValueChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged is used; the other two callbacks are required by
                // TextWatcher and do nothing.
                onReserveMonthChanged(s);
            }
        });

        mDayNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_message_picker_day);
        // The day range starts at 1 to 31 and is narrowed right after to the length of the
        // displayed month.
        mDayNumberPicker.initValue(1, 31, mNowTime.monthDay);
        // The last day is that of the month shown (set before this call), as adjustDate sets it.
        mDayNumberPicker.setMaxValue(mDisplayTime.getActualMaximum(Time.MONTH_DAY));
        mDayNumberPicker.setValueChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onReserveDayOfMonthChanged(s);
            }
        });

        mHourNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_message_picker_hour);
        // The hour picker spans 0 to 23 and the minute picker 0 to 59, matching the checks in
        // their change handlers.
        mHourNumberPicker.initValue(0, 23, mNowTime.hour);
        mHourNumberPicker.setValueChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onReserveHourChanged(s);
            }
        });

        mMinuteNumberPicker = (NumberPicker)mainLayout.findViewById(R.id.reserve_message_picker_minute);
        mMinuteNumberPicker.initValue(0, 59, mNowTime.minute);
        mMinuteNumberPicker.setValueChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onReserveMinuteChanged(s);
            }
        });

        // 現在日時
        mTvCurrentdate = (TextView)mainLayout.findViewById(R.id.currentdate_textview);

        // 言葉
        initSpinnerMessage();

    }

    /**
     * Parses the month from the picker text and applies it through adjustDate, which may move the
     * date into next year and clamp the day. Text that is not a number counts as the current month
     * and is ignored; a value outside 1 to 12 puts the picker back to the current month.
     */
    private void onReserveMonthChanged(final CharSequence s) {

        int month;
        try{
             month = Integer.parseInt(String.valueOf(s));
        } catch (NumberFormatException e) {
            month = mDisplayTime.month + 1;
        }

        // Returning on an unchanged value also means picker text set to what mDisplayTime already
        // holds changes nothing.
        if(month == mDisplayTime.month + 1) {
            return;
        }

        if(1 > month || 12 < month) {
            month = mDisplayTime.month + 1;
            mMonthNumberPicker.setValue(month);
            return;
        }

        // Example: editing 31 January and picking 4 gives April, whose last day is 30, so
        // adjustDate clamps the day to 30 and the day picker is set to match.
        adjustDate(month, mDisplayTime.monthDay, mDisplayTime.hour, mDisplayTime.minute);
        mDayNumberPicker.setValue(mDisplayTime.monthDay);
        updateReserveDateView();
    }

    /**
     * Applies a new day of month to mDisplayTime. The allowed maximum is the day picker's max
     * value, which adjustDate sets for the shown month, so 31 typed while April is shown is
     * reverted to the previous day.
     */
    private void onReserveDayOfMonthChanged(final CharSequence s) {

        int day;
        try{
             day = Integer.parseInt(String.valueOf(s));
        } catch (NumberFormatException e) {
            day = mDisplayTime.monthDay;
        }

        if(day == mDisplayTime.monthDay) {
            return;
        }

        if(1 > day || mDayNumberPicker.getMaxValue() < day) {
            day = mDisplayTime.monthDay;
            mDayNumberPicker.setValue(day);
            return;
        }

        mDisplayTime.monthDay = day;

        updateReserveDateView();
    }

    /**
     * Applies a new hour in 0 to 23 to mDisplayTime; a non-number or an unchanged value is
     * ignored, and an out-of-range value resets the picker.
     */
    private void onReserveHourChanged(final CharSequence s) {

        int hour;
        try{
            hour = Integer.parseInt(String.valueOf(s));
        } catch (NumberFormatException e) {
            hour = mDisplayTime.hour;
        }

        if(hour == mDisplayTime.hour) {
            return;
        }

        if(0 > hour || 23 < hour) {
            hour = mDisplayTime.hour;
            mHourNumberPicker.setValue(hour);
            return;
        }

        mDisplayTime.hour = hour;

        updateReserveDateView();
    }

    /**
     * Applies a new minute in 0 to 59 the same way the hour handler does.
     */
    private void onReserveMinuteChanged(final CharSequence s) {

        int minute;
        try{
            minute = Integer.parseInt(String.valueOf(s));
        } catch (NumberFormatException e) {
            minute = mDisplayTime.minute;
        }

        if(minute == mDisplayTime.minute) {
            return;
        }

        if(0 > minute || 59 < minute) {
            minute = mDisplayTime.minute;
            mMinuteNumberPicker.setValue(minute);
            return;
        }

        mDisplayTime.minute = Integer.parseInt(String.valueOf(s));

        updateReserveDateView();
    }

    /**
     * Rebuilds mDisplayTime from a 1-based month and the given day, hour and minute, and chooses
     * the year so the month is never one already past. Example: with mNowTime in November (month
     * 10), month 2 gives monthForJudge 1, which is earlier, so the year becomes next year. Picking
     * November itself keeps this year even if the day has passed.
     */
    private void adjustDate(final int month, final int day, final int hour, final int minute) {

        int year = mNowTime.year;
        int monthForJudge = month - 1;
        if(mNowTime.month > monthForJudge) {
            ++year;
        }

        int dayOfMonth = day;
        // 月変化に伴う日付の補正のため、変化後その月の最終日を取得
        if (mCalendar == null ){
            mCalendar  = Calendar.getInstance();
        }
        // Day 1 is used so that setting the year and month cannot roll over into the next month
        // before the last day is read; February of a leap year gives 29.
        mCalendar.set(year, monthForJudge, 1);
        int currentMax = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDayNumberPicker.setMaxValue(currentMax);
        // A day past the month's end is clamped, so 30 with February of a common year becomes 28.
        if(dayOfMonth > currentMax) {
            dayOfMonth = currentMax;
            mDayNumberPicker.setValue(dayOfMonth);
        }

        // Seconds are reset to 0; Time.set takes second, minute, hour, day, 0-based month and year
        // in that order.
        mDisplayTime.set(0, minute, hour, dayOfMonth, monthForJudge, year);
    }

    /**
     * Fills the spinner with the phrase list for the model reported by isV2CBModel; both arrays
     * must keep the positions that the LIST_*_INDEX constants expect.
     */
    private void initSpinnerMessage() {

        if (mCocorobo.isV2CBModel() ){
            String[] messageName = getResources().getStringArray(R.array.home_reserve_messagereg_forV2CB_list);
            mMessageList = new ArrayList<String>();
            for (int i = 0; i < messageName.length; i++) {
                mMessageList.add(messageName[i]);
            }
        } else {
            String[] messageName = getResources().getStringArray(R.array.home_reserve_messagereg_list);
            mMessageList = new ArrayList<String>();
            for (int i = 0; i < messageName.length; i++) {
                mMessageList.add(messageName[i]);
            }
        }

        mAdapter = new ArrayAdapter<String>(this,
                                            R.layout.spinner_center_item,
                                            mMessageList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnMessage = (Spinner) findViewById(R.id.reserve_message_spinner);
        mSpnMessage.setAdapter(mAdapter);
    }

    /**
     * The life cycle of Activity : onResume call method<br>
     * Call method getReserveMessage.
     */
    @Override
    public void onResume() {
        // The stored reservation is fetched again each time the screen resumes, including after
        // returning from a screen opened here.
        super.onResume();
        try {
            // 起動時はリトライ要求フラグはOFF
            getReserveMessage(false);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call method getSubstitutionSpeech which is CGI API.<br>
     * Set the return value of CGI to the widgets.
     * @param isRetryRequest True:リトライ要求時, false:初回要求時
     */
    private void getReserveMessage(final boolean isRetryRequest) {
        // Reads the stored reservation from the device and routes the reply. A success fills the
        // widgets; a failed RESPONSE or status 99 or 111 shows a toast and closes the screen;
        // other known statuses show an error; and a missing reply shows a time-out error.
        final CocoroboCGIApi cgiAPI = new CocoroboCGIApi(this);
        String speechRecord = null;
        try {
            speechRecord = cgiAPI.getSubstitutionSpeech(mCocorobo.getCgiUrl(), mCocorobo.PhoneMACAddress);
            // A reply that contains RES_FAILED anywhere in its text is requested once more, and
            // the second reply is used whatever it contains.
            if(speechRecord != null && speechRecord.contains("RES_FAILED")) {
                // twice try when RES_FAILED
                speechRecord = cgiAPI.getSubstitutionSpeech(mCocorobo.getCgiUrl(), mCocorobo.PhoneMACAddress);
            }
        } catch (JSONException e) {
            super.showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
            return;
        }

        // A null reply from getSubstitutionSpeech is reported as a time-out.
        if (speechRecord != null) {
            try {
                final JSONObject jobj = new JSONObject(speechRecord);
                // The RESPONSE field is checked before AuthStatus; anything other than
                // RES_SUCCEEDED ends the screen with a toast.
                if (!jobj.getString("RESPONSE").equals("RES_SUCCEEDED")){
                    showToastMessage(getString(R.string.toast_command_failed));
                    ActivityLoader.isActivityChanging = true;
                    finish();
                } else {
                    final String authStatusStr = jobj.getString("AuthStatus");
                    // A non-numeric AuthStatus, or a non-numeric field inside
                    // setSpeechInfoOnWidget, throws NumberFormatException, which the catch below
                    // turns into the generic error.
                    final int authStatusCode = Integer.parseInt(authStatusStr);
                    switch (authStatusCode) {
                    case CocoroboCGIApi.CODE_SUCCESS:
                        String speechTableIdStr = jobj.getString("SpeechTableID");
                        String motionStr = jobj.getString("Motion");
                        String monthStr = jobj.getString("Month");
                        String dayStr = jobj.getString("Day");
                        String timeStr = jobj.getString("Time");
                        String minutesStr = jobj.getString("Minutes");

                        // set element of cocorobo
                        setSpeechInfoOnWidget(
                                speechTableIdStr, motionStr, monthStr, dayStr, timeStr, minutesStr);
                        break;
                    case CocoroboCGIApi.CODE_UID_ERROR:
                    case CocoroboCGIApi.CODE_ALREADY_LOGIN:
                    case CocoroboCGIApi.CODE_CGI_RESERVED:
                    case CocoroboCGIApi.CODE_OTHER_ERROR:
                        // エラー表示
                        super.showErrorMessage(authStatusCode);
                        break;
                    // A password error deletes the locally stored record for this device through
                    // deleteCocoroboInfoRecord and then shows the error.
                    case CocoroboCGIApi.CODE_PASSWORD_ERROR:
                        // オフライン時はサーバーからアンレジストされたデータ
                        // DBをデリートして初期化
                        cgiAPI.deleteCocoroboInfoRecord(mCocorobo.uID_CocoroboMACAddress);
                        super.showErrorMessage(CocoroboCGIApi.CODE_PASSWORD_ERROR);
                        break;
                    case CocoroboCGIApi.CODE_NOT_LOGIN:
                        // ログイン要求が帰ってきたときは、ログイン要求を送出し、
                        // リトライに成功している場合は、再度当該要求を送出する。
                        if(isRetryRequest) {
                            // 2回目のリトライは行わない。
                            super.showErrorMessage(CocoroboCGIApi.CODE_NOT_LOGIN);
                        } else {
                            // A not-logged-in status triggers one login. On success the request is
                            // repeated with isRetryRequest set to true, so a second not-logged-in
                            // reply shows an error instead of looping.
                            if(requestLogin()) {
                                // Resend method getReservemessage to getting the message from server
                                getReserveMessage(true);
                            } else {
                                super.showErrorMessage(CocoroboCGIApi.CODE_NOT_LOGIN);
                            }
                        }
                        break;
                    // AuthStatus===99
                    case CocoroboCGIApi.CODE_RES_FAILED:
                        showToastMessage(getString(R.string.toast_command_failed));
                        ActivityLoader.isActivityChanging = true;
                        finish();
                        break;
                    // AuthStatus===111
                    case 111:
                        showToastMessage(getString(R.string.toast_command_failed));
                        ActivityLoader.isActivityChanging = true;
                        finish();
                        break;
                    default:
                        Log.e(TAG, String.format("[getReserveMessage()] Unknown authStatus code(%d)", authStatusCode));
                        super.showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString());
                super.showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                super.showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
            }
        } else {
            super.showErrorMessage(CocoroboCGIApi.CODE_TIME_OUT);
        }
    }

    /**
     * ログインAPIを呼び出す。
     * @return ログイン成功時:true, ログイン失敗時:false
     */
    private boolean requestLogin() {
        // Logs in with the identifiers and password held in mCocorobo; any status other than
        // CODE_SUCCESS counts as failure.
        final CocoroboCGIApi cgiApi = new CocoroboCGIApi(this);
        final int authStatus = cgiApi.RequestLogin(mCocorobo.getCgiUrl(), mCocorobo.PhoneMACAddress,
                mCocorobo.uID_CocoroboMACAddress, mCocorobo.Password);
        return (authStatus == CocoroboCGIApi.CODE_SUCCESS);
    }

    /**
     * 選択された言葉リストの番号から各言葉のID番号を返す
     * @return 言葉ID
     */
    private int getSpeechIdFromList() {
        final int speechTableID;
        // Maps the spinner position to a speech ID; position 0 and any unknown position give
        // RECORDING_MESSAGE_CODE, and an unknown position is also logged.
        final int selectedIndex = mSpnMessage.getSelectedItemPosition();
        switch(selectedIndex) {
        case LIST_RECORD_MESSAGE_INDEX:
            speechTableID = RECORDING_MESSAGE_CODE;
            break;
        case LIST_THANKYOU_INDEX:
            speechTableID = CocoroboCGIApi.READ_THANKS;
            break;
        case LIST_LOVE_INDEX:
            speechTableID = CocoroboCGIApi.READ_LOVE;
            break;
        case LIST_SORRY_INDEX:
            speechTableID = CocoroboCGIApi.READ_SORRY;
            break;
        case LIST_DINNER_INDEX:
            speechTableID = CocoroboCGIApi.READ_LUNCH;
            break;
        case LIST_GOTOBED_INDEX:
            speechTableID = CocoroboCGIApi.READ_SLEEP;
            break;
            default:
                speechTableID = RECORDING_MESSAGE_CODE;
                Log.e(TAG, String.format("[getSpeechIdFromList] Selected list index is unknown(%d)", selectedIndex));
                break;
        }
        return speechTableID;
    }

    /**
     * 時刻設定領域を設定値で更新する。
     */
    private void updateTimeNumberPicker() {
        // 月変化は考慮しない。UI上、月単位数値の変化が分かる形にする。
        mMonthNumberPicker.setValue(mDisplayTime.month + 1);
        // Together with the month line above, these copy mDisplayTime into the pickers;
        // registerReserveMessage calls this before reading the pickers back, so the values sent
        // match mDisplayTime.
        mDayNumberPicker.setValue(mDisplayTime.monthDay);
        mHourNumberPicker.setValue(mDisplayTime.hour);
        mMinuteNumberPicker.setValue(mDisplayTime.minute);
    }

    /**
     * Set the return value of CGI with parameter
     * @param speechTableIDStr 言葉ID
     * @param motionStr モーションID
     * @param monthStr 指定時の「月」番号
     * @param dateStr 指定時の「日」番号
     * @param timeStr 指定時の「時」番号
     * @param minutesStr 指定時の「分」番号
     */
    private void setSpeechInfoOnWidget(final String speechTableIDStr,
                                                final String motionStr,
                                                final String monthStr,
                                                final String dateStr,
                                                final String timeStr,
                                                final String minutesStr) {
        // Any field that is not an integer throws NumberFormatException here, which
        // getReserveMessage catches and reports as a generic error.
        int speechTableID = Integer.parseInt(speechTableIDStr);
        int motion = Integer.parseInt(motionStr);
        int month = Integer.parseInt(monthStr);
        int day = Integer.parseInt(dateStr);
        int hours = Integer.parseInt(timeStr);
        int minute = Integer.parseInt(minutesStr);

        // 数値チェックに失敗する場合、C&Cの応答以外の原因のため、エラーを表示する。
        if (!isValidateValue(speechTableID, motion, month, day, hours, minute)){
            showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
            return;
        }

        // A fresh current time is used, not mNowTime, when no reservation is stored.
        Time nowTime = new Time();
        nowTime.setToNow();

        // 項目の一つでも255がセットされている場合は指定なしとみなし、その他項目も無視する。
        if( motion == NOT_SET_VALUE
                || day == NOT_SET_VALUE
                || month == NOT_SET_VALUE
                || hours == NOT_SET_VALUE
                || minute == NOT_SET_VALUE ) {
            // 登録ボタン
            mIsRegisterReserveMessage = false;
            // 日時関連は現在値をセットし、登録ボタンで登録した場合に
            // 現在日時でのメッセージ登録も可能とする。
            mDisplayTime.set(nowTime);
        } else {
            // All five fields are in range here, so adjustDate only clamps the day and recomputes
            // the year. Example: stored month 1, day 15 at 7:30 while it is now March gives 15
            // January of next year.
            mIsRegisterReserveMessage = true;
            // 無効値で数値チェックされているので全て有効値の前提
            adjustDate(month, day, hours, minute);
        }

        // UIコンポーネント設定
        updateReserveDateView();
        // Button text, delete button visibility, spinner position and pickers are all refreshed
        // from the values just set.
        updateButton();
        if(mIsRegisterReserveMessage){
            mBtnDelete.setVisibility(View.VISIBLE);
        } else {
            mBtnDelete.setVisibility(View.GONE);
        }

        // 言葉Index設定
        selectMessageIndex(speechTableID);

        // 時刻設定領域のシーク位置変更
        updateTimeNumberPicker();
    }

    private void updateButton() {
        Resources res = getResources();
        String buttonText;
        // The text reads as update when a reservation exists and as register otherwise.
        if(mIsRegisterReserveMessage){
            buttonText = res.getString(R.string.home_reserve_walk_update);
        } else {
            buttonText = res.getString(R.string.home_reserve_walk_regist);
        }

        mBtnRegister.setText(buttonText);
    }

    /**
     * 数値範囲妥当性チェック。規定値外の場合はログ出力。
     * @param speechTableID 言葉ID。規定値と異なる場合、ログ出力する。
     * @param motion モーションID。規定値と異なる場合、ログ出力する。
     * @param month 指定時の「月」番号。規定値と異なる場合、ログ出力する。
     * @param day 指定時の「日」番号。規定値と異なる場合、ログ出力する。
     * @param time 指定時の「時」番号。規定値と異なる場合、ログ出力する。
     * @param minutes 指定時の「分」番号。規定値と異なる場合、ログ出力する。
     * @return 有効値:true, 無効値:false
     */
    private boolean isValidateValue(final int speechTableID, final int motion, final int month, final int day, final int time, final int minutes) {

        // Checks each field against its range and allows 255 in every field. Every failing field
        // is logged, not just the first. Example: month 13 with minute 60 logs two lines and
        // returns false; negative values always fail.
        boolean validation = true;
        if(
                speechTableID != CocoroboCGIApi.READ_LOVE
                && speechTableID != CocoroboCGIApi.READ_THANKS
                && speechTableID != CocoroboCGIApi.READ_SORRY
                && speechTableID != CocoroboCGIApi.READ_LUNCH
                && speechTableID != CocoroboCGIApi.READ_SLEEP
                && speechTableID != NOT_SET_VALUE) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "SpeechTableID", speechTableID));
            validation = false;
        }

        // Motion must be 0 to 8 or 255.
        if ((motion < 0) || (motion > 8 && motion != NOT_SET_VALUE) ) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "Motion", motion));
            validation = false;
        }

        if ((month < 1) || (month > 12 && month != NOT_SET_VALUE) ) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "Month", month));
            validation = false;
        }

        if ((day < 1) || (day > 31 && day != NOT_SET_VALUE) ) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "Day", day));
            validation = false;
        }

        if ((time < 00) || (time > 23 && time != NOT_SET_VALUE) ) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "Time", time));
            validation = false;
        }

        if ((minutes < 00) || (minutes > 59 && minutes != NOT_SET_VALUE) ) {
            Log.e(TAG, String.format("[setSpeechInfoOnWidget]:%s is invalid[%d]", "Minutes", minutes));
            validation = false;
        }

        return validation;
    }

    /**
     * Set the index of Spinner
     * @param speechID 言葉ID
     */
    private void selectMessageIndex(final int speechID) {
        // 登録済みの言葉を選択リストに選択する。
        int selectionPosition = LIST_RECORD_MESSAGE_INDEX;
        // Inverse of getSpeechIdFromList for the five phrases; 255 and unrecognised IDs select
        // position 0.
        switch (speechID) {
        case CocoroboCGIApi.READ_LOVE:
            selectionPosition = LIST_LOVE_INDEX;
            break;
        case CocoroboCGIApi.READ_SORRY:
            selectionPosition = LIST_SORRY_INDEX;
            break;
        case CocoroboCGIApi.READ_THANKS:
            selectionPosition = LIST_THANKYOU_INDEX;
            break;
        case CocoroboCGIApi.READ_SLEEP:
            selectionPosition = LIST_GOTOBED_INDEX;
            break;
        case CocoroboCGIApi.READ_LUNCH:
            selectionPosition = LIST_DINNER_INDEX;
            break;
            // NOT_SET_VALUEの場合や想定外のspeechIDの場合、「録音したメッセージ」が選択されるようにする。
        case RECORDING_MESSAGE_CODE:
        default:
            break;
        }
        mSpnMessage.setSelection(selectionPosition);
    }

    /**
     * 登録ボタンのクリックリスナーメソッド。
     * 登録メッセージを登録する。
     */
    private void onClickRegisterButton() {
        registerReserveMessage();
    }

    /**
     * 選択された言葉とユーザーが指定した時刻でCGIAPIを呼び出して、メッセージを登録する
     */
    private void registerReserveMessage() {

        // 選択されたインデックスからSpeechIDを取得
        int speechTableID = getSpeechIdFromList();

        // 表示日時を時刻設定領域に反映してから値を取得する
        updateTimeNumberPicker();
        // The month is read back 1-based from the picker, and no year is sent, so the device
        // receives only month, day, hour and minute.
        int reserveMonth = mMonthNumberPicker.getValue();
        int reserveDay = mDayNumberPicker.getValue();
        int reserveHour = mHourNumberPicker.getValue();
        int reserveMinute = mMinuteNumberPicker.getValue();

        // 取得できたIDが「録音したメッセージ」のコードの場合は録音画面へ遷移させる
        if (speechTableID == RECORDING_MESSAGE_CODE) {
            // 録音画面へ遷移させる
            Intent recordActivityIntent = new Intent(this, ReservationRecordActivity.class);
            // 録音画面が最前面にある場合は再利用する
            recordActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            //すでにメッセージを登録しているかを表すフラグをセット(録音完了後に表示メッセージを変える必要があるため)
            recordActivityIntent.putExtra(KEY_REGISTER_FLAG, mIsRegisterReserveMessage);
            // The registration flag and the chosen time travel as extras; no phrase ID is passed,
            // since this branch handles only the recorded message.
            recordActivityIntent.putExtra(KEY_RESERVE_MONTH, reserveMonth);
            recordActivityIntent.putExtra(KEY_RESERVE_DAY, reserveDay);
            recordActivityIntent.putExtra(KEY_RESERVE_HOUR, reserveHour);
            recordActivityIntent.putExtra(KEY_RESERVE_MINUTE, reserveMinute);
            //バッテリーの埋め込み
            recordActivityIntent.putExtra("BATTERY", batteryLevel);
            // activity呼び出し
            ActivityLoader.call(this, recordActivityIntent);

        } else {
            // Other phrases are sent at once with motion MOTION_ID_NO_REACTION.
            boolean result = sendReserveMessage(
                    speechTableID,
                    MOTION_ID_NO_REACTION,
                    reserveMonth,
                    reserveDay,
                    reserveHour,
                    reserveMinute
                    );
            if(result){
                Resources res = getResources();
                String message;
                // The toast text is chosen from the flag before the flag is set to true, so it
                // tells an update apart from a first registration.
                if(mIsRegisterReserveMessage){
                    message = res.getString(R.string.home_reserve_walk_edit_did_update);
                    // pattern of update
                } else {
                    message = res.getString(R.string.home_reserve_walk_edit_did_regist);
                    // pattern of register
                }
                mIsRegisterReserveMessage = true;
                // The screen closes on success and the toast is shown afterwards; on failure
                // sendReserveMessage has already reported the error, and the screen stays open.
                moveReserveHome();
                showToastMessage(message);
            }
        }
    }

    /**
     * CGI APIを呼び出して、Extra_speech_messageを更新する
     * @param speechID 登録対象の言葉ID
     * @param motionID 登録対象のモーションID
     * @param month    「月」情報。数値のまま設定する。
     * @param day      「日」情報。数値のまま設定する。
     * @param hour     「時」情報。数値のまま設定する。
     * @param minute   「分」情報。数値のまま設定する。
     * @return 更新成功:true, 更新失敗:false
     */
    private boolean sendReserveMessage(
            final int speechID,
            final int motionID,
            final int month,
            final int day,
            final int hour,
            final int minute) {

        boolean sendResult = false;

        // Sends the reservation and maps the status to a result. Only CODE_SUCCESS returns true,
        // and every other status shows an error or toast here, so callers act only on success.
        final CocoroboCGIApi cgiApi = getCocoroboApi();
        int responseCode = cgiApi.substitutionSpeech(mCocorobo.getCgiUrl(), mCocorobo.PhoneMACAddress, speechID,
                        motionID, String.valueOf(month), String.valueOf(day), String.valueOf(hour), String.valueOf(minute));
        // When isResFailedCode accepts the first status, the same request is sent once more, and
        // the second status is final.
        if (isResFailedCode(responseCode)) {
            // twice try when RES_FAILED
            responseCode = cgiApi.substitutionSpeech(mCocorobo.getCgiUrl(), mCocorobo.PhoneMACAddress, speechID,
                            motionID, String.valueOf(month), String.valueOf(day), String.valueOf(hour), String.valueOf(minute));
        }
        switch (responseCode) {
        case CocoroboCGIApi.CODE_SUCCESS:
            sendResult = true;
            break;
        case CocoroboCGIApi.CODE_UID_ERROR:
        case CocoroboCGIApi.CODE_ALREADY_LOGIN:
        case CocoroboCGIApi.CODE_CGI_RESERVED:
        case CocoroboCGIApi.CODE_OTHER_ERROR:
            super.showErrorMessage(responseCode);
            break;
        case CocoroboCGIApi.CODE_PASSWORD_ERROR:
            cgiApi.deleteCocoroboInfoRecord(mCocorobo.uID_CocoroboMACAddress);
            super.showErrorMessage(CocoroboCGIApi.CODE_PASSWORD_ERROR);
            break;
        // Unlike getReserveMessage, a not-logged-in status here shows the error without trying to
        // log in.
        case CocoroboCGIApi.CODE_NOT_LOGIN:
            super.showErrorMessage(CocoroboCGIApi.CODE_NOT_LOGIN);
            break;
        // AuthStatus===99
        case CocoroboCGIApi.CODE_RES_FAILED:
            showToastMessage(getString(R.string.toast_command_failed));
            break;
        default:
            Log.e(TAG, String.format("[sendReserveMessage()] Unknown authStatus code(%d)", responseCode));
            super.showErrorMessage(CocoroboCGIApi.CODE_OTHER_ERROR);
            break;
        }
        return sendResult;
    }

    /**
     * 削除ボタンのクリックイベントリスナー
     * 確認ダイアログを表示する
     */
    private void onClickDeleteButton() {

        // The dialog is created once and kept; a second click while it is showing returns without
        // showing it again.
        if(mDeleteConfirmDialog == null) {
            String message = getString(R.string.home_reserve_walk_edit_alert);
            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
            dialogBuilder.setAlertMessage(message);
            //はいがおされた
            dialogBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 予約メッセージを削除する
                    deleteReserveMessage();
                }
            });
            //いいえがおされた
            dialogBuilder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing no only closes the dialog, and nothing is sent.
                    dialog.dismiss();
                }
            });
            mDeleteConfirmDialog = dialogBuilder.create();
        } else {
            if(mDeleteConfirmDialog.isShowing()) {
                return;
            }
        }

        mDeleteConfirmDialog.show();
    }

    /**
     * 全項目に「255」をセットすることで予約メッセージの削除をおこなう
     */
    private void deleteReserveMessage()
    {
        // 255指定で更新
        // Sending 255 for every field clears the reservation. When read back,
        // setSpeechInfoOnWidget treats it as not registered.
        boolean deleteResult = sendReserveMessage(
                NOT_SET_VALUE,
                NOT_SET_VALUE,
                NOT_SET_VALUE,
                NOT_SET_VALUE,
                NOT_SET_VALUE,
                NOT_SET_VALUE);
        // On success the flag is cleared, then the screen closes and the delete toast is shown.
        if(deleteResult){
            // reset the flag of registrtion
            mIsRegisterReserveMessage = false;

            String message = getString(R.string.home_reserve_walk_edit_did_delete);
            // 一つ前の画面へ戻る
            moveReserveHome();
            showToastMessage(message);
        }
        // A failure has already been shown by sendReserveMessage, as when registering.
    }

    /**
     * 設定日時表示部を設定値で更新する。
     */
    private void updateReserveDateView() {
        // Formats mDisplayTime with weekday, date, year and 24-hour time in the device's locale
        // format.
        mTvCurrentdate.setText(
                DateUtils.formatDateTime(this, mDisplayTime.toMillis(false),
                        DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_24HOUR));
    }

    /**
     * Set the string argument for Toast Message
     * @param msg 空文字列は想定しない。
     */
    private void showToastMessage(final String msg) {

        // Check the instance of Toast
        if (mToast == null) {
            // The first call creates the toast centred on screen; later calls change its text and
            // show it again.
            mToast = Toast.makeText(this, msg,  Toast.LENGTH_SHORT);
            // Move it to around the center of the screen.
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(msg);
        }

        // Show the message for while
        mToast.show();
    }

    private void moveReserveHome() {
        // Uses the same flag-and-finish pair as the failure paths in getReserveMessage, returning
        // to the previous screen.
        ActivityLoader.isActivityChanging = true;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // ボタンのタグ(ボタン名の文字列)を取得する。
        String tag = item.getTitle().toString();
        // Only a menu item whose title equals app_name is acted on: it opens ReservationActivity
        // with the battery level and closes this screen. True is returned for every item.
        if (tag.equals(getString(R.string.app_name))) {
            ActivityLoader.call(this, ReservationActivity.class, batteryLevel);
            finish();
        }
        return true;
    }

}
