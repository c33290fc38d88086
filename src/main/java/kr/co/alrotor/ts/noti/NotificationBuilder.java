/*
 * Posts and cancels status bar notifications through the notification system service, which is
 * fetched on first use and cached in a static field. notify builds a notification from the icon,
 * ticker text, title, body and tap intent, adds default lights and auto-cancel, and posts it under
 * id. notifyCancel removes the notification with that id.
 */
package kr.co.alrotor.ts.noti;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * 상태바에 Notification(알림아이콘 status bar icon)을 세팅하고 동기화하기 위한 클래스
 */
public class NotificationBuilder {
	private static android.app.NotificationManager nm;

	public static void notify(Context context, int id, int icon_id, String alert, String title, String body, int count, PendingIntent notificationIntent) {

		android.app.NotificationManager nm = getInstance(context);
		Notification notification = new Notification(icon_id, alert, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_LIGHTS; //알림 꾸미기
		notification.flags |= Notification.FLAG_AUTO_CANCEL; //탭(contentIntent) 이후 상태바에서 사라지도록 셋팅

		// A count of zero or less leaves number unset, so no count is shown.
		if(count > 0) {
			notification.number = count;
		}
		notification.setLatestEventInfo(context, title, body, notificationIntent);

		// Posting again with the same id replaces the earlier notification.
		nm.notify(id, notification);
	}

	public static void notifyCancel(Context context, int id) {

		android.app.NotificationManager nm = getInstance(context);
		nm.cancel(id);
	}

	private static android.app.NotificationManager getInstance(Context context) {
		if(nm == null) {
			nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		return nm;
	}


}
