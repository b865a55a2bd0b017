/*
 * Posts one status-bar notification whose ticker and title are the given message, after clearing
 * this app's earlier notifications.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.cocorobosquare.R;

/**
 * Notificationを表示するクラス。
 */
public class Ticker {
	/** Context. */
	private Context context;
	/** NotificationManager. */
	private NotificationManager notificationManager;

	/**
	 * このクラスの初期化。
	 * @param context Activityのcontext
	 */
	public Ticker(Context context){
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Notificationを表示する為のメソッド。
	 * @param message メッセージ
	 * @param isOnGoing 通知を消せないようにするか
	 */
	public void showNotification(String message,boolean isOnGoing){
		notificationManager.cancelAll();
		Notification.Builder builder = new Notification.Builder(context);
		// ステータスバーに表示されるテキスト
		builder.setTicker(message);
		// アイコン
		builder.setSmallIcon(R.drawable.notification_icon);
		// 通知パネルに表示されるタイトル
		builder.setContentTitle(message);
		// 通知パネルに表示されるメッセージ本文
		builder.setContentText("");

		builder.setWhen(System.currentTimeMillis());
		if(isOnGoing){
			//通知消せないよ！
			builder.setOngoing(true);
		}else{
			builder.setOngoing(false);
		}
		// Auto-cancel removes the notification when it is tapped; an ongoing one cannot be swiped
		// away.
		builder.setAutoCancel(true);
		// タップ完了時はとりあえず何もしない
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.getNotification();
		// 通知
		notificationManager.notify(R.string.app_name, notification);
		// A non-ongoing notification is removed again right after it is posted.
		if(!isOnGoing){
			notificationManager.cancelAll();
		}
	}

	/**
	 * 表示された通知を全て消すメソッド。
	 */
	public void cancelAll(){
		notificationManager.cancelAll();
	}
}
