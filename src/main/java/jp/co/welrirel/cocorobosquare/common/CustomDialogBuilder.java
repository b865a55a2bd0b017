/*
 * Extends AlertDialog.Builder with helpers that set a blank-titled info or alert message and
 * attach OK and Cancel buttons, with labels from string resources, to a single-method
 * OnReactionListener. A back-key cancel is forwarded to the same kind of listener.
 * createBackModeSelectDialog maps a CGI status code to an alert message and makes both OK and
 * cancel start ModeSelectActivity and finish the current screen. For that dialog the context given
 * to the constructor must be an Activity, since it is cast to one.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.welrirel.cocorobosquare.ModeSelectActivity;
import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.cgiapi.CocoroboCGIApi;

/**
 * ダイアログビルダー.
 * 
 *
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    /** Context. **/
    private Context context;

    /**
     * Constractor.
     * @param context Context
     */
    public CustomDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * @param message メッセージ
     */
    public void setMessage(String message) {
        // A single space is not an empty title, so the dialog keeps its title area, which is where
        // the icon set below is drawn.
        setTitle(" ");
        super.setMessage(message);
        super.setIcon(android.R.drawable.ic_dialog_info);
    }

    /**
     * アラートメッセージ
     * 
     * @param message アラート用
     */
    public void setAlertMessage(String message) {
        setIconAttribute(android.R.attr.alertDialogIcon);
        setTitle(" ");
        super.setMessage(message);
    }

    /**
     * @param listener
     */
    public void setPositiveButton(final OnReactionListener listener) {
        String text = context.getResources().getString(R.string.alert_ok);
        super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener is allowed. The button still closes the dialog but runs nothing.
                if (listener != null) {
                    listener.reaction();
                }
            }
        });
    }
    
    /**
     * @param listener
     */
    public void setNegativeButton(final OnReactionListener listener) {
        String text = context.getResources().getString(R.string.alert_cancel);
        super.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.reaction();
                }
            }
        });
    }
    
    /**
     * BACKボタンでCancelした時のアクションを登録.
     * @param listener リスナ.
     */
    public void setOnCancelListener(final OnReactionListener listener) {
        // This runs when the dialog is cancelled, for example with the back key, and not when a
        // button closes it. The back key is therefore handled separately from the buttons.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.reaction();
                }
            }
        });
    }
    
    /**
     * Cocoro box CGIからのレスポンスステータスコードより、メッセージを出すダイアログ作成.
     * @param status ステータスコード.
     * @return ダイアログ.
     */
    public AlertDialog createBackModeSelectDialog(int status) {
        // Starts with the generic error text, so any status not listed also shows it through the
        // default branch. The UID, not-logged-in and other-error cases set that same text
        // explicitly.
        int messageId = R.string.alert_other_error;
        switch (status) {
        case CocoroboCGIApi.CODE_UID_ERROR:
            messageId = R.string.alert_other_error;
            break;
        case CocoroboCGIApi.CODE_PASSWORD_ERROR:
            messageId = R.string.alert_illegal_password;
            break;
        case CocoroboCGIApi.CODE_ALREADY_LOGIN:
            messageId = R.string.alert_someone_already_loggedin;
            break;
        case CocoroboCGIApi.CODE_NOT_LOGIN:
            messageId = R.string.alert_other_error;
            break;
        case CocoroboCGIApi.CODE_CGI_RESERVED:
            messageId = R.string.alert_cgi_block_mode;
            break;
        case CocoroboCGIApi.CODE_OTHER_ERROR:
            messageId = R.string.alert_other_error;
            break;
        case CocoroboCGIApi.CODE_PAIRING_FAILED:
            messageId = R.string.alert_failed_pairing;
            break;
        case CocoroboCGIApi.CODE_RES_FAILED:
            messageId = R.string.alert_res_failed;
            break;
        case CocoroboCGIApi.CODE_GET_NO_PHOTO_ERROR:
            messageId = R.string.home_observe_alert_get_no_picture;
            break;
        case CocoroboCGIApi.CODE_GET_ANY_PHOTO_ERROR:
            messageId = R.string.home_observe_alert_get_any_picture;
            break;
        case CocoroboCGIApi.CODE_TIME_OUT:
            messageId = R.string.alert_not_response;
            break;
        default:
            break;
        }
        
        String alert = context.getResources().getString(messageId);
        setAlertMessage(alert);

        // One listener serves both the OK button and cancel, so the user returns to mode selection
        // whether they tap OK or back out. CLEAR_TOP with SINGLE_TOP reuses an existing
        // ModeSelectActivity in the task instead of stacking a new one.
        OnReactionListener l = new OnReactionListener() {
            @Override
            public void reaction() {
                // エラーコードによらず、モード選択に戻す
                Intent intent = new Intent(context, ModeSelectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity) context).startActivity(intent);
                ((Activity) context).finish();
            }
        };
        setPositiveButton(l);
        setOnCancelListener(l);

        // create() only builds the dialog, so the caller still has to show it.
        return create();
    }

    /**
     * 選択肢リスナ.
     * 
     *
     */
    public interface OnReactionListener {
        void reaction();
    }
}
