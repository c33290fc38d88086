/*
 * Checks that the etc notification helper posts a notice to the system notification manager with
 * the given ticker, text and open intent, and that it vibrates the device. It also checks that
 * remove cancels the notice under the same id. Robolectric shadows are used to read back the
 * notification and vibrator services.
 */
package kr.co.alrotor.ts.noti;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@After
	public void tearDown() throws Exception {
		// Runs after each test, whether it passed or failed, so the Device teardown is never
		// skipped.
		Device.endProcess();
	}

	@Test
	public void registPostsTheNoticeAndAlertsAndRemoveCancelsIt() throws Exception {
		Context app = Device.app();
		// Request code 0 and flags 0. The test only compares this object with the posted
		// contentIntent, so the exact flags do not matter here.
		PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, HomeActivity.class), 0);
		android.app.NotificationManager system = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationManager.Etc.regist(app, "New notice", "Sale today", open);

		// The notice is looked up by EtcId, so regist must post under that id. Any other id leaves
		// posted null, and the next line throws.
		Notification posted = shadowOf(system).getNotification(NotificationManager.Etc.EtcId);
		assertEquals("New notice", posted.tickerText.toString());
		// regist fixes the title itself; only the ticker and the text come from its arguments.
		assertEquals("TouchStar", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sale today", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_touchstar, posted.icon);
		assertEquals(open, posted.contentIntent);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration is checked again and again until the shadow vibrator reports 1000 ms,
		// within the 5000 ms allowance given to Device.await.
		assertTrue(Device.await(() -> shadowOf(vibrator).getMilliseconds() == 1000, 5000));

		NotificationManager.Etc.remove(app);
		// remove takes only the context, so it must cancel by the same EtcId that was used when
		// posting.
		assertNull(shadowOf(system).getNotification(NotificationManager.Etc.EtcId));
	}
}
