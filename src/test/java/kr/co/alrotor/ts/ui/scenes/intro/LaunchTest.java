/*
 * Follows the launch path from AppIntro through the splash to the terms screen or to Home. It also
 * checks three other starts: a splash closed early opens nothing, a restart intent restores the
 * saved locale and goes straight to Home, and FINISH_ALL ends the app without showing the splash.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	@Test
	public void firstRunGoesFromSplashToTerms() throws Exception {
		Robolectric.buildActivity(AppIntro.class).setup();

		Activity splash = Device.follow(100);
		assertTrue(splash instanceof SplashActivity);
		assertEquals("Version 1.0.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());

		// Without accepted terms, the splash leads to the terms screen within 2000 ms and finishes
		// itself.
		Activity terms = Device.follow(2000);
		assertTrue(terms instanceof AgreeTermsActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashGoesHomeOnceTermsAreAgreed() throws Exception {
		Prefs.setAgreeTerms(Device.app(), true);
		Robolectric.buildActivity(AppIntro.class).setup();

		assertTrue(Device.follow(100) instanceof SplashActivity);
		// Nothing starts in the first 1000 ms, yet Home has started by 2000 ms, so the splash
		// delay lies between the two.
		Device.idle(1000);
		assertNull("the splash waits splash_delay", Device.nextStarted());
		assertTrue(Device.follow(1000) instanceof HomeActivity);
	}

	@Test
	public void splashClosedBeforeItsDelayOpensNothing() {
		Prefs.setAgreeTerms(Device.app(), true);
		// The splash is destroyed right after it starts, before its delay runs out.
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();

		// 3000 ms is longer than the splash delay, so a timer that survived destroy would have
		// started something.
		Device.idle(3000);
		assertNull(Device.nextStarted());
	}

	@Test
	public void restartRestoresTheSavedLocaleAndOpensHome() throws Exception {
		Prefs.setAgreeTerms(Device.app(), true);
		// The saved locale differs from the current one, and the restart must copy it over.
		Prefs.setTouchLocaleSaved(Device.app(), Locale.JAPAN);
		Intent restart = new Intent(Device.app(), AppIntro.class)
				.putExtra("kr.co.alrotor.ts.RESTART", true)
				.putExtra("kr.co.alrotor.ts.FINISH_ALL", false);
		Robolectric.buildActivity(AppIntro.class, restart).setup();

		assertEquals(Locale.JAPAN, Prefs.getTouchLocale(Device.app()));
		assertTrue(Device.follow(100) instanceof HomeActivity);
	}

	@Test
	public void finishAllEndsTheApp() {
		Intent exit = new Intent(Device.app(), AppIntro.class).putExtra("kr.co.alrotor.ts.FINISH_ALL", true);
		Activity intro = Robolectric.buildActivity(AppIntro.class, exit).setup().get();

		// FINISH_ALL true makes AppIntro finish during setup.
		assertTrue(intro.isFinishing());
		Device.idle(100);
		assertNull("no splash on exit", Device.nextStarted());
	}
}
