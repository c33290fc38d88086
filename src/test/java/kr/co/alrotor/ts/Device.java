package kr.co.alrotor.ts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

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

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Follows the program to the next screen it starts (within the time), and starts it. */
	public static <T extends Activity> T follow(long millis) throws ClassNotFoundException {
		Intent next = nextStarted();
		for (long waited = 0; next == null && waited < millis; waited += 100) {
			idle(100);
			next = nextStarted();
		}
		return next == null ? null : Device.<T>start(next);
	}
}
