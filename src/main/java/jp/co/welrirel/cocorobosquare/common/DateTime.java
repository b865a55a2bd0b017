/*
 * Formats one Date, fixed when the object is created, as strings that follow the device locale's
 * order of year, month and day. The digit-order methods format the date with the locale's short
 * date format and match its digits against the twelve pattern entries to learn the field order.
 * They then reformat with the padded output pattern of the same order. getLocaleDate instead
 * builds DateUtils flags and removes unwanted parts from the formatted text. getDateString caches
 * its result per digit_only value, while getTimeString formats again on every call.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日付関連ユーティリティ.
 * 
 *
 */
public class DateTime {
    /** 表示フラグ.  **/
    public static final int SHOW_YEAR           = 0x01;
    public static final int SHOW_MONTH          = 0x02;
    public static final int SHOW_DAY            = 0x04;
    public static final int SHOW_DAY_OF_WEEK    = 0x08;
    public static final int SHOW_TIME           = 0x10;
    /**
     * The first six entries use unpadded month and day and the last six use padded ones, in the
     * same field order as output, so index n % 6 maps either form onto the padded output pattern.
     * For example, a year-first locale string with unpadded month and day matches entry 0, and
     * output[0] gives the padded year-month-day digits.
     */
    private static final String[] pattern   = {
        "yyyyMd",
        "yyyydM",
        "Myyyyd",
        "Mdyyyy",
        "dyyyyM",
        "dMyyyy",
        "yyyyMMdd",
        "yyyyddMM",
        "MMyyyydd",
        "MMddyyyy",
        "ddyyyyMM",
        "ddMMyyyy"
    };
    private static final String[] output  = {
        "yyyyMMdd",
        "yyyyddMM",
        "MMyyyydd",
        "MMddyyyy",
        "ddyyyyMM",
        "ddMMyyyy"
    };

    private Context context;
    private Date date;
    /**
     * Short date format for the context's locale; its output is only used to discover the field
     * order and separator.
     */
    private DateFormat dateFormat;
    private String dateString;
    private boolean dateDigitOnly;
    private String timeString;

