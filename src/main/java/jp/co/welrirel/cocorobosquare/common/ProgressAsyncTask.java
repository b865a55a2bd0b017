/*
 * Runs a subclass's work on a background thread while a progress dialog is shown. The constructor
 * builds the dialog with a message from a string resource. onPreExecute shows the dialog and calls
 * preReaction, doInBackground returns mainReaction's result, and onPostExecute dismisses the
 * dialog and passes that result to postReaction. The three AsyncTask callbacks are final, so
 * subclasses act only through the four abstract hooks. Cancelling through the dialog or through
 * cancel() calls cancelReaction before the task is cancelled.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

/**
 *プログレスダイアログを表示するAsyncTask。
 *
 */
public abstract class ProgressAsyncTask extends AsyncTask<Void, Void, Object> {
	/**
	 * プログレスダイアログ。
	 */
	ProgressDialog progressDialog;
	/**
	 * プログレスダイアログに出すメッセージ。
	 */
	private String message;
	/**
	 * Handler。
	 */
	private Handler handle;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param textId メッセージのテキストID
     */
	public ProgressAsyncTask(Context context, int textId) {
        this.message = context.getResources().getString(textId);
        // The Handler binds to the constructing thread's looper. setDialogMessage posts to it, so
        // the dialog is updated on that thread even when called from mainReaction.
        this.handle  = new Handler();
        this.createProgressDialog(context);
    }

	/**
	 * {@inheritDoc}.
	 */
    @Override
    protected final void onPreExecute() {
        progressDialog.show();
        preReaction();
    }

	/**
	 * {@inheritDoc}.
	 */
    @Override
    protected final Object doInBackground(Void... params) {
        return mainReaction();
    }

	/**
	 * {@inheritDoc}.
	 */
    @Override
    protected final void onPostExecute(Object result) {
        // After a cancel both the dismissal and postReaction are skipped.
        if (!isCancelled()) {
            this.quitProgressDialog();
            postReaction(result);
        }
    }

    /**
     * プログレスダイアログを生成。
     *
     * @param context コンテキスト
     */
    private final void createProgressDialog(Context context) {
		if (progressDialog == null) {
		    progressDialog = new ProgressDialog(context);
		    progressDialog.setMessage(message);
		}
    }

    /**
     * ProgressDialogのキャンセル可を設定するメソッド。
     * @param isCancelable キャンセル可を許可する　or しない
     * @param buttonText キャンセルボタンの表示文字列
     *
     */
	public final void setCancelable(boolean isCancelable,String buttonText){
		// progressDialog is used directly, so this must be called before the task ends or is
		// cancelled, since quitProgressDialog then sets it to null. Both the negative button and a
		// dialog cancel run cancelReaction and then cancel(true).
		progressDialog.setCancelable(isCancelable);
		if(isCancelable){
			 progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		               cancelReaction();
		               cancel(true);
		            }
		        });
			 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface arg0) {
				        cancelReaction();
				        cancel(true);
				    }
				});
		}
	}

    /**
     * タスクの中断を設定。
     */
	public void cancel(){
		this.cancelReaction();
		// Passing true lets AsyncTask interrupt mainReaction if it is running; the dialog is then
		// dismissed and dropped.
		this.cancel(true);
		this.quitProgressDialog();
	}

	/**
	 * プログレスダイアログを終了。
	 */
    private final void quitProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }
            // Setting the field to null makes a second call do nothing.
            progressDialog = null;
        }
    }

    /**
     * プログレスダイアログのメッセージ書換処理。
     *
     * @param message メッセージ
     */
    public void setDialogMessage(final String message) {
    	// Null or empty messages are ignored.
    	if (message != null && message.length() != 0) {
        	if (handle != null) {
        		handle.post(new Runnable() {
        			@Override
        			public void run() {
        				// A task cancelled or finished meanwhile has dropped its dialog.
        				if (progressDialog != null) {
        					progressDialog.setMessage(message);
        				}
        			}
        		});
        	}
    	}
    }

    /**
     * AsyncTaskの "onPreExecute"タイミングで呼ばれる処理。
     */
	public abstract void preReaction();

	/**
	 * AsyncTaskの "doInBackground"タイミングで呼ばれる処理。
	 * @return Object
	 */
	public abstract Object mainReaction();

	/**
	 * AsyncTaskの "onPostExecute"タイミングで呼ばれる処理。
	 *
	 * @param object object
	 */
	public abstract void postReaction(Object object);

    /**
     * AsyncTaskの "cancel"タイミングで呼ばれる処理。
     */
	public abstract void cancelReaction();

}
