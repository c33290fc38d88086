package touchstar.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.pns.service.PNSService;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;
import kr.co.alrotor.ts.utils.Prefs;
import touchstar.servers.CpServer;
import touchstar.servers.OpgServer;
import touchstar.servers.PushServer;

/**
 * Host stand-in: starts the program as a device would. Robolectric is the device here; this starts
 * the stand-in servers, gives the device its phone identity, runs the launcher activity
 * (AppIntro), starts every screen and service the program asks for, and prints what each screen
 * shows and what the push client hears. On the first run the splash leads to the terms screen; the
 * user agrees to all terms there, which leads home, where the push client registers and the push
 * stand-in sends one message.
 *
 * Run: mvn -q test -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {


	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer push;
	private OpgServer opg;
	private CpServer cp;
	private Activity current;
	private int toastsSeen;
	private int logsSeen;

	@Test
	public void start() throws Exception {
		push = new PushServer(PushServer.PUSH_PORT, Arrays.asList(app.getString(R.string.kpns_cpid)),
				Collections.singletonMap("title", "Welcome to TouchStar")).start();
		opg = new OpgServer(app.getString(R.string.opg_cpid), app.getString(R.string.opg_authkey)).start();
		cp = new CpServer(app.getString(R.string.cp_key), Collections.<String>emptyList()).start();
		Host.givePhoneIdentity(app);
		Tracer.setDebug(true);

		show(Robolectric.buildActivity(AppIntro.class).setup().get());
		follow(Duration.ofSeconds(3));

		System.out.println("user: taps \"Agree to all\", then OK");
		current.findViewById(R.id.terms_all_check).performClick();
		current.findViewById(R.id.terms_agree).performClick();
		follow(Duration.ofSeconds(10));
		System.out.println("push registration id: " + Prefs.getRegID(app) + ", install reported: " + Prefs.isOPGAppInstall(app));

		System.out.println("user: taps Settings, then Push");
		current.findViewById(R.id.tabBar).findViewById(R.id.setting).performClick();
		follow(Duration.ofSeconds(1));
		current.findViewById(R.id.setting1_check).performClick();
		follow(Duration.ofSeconds(3));
	}

	@After
	public void stop() {
		for (Object server : new Object[] { push, opg, cp }) {
			if (server instanceof PushServer) ((PushServer) server).stop();
			if (server instanceof OpgServer) ((OpgServer) server).stop();
			if (server instanceof CpServer) ((CpServer) server).stop();
		}
	}

	/**
	 * Runs the main loop for the given time, starting each screen and service the program asks for.
	 */
	private void follow(Duration time) throws Exception {
		long end = System.currentTimeMillis() + time.toMillis();
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next;
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				launch(next);
			}
			while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
				Robolectric.buildService(PNSService.class, next).create().startCommand(0, 1);
			}
			printEvents();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void launch(Intent intent) {
		if (intent.getComponent() == null) {
			System.out.println("(" + intent + " is for another app)");
			return;
		}
		try {
			show(Host.start(intent));
		} catch (ClassNotFoundException e) {
			System.out.println("(" + intent + " is for another app)");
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

	/** New toasts, and what the push client and service report. */
	private void printEvents() {
		if (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TouchStar");
		for (; logsSeen < logs.size(); logsSeen++) {
			String message = logs.get(logsSeen).msg;
			if (message.startsWith("onPNS") || message.startsWith(">> PNSService::on")) {
				System.out.println("push: " + message);
			}
		}
	}
}
