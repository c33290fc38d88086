package kr.co.alrotor.ts.ui.scenes.intro;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunGoesFromSplashToTerms() throws Exception {
		Robolectric.buildActivity(AppIntro.class).setup();

		Activity splash = Device.follow(100);
		assertTrue(splash instanceof SplashActivity);
		assertEquals("Version 1.0.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());

		Activity terms = Device.follow(2000);
		assertTrue(terms instanceof AgreeTermsActivity);
		assertTrue(splash.isFinishing());
	}
}