    /**
     * Constractor.
     * @param context Context
     */
    public DateTime(Context context) {
        this.context    = context;
        // Captures the current time once, so every later call formats this same instant.
        this.date       = new Date();
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * Constractor.
     * @param context Context
     * @param date 日付
     */
    public DateTime(Context context, Date date) {
        this.context    = context;
        this.date       = date;
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * 端末のロケールの日付文字列を取得する.
     * @param digit_only true: 数字のみ、false: そのまま
     * @return 日付文字列
     */
    public String getDateString(boolean digit_only) {
        // The result is cached together with the digit_only it was made for, and made again for
        // the other.
        if (dateString == null || dateDigitOnly != digit_only) {
            String locale_date;
            // Cleared so that, when no pattern matches, the fallback below fills it with
            // locale_date.
            dateString = null;
            dateDigitOnly = digit_only;

            if (digit_only) {
                locale_date = getDigitString(dateFormat.format(date).toString());
            } else {
                locale_date = dateFormat.format(date).toString();
            }

            if (digit_only) {
                // In digit mode the string is rebuilt in padded order. If no pattern matches,
                // locale_date keeps the locale's own digits, which may be unpadded.
                int n = getPatternNumber(locale_date);
                if (n != -1) {
                    SimpleDateFormat sdf;
                    // Folds entries 0-5 and 6-11 onto the same six outputs. For example, entry 7
                    // (yyyyddMM) becomes 1, which is also yyyyddMM.
                    n = n % output.length;
                    sdf = new SimpleDateFormat(output[n]);
                    dateString = sdf.format(date).toString();
                }
            }

            if (dateString == null) {
                dateString = locale_date;
            }
        }
        return dateString;
    }

    /**
     * 端末のロケール依存形式で、日付を生成.
     * @param show_flag SHOW_YEAR, SHOW_MONTH, SHOW_DAY の組み合わせ
     * @return 日付文字列
     */
    public String getLocaleDateString(int show_flag) {

        // 端末のロケールから判定される日付のパターンを取得する
        String date_str     = dateFormat.format(date).toString();
        // Is -1 when no pattern matches. The full output[0] order is then kept and the show_flag
        // bits are ignored.
        int n               = getPatternNumber(date_str);
        char separate       = '0'; // 初期値 0 後で使わないため
        String format       = output[0]; // 初期フォーマット

        // Takes the first non-digit character of the locale string as the separator, for example
        // '/' in a slash-separated form.
        for (int i = 0, len = date_str.length(); i < len; i++) {
            if (!Character.isDigit(date_str.charAt(i))) {
                separate = date_str.charAt(i);
                break;
            }
        }

        // 出力フォーマットの作成
        if (n != -1) {
            format = output[n % output.length];
            if ((show_flag & SHOW_YEAR) == 0) {
                // Removes every letter of the unwanted field. For example, output[0] yyyyMMdd
                // without SHOW_YEAR becomes MMdd.
                format = format.replace("y", "");
            }
            if ((show_flag & SHOW_MONTH) == 0) {
                format = format.replace("M", "");
            }
            if ((show_flag & SHOW_DAY) == 0) {
                format = format.replace("d", "");
            }
        }

        // 区切り文字の作成
        StringBuilder builder = new StringBuilder();
        // The separator is inserted wherever the field letter changes. For example, MMdd with '/'
        // becomes MM/dd and then formats as two digits, the separator and two digits.
        if (separate != '0') {
            char prev_char = format.charAt(0);
            for (int i = 0, len = format.length(); i < len; i++) {
                char cur_char = format.charAt(i);
                if (prev_char != cur_char) {
                    builder.append(separate);
                }
                builder.append(cur_char);
                prev_char = cur_char;
            }
        }

        // 日付の作成
        SimpleDateFormat sdf = new SimpleDateFormat(builder.toString());
        return sdf.format(date).toString();
    }

    /**
     * 端末に設定されているロケールの日付形式の文字列を取得する.
     * @param show_flag SHOW_YEAR, SHOW_MONTH, SHOW_DAY, SHOW_DAY_OF_WEEK, SHOW_TIME の組み合わせ
     * @return 日付文字列
     */
    public String getLocaleDate(int show_flag) {
        // Maps this class's show bits onto DateUtils flags. Month and day share FORMAT_SHOW_DATE,
        // so the text is trimmed afterwards when only one of the two is wanted.
        int flag = 0;

        if ((show_flag & SHOW_YEAR) != 0) {
            flag |= DateUtils.FORMAT_SHOW_YEAR;
        }

        if (((show_flag & SHOW_MONTH) != 0) || ((show_flag & SHOW_DAY) != 0)) {
            flag |= DateUtils.FORMAT_SHOW_DATE;
        }

        if ((show_flag & SHOW_DAY_OF_WEEK) != 0) {
            flag |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        if ((show_flag & SHOW_TIME) != 0) {
            flag |= DateUtils.FORMAT_SHOW_TIME;
        }

        String dateTime = DateUtils.formatDateTime(context, date.getTime(), flag);

        // 年を出力しない
        if ((show_flag & SHOW_YEAR) == 0) {
            // To drop the year, first find its text: format the year with no month or day, then
            // strip spaces and the default-locale month name. That year text is then removed from
            // the result, which also loses its spaces.
            String date_year = DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
            String month_str = new DateFormatSymbols().getMonths()[date.getMonth()];
            String year = date_year.replace(" ", "").replace(month_str, "");
            dateTime = dateTime.replace(" ", "").replace(year, "");
        }
        // 月のみ
        if (((show_flag & SHOW_MONTH) != 0) && ((show_flag & SHOW_DAY) == 0)) {
            // Month only: the full date text is replaced by what DateUtils gives with
            // FORMAT_NO_MONTH_DAY, followed by a space.
            String date_day = DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE);
            String formatStr = DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE);
            dateTime = dateTime.replace(date_day, formatStr + " ");

            // 日のみ
        } else if (((show_flag & SHOW_MONTH) == 0) && ((show_flag & SHOW_DAY) != 0)) {
            // Day only: spaces are removed and the month name is replaced by one space, which
            // leaves the day number.
            String month_str = new DateFormatSymbols().getMonths()[date.getMonth()];
            dateTime = dateTime.replace(" ", "").replace(month_str, " ");

            // 月日を出力しない
        } else if (((show_flag & SHOW_MONTH) == 0) && ((show_flag & SHOW_DAY) == 0)) {
            String date_day = DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE);
            // Neither month nor day: the date text is removed where it appears verbatim, which
            // leaves any weekday or time.
            dateTime = dateTime.replace(date_day, "");
        }

        // 先頭、末尾の, .削除
        while (true) {
            int length = dateTime.length();
            if (length == 0) {
                break;
            } else if (length > 0 && dateTime.charAt(0) == ',') {
                dateTime = dateTime.substring(1);
            } else if (length > 0 && dateTime.charAt(0) == '.') {
                dateTime = dateTime.substring(1);
            } else if (length > 0 && dateTime.charAt(0) == ' ') {
                dateTime = dateTime.substring(1);
            } else {
                break;
            }
        }

        while (true) {
            int length = dateTime.length();
            if (length == 0) {
                break;
            } else if (length > 0 && dateTime.charAt(length - 1) == ',') {
                dateTime = dateTime.substring(0, length - 1);
            } else if (length > 0 && dateTime.charAt(length - 1) == '.') {
                dateTime = dateTime.substring(0, length - 1);
            } else if (length > 0 && dateTime.charAt(length - 1) == ' ') {
                dateTime = dateTime.substring(0, length - 1);
            } else {
                break;
            }
        }

        // 日の後にスペース
        dateTime = dateTime.replace("日", "日 ");
        // Adds a space after the day character in Japanese-style dates. This replace then
        // collapses double spaces that this step or earlier replacements produced.
        dateTime = dateTime.replace("  ", " ");

        return dateTime;
    }

