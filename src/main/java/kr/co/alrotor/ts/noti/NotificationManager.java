/*
 * Holds the app's shared ticker text and icon. The Etc group's regist posts a notification under
 * the fixed id -1 and then starts the sound and vibration alert, and remove cancels that
 * notification.
 */
package kr.co.alrotor.ts.noti;

import android.app.PendingIntent;
import android.content.Context;

import kr.co.alrotor.ts.R;

/**
 * 상태바에 Notification 셋팅하고 싱크하기 위한 아이디나 셋팅정보를 담고 있는 클래스들.
 */
public class NotificationManager {

	public static final String AlertString = "TouchStar";
	public static final int IconId = R.drawable.ic_touchstar;

	public static class Etc {
		/**
		 * regist and remove share this id, so a second regist replaces the first notification
		 * instead of adding another.
		 */
		public static final int EtcId = -1;

		public static void regist(Context context, String alert, String body, PendingIntent contentIntent) {
			NotificationBuilder.notify(context, NotificationManager.Etc.EtcId, NotificationManager.IconId, alert, NotificationManager.AlertString, body, 0, contentIntent);
			NotificationAlert.getInstance(context).startAlert();
		}

		public static void remove(Context context) {
			NotificationBuilder.notifyCancel(context, NotificationManager.Etc.EtcId);
		}
	}
}
