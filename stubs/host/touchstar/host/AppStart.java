package touchstar.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;

/**
 * Host stand-in: starts the program as a device would. Robolectric is the device here; this runs
 * the launcher activity (AppIntro), starts every screen the program asks for, and prints what each
 * one shows. On the first run the splash leads to the terms screen; the user agrees to all terms
 * there, which leads home.
 *
 * Run: mvn -q test -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity current;

	@Test
	public void start() {
		show(Robolectric.buildActivity(AppIntro.class).setup().get());
		follow(Duration.ofSeconds(3));

		System.out.println("user: taps \"Agree to all\", then OK");
		current.findViewById(R.id.terms_all_check).performClick();
		current.findViewById(R.id.terms_agree).performClick();
		follow(Duration.ofSeconds(3));
	}

	/**
	 * Runs the main loop for the given time, starting each screen the program asks for.
	 */
	private void follow(Duration time) {
		long end = System.currentTimeMillis() + time.toMillis();
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next;
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				launch(next);
			}
		} while (System.currentTimeMillis() < end);
		printToasts();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
			if (!screen.get().isFinishing()) {
				// a screen that finishes in onCreate is not started, as on a device
				screen.start().postCreate(null).resume().visible();
			}
			show(screen.get());
		} catch (ClassNotFoundException e) {
			System.out.println("(" + intent + " leaves the program)");
		}
	}

	private void show(Activity activity) {
		current = activity;
		StringBuilder text = new StringBuilder();
		describe(activity.getWindow().getDecorView(), text);
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + ": " + text);
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append('[').append(((TextView) view).getText()).append("] ");
		} else if (view instanceof ImageButton && view.getContentDescription() != null) {
			text.append('[').append(view.getContentDescription()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private int toastsSeen;

	private void printToasts() {
		if (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