    /**
     * 時刻取得.
     * @return 時刻
     */
    public String getTimeString() {
        // Gives 24-hour hours, minutes and seconds as six digits with no separators.
        return getTimeString("HHmmss");
    }

    /**
     * 時刻取得.
     * パターンは、yyyyMMddHHmmss など参考参照
     * @param pattern パターン
     * @return 時刻
     */
    public String getTimeString(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        timeString = sdf.format(date).toString();
        return timeString;
    }

    /**
     * 日付と時刻(HHmmss)の数字文字列.
     * @return 日付と時刻の文字列
     */
    @Override
    public String toString() {
        // Digit-only date followed by the HHmmss digits. The date part follows the locale's field
        // order, so its layout varies with the locale.
        return getDateString(true) + getTimeString();
    }

    /**
     * 引数の文字列から数値以外の値を除去する.
     * @param text 文字列
     * @return 数値文字
     */
    private String getDigitString(String text) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0, size = text.length(); i < size; i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * 日付文字列に一致するパターン番号を取得する.
     * @param localeString 日付文字列
     * @return patternの番号。一致しない場合は-1
     */
    private int getPatternNumber(String localeString) {
        // Only the digits are compared, so the separators are ignored and padding decides between
        // the unpadded and padded entries. The first matching index wins, so when several entries
        // give the same digits, the earlier one is returned.
        String dateNumString = getDigitString(localeString);

        for (int i = 0, size = pattern.length; i < size; i++) {
            String dateString = new SimpleDateFormat(pattern[i]).format(date).toString();
            if (dateNumString.equals(dateString)) {
                return i;
            }
        }
        return -1;
    }
}
