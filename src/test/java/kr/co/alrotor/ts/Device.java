package kr.co.alrotor.ts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;

import com.wellevik.lib.PushApis;

import kr.co.alrotor.ts.ktnfc.NFCManager;
import kr.co.alrotor.ts.ktqr.CameraManager;
import kr.co.alrotor.ts.net.HTTPManager;
import kr.co.alrotor.ts.noti.NotificationBuilder;
import kr.co.alrotor.ts.pns.PNSManager;
import touchstar.host.Host;

/**
 * Test helper: the Robolectric device's main loop and the screens the program starts.
 */
public final class Device {
	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main loop for the given time (delayed messages included). */
	public static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity the program started, or null. */
	public static Intent nextStarted() {
		return Shadows.shadowOf(app()).getNextStartedActivity();
	}

	/** Runs the main loop until the condition holds or the time is up; the condition's last value. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			idle(0);
		}
		return true;
	}

	/** Whether the app logged the message under its tag (Tracer, with debug on). */
	public static boolean logged(String message) {
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("TouchStar")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main loop while the given real time passes, for work on other threads to land. */
	public static void settle(long millis) throws Exception {
		await(() -> false, millis);
	}

	/** Follows the program to the next screen it starts (within the time), and starts it. */
	public static <T extends Activity> T follow(long millis) throws ClassNotFoundException {
		Intent next = nextStarted();
		for (long waited = 0; next == null && waited < millis; waited += 100) {
			idle(100);
			next = nextStarted();
		}
		return next == null ? null : Host.<T>start(next);
	}

	/**
	 * Ends the app's process after a test, as the device would: the push client stops, the
	 * exit's process killer ends with the process, and the singletons a new process starts without
	 * are dropped (Robolectric keeps static fields from test to test).
	 */
	@SuppressWarnings("deprecation")
	public static void endProcess() throws Exception {
		Object push = take(PushApis.class, "ref");
		if (push != null) {
			((PushApis) push).stop();
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Process Killer".equals(thread.getName())) {
				try {
					thread.stop(); // the process it waits to kill is this test JVM
				} catch (UnsupportedOperationException newerJdk) {
					// JDK 20 and later cannot stop it; it polls on until the test run ends
				}
			}
		}
		take(PNSManager.class, "instance");
		take(NFCManager.class, "instance");
		take(HTTPManager.class, "manager");
		take(CameraManager.class, "cameraManager");
		take(NotificationBuilder.class, "nm");
		kr.co.alrotor.ts.trace.Tracer.setDebug(false);
	}

	private static Object take(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(null);
		field.set(null, null);
		return value;
	}
}
