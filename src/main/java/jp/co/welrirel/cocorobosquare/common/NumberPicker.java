/*
 * A compound widget that lets the user pick an integer between a minimum and a maximum, using plus
 * and minus buttons or by typing. The buttons change mCurrentValue by one and wrap around at both
 * ends. A long press repeats that step every 300 ms through the Handler until the button is
 * released. Every change, typed or stepped, ends in setValue, which keeps the value in range and
 * writes it to the text field with mValueFormat, zero-padded to the width of the maximum. Until
 * initValue sets the bounds both are zero, so setValue accepts only 0.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * 数値入力メソッドを作成したクラス
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener,Runnable {
    /** ログ表示用のクラス名 */
	public static final String TAG = NumberPicker.class.getName();

    /**
     * NumberPickerが表示される際のContext。
     */
    private Context mContext;

    /**
     * スレッド処理向けのHandler。
     */
    private final Handler mHandler;

    /**
     * +ボタン。
     */
    private Button mPlusButton;

    /**
     * -ボタン。
     */
    private Button mMinusButton;

    /**
     * 数値入力部。
     */
    private EditText mEtNumberValue;

    /**
     * 現在の値。
     */
    private int mCurrentValue;

    /**
     * 最大値。
     */
    private int mMaxValue;

    /**
     * 最小値。
     */
    private int mMinValue;


    /**
     * 数値入力形式。
     */
    private String mValueFormat = "%d";

    /**
     * 現在の値を一つ増加させる処理を継続するか(スレッド)。
     */
    private boolean mIncrement;

    /**
     * 現在の値を一つ減少させる処理を継続するか(スレッド)。
     */
    private boolean mDecrement;

    /**
     * 数値変更を監視するためのVallueWatcher。
     */
    private TextWatcher mValueWatcher;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param attrs 属性セット
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The Handler is bound to the looper of the thread that builds the view, so run() and the
        // value changes it makes happen on that thread.
        mHandler = new Handler();
        initWidget();
    }

    public NumberPicker(Context context) {
        this(context, null);
    }

    /**
     * ウィジェットを初期化。
     */
    private void initWidget() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // findViewById calls below look inside it.
        LayoutInflater.from(mContext).inflate(R.layout.number_picker, this);

        mPlusButton = (Button)findViewById(R.id.number_picker_plus_button);
        mMinusButton = (Button)findViewById(R.id.number_picker_minus_button);

        mEtNumberValue = (EditText)findViewById(R.id.number_picker_value_edittext);

        // Each button gets three listeners: click for a single step, long click to start the
        // repeat loop, and touch to stop that loop on release.
        mPlusButton.setOnClickListener(this);
        mPlusButton.setOnLongClickListener(this);
        mPlusButton.setOnTouchListener(this);
        mMinusButton.setOnClickListener(this);
        mMinusButton.setOnLongClickListener(this);
        mMinusButton.setOnTouchListener(this);
        mEtNumberValue.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mPlusButton)) {
            this.onClickPlusButton();
        } else if (v.equals(mMinusButton)) {
            this.onClickMinusButton();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so lifting the finger adds no extra click step;
        // for any other view false is returned.
        boolean result = true;
        if (v.equals(mPlusButton)) {
            mIncrement = true;
            // Posting this schedules run(), which steps once right away and then reposts itself
            // every 300 ms while the flag stays true.
            mHandler.post(this);
        } else if (v.equals(mMinusButton)) {
            mDecrement = true;
            mHandler.post(this);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionID = event.getAction();
        // Release or cancel clears the repeat flag, so the next run() neither steps nor reposts,
        // ending the loop. Returning false leaves the button's normal click and long-click
        // handling in place.
        if (actionID == MotionEvent.ACTION_UP || actionID == MotionEvent.ACTION_CANCEL) {
            if (v.equals(mPlusButton)) {
                mIncrement = false;
            } else if (v.equals(mMinusButton)) {
                mDecrement = false;
            }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss empty text redraws mCurrentValue, and typed digits go through setValue,
        // which takes them when in range and otherwise redraws mCurrentValue.
        if (!hasFocus) {
            String inputText = mEtNumberValue.getText().toString();
            if (inputText.trim().equals("")) {
                this.setValue(mCurrentValue);
            } else {
                try {
                    this.setValue(Integer.parseInt(inputText.trim()));
                } catch (NumberFormatException e) {
                    this.setValue(mCurrentValue);
                }
            }
        }
    }

    @Override
    public void run() {
        // Only one flag is served per call, with increment checked first.
        Thread currentThread = Thread.currentThread();
        if (!currentThread.isInterrupted()) {
            if (mIncrement) {
                this.incrementValue();
                // Example with bounds 0 to 10 and value 9 while plus is held: it shows 10 at once,
                // 0 after 300 ms and 1 after 600 ms, continuing until release.
                mHandler.postDelayed(NumberPicker.this, 300);
            } else if (mDecrement) {
                this.decrementValue();
                mHandler.postDelayed(NumberPicker.this, 300);
            }
        }
    }

    /**
     * 値を初期化。
     *
     * @param minValue 最小値
     * @param maxValue 最大値
     * @param initValue 初期値
     */
    public void initValue(int minValue, int maxValue, int initValue) {
        // mMinValue must be set before setMaxValue, which rejects a maximum below the minimum.
        // An initial value out of range falls back to the minimum.
        mMinValue = minValue;
        mCurrentValue = minValue;
        this.setMaxValue(maxValue);
        this.setValue(initValue);
    }

    /**
     * 値を変更するに際し発生するイベント向けハンドラーをセット。
     *
     * @param valueWatcher TextWatcher
     */
    public void setValueChangeListener(TextWatcher valueWatcher) {
        // A watcher set before is removed, so only the last one stays attached.
        // Watchers also fire on the setText calls made by setValue.
        removeValueChangeListener();
        mValueWatcher = valueWatcher;
        mEtNumberValue.addTextChangedListener(valueWatcher);
    }

    /**
     * 値を変更するに際し発生するイベント向けハンドラーを無効化。
     */
    public void removeValueChangeListener() {
        // Nothing happens when no watcher is attached, so a second call has no effect.
        if (mValueWatcher != null) {
            mEtNumberValue.removeTextChangedListener(mValueWatcher);
            mValueWatcher = null;
        }
    }

    /**
     * 値をセット。
     *
     * @param value セットする値
     */
    public void setValue(int value) {
        // Bounds are inclusive: with 1 to 12, 12 is taken and 13 is refused. A refused value
        // leaves mCurrentValue as it was and rewrites its text, which replaces whatever the user
        // typed.
        if(mMaxValue >= value && mMinValue <= value){
            mCurrentValue = value;
            mEtNumberValue.setText(String.format(mValueFormat, value));
        }else{
            Log.d(TAG, String.format("[setValue] Value is invalid:%d", value));
            mEtNumberValue.setText(String.format(mValueFormat, mCurrentValue));
        }

    }

    /**
     * 値を取得。
     *
     * @return int
     */
    public int getValue() {
        return mCurrentValue;
    }

    /**
     * 最大値をセット。
     */
    public void setMaxValue(int value) {
        // A value equal to the current maximum, or below the minimum, is only logged. The format
        // is rebuilt only when the digit count changes. For example, going from 0 (one digit) to
        // 12 gives "%02d", so 5 shows as "05", while a new maximum of 9 keeps "%d". mCurrentValue
        // is not adjusted here.
        if (value != mMaxValue && value >= mMinValue) {
            int len = String.valueOf(value).length();
            if (len != String.valueOf(mMaxValue).length()) {
                mValueFormat = "%0" + String.valueOf(len) + "d";
            }
            mMaxValue = value;
        }else{
            Log.d(TAG, String.format("[setMaxValue] Value is smaller than MinValue:%d", value));
        }
    }

    /**
     * 最大値を取得。
     */
    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     *"+"ボタンが押下された時の動作。
     */
    private void onClickPlusButton() {
        this.incrementValue();
    }

    /**
     * 数値をインクリメント。
     */
    private void incrementValue() {
        // At the maximum the next step wraps to the minimum; for example, 10 becomes 0 with bounds
        // 0 to 10. mCurrentValue is changed first, so setValue only redraws it.
        if (mCurrentValue < mMaxValue) {
            mCurrentValue++;
        } else {
            mCurrentValue = mMinValue;
        }
        this.setValue(mCurrentValue);
    }

    /**
     *"-"ボタンが押下された時の動作。
     */
    private void onClickMinusButton() {
        this.decrementValue();
    }

    /**
     * 数値をデクリメント。
     */
    private void decrementValue() {
        // At the minimum the next step wraps to the maximum; for example, 0 becomes 10 with bounds
        // 0 to 10.
        if (mCurrentValue > mMinValue) {
            mCurrentValue--;
        } else {
            mCurrentValue = mMaxValue;
        }
        this.setValue(mCurrentValue);
    }


    /**
     * 数値をインクリメントする処理を外部から終了。
     */
    public void cancelIncrement() {
        // Clearing the flag ends the repeat loop at its next run(), just as a touch release would.
        mIncrement = false;
    }

    /**
     * 数値をデクリメントする処理を外部から終了。
     */
    public void cancelDecrement() {
        mDecrement = false;
    }
}
