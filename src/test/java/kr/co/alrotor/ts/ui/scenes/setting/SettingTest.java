/*
 * Robolectric tests of the settings screen: the language choice and the restart it triggers back
 * into home, the NFC switch, the terms link, the version label and the clear button. setUp marks
 * the terms as agreed before each test, and tearDown ends the process through Device so the next
 * test starts fresh. Screens are either built directly with open or reached by following the app
 * from AppIntro.
 */
package kr.co.alrotor.ts.ui.scenes.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AgreeTermsActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		// Set before any activity is built; clearResetsTheFlags later relies on this being true so
		// that its check for false shows a real reset.
		Prefs.setAgreeTerms(Device.app(), true);
	}

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	private static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void languageChangeRestartsIntoHomeInThatLanguage() throws Exception {
		// The intro controller is kept so the restart intent can later be handed to this same
		// AppIntro through newIntent.
		ActivityController<AppIntro> intro = Robolectric.buildActivity(AppIntro.class).setup();
		Device.follow(100);
		// The test expects HomeActivity to be reached within these 100 ms and 2000 ms steps after
		// the intro starts.
		HomeActivity home = Device.follow(2000);
		home.findViewById(R.id.tabBar).findViewById(R.id.setting).performClick();
		SettingActivity setting = Device.follow(100);
		// English must be the starting language, so tapping Korean below is a real change.
		assertTrue(((CheckButton) setting.findViewById(R.id.setting3_check_en)).isChecked());

		setting.findViewById(R.id.setting3_check_ko).performClick();
		// Choosing another language raises a confirmation dialog; the test confirms through the
		// negative button, and idle(0) then runs the work the click started before the assertions.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.idle(0);

		assertTrue(((CheckButton) setting.findViewById(R.id.setting3_check_ko)).isChecked());
		// The saved locale is read with the settings activity as the context, and the restart
		// intent must carry the RESTART extra set to true.
		assertEquals(Locale.KOREA, Prefs.getTouchLocaleSaved(setting));
		Intent restart = Device.nextStarted();
		assertTrue(restart.getBooleanExtra("kr.co.alrotor.ts.RESTART", false));

		// Delivering the restart to the running intro, rather than building a new one, checks that
		// an intro already on screen handles it and leads home again.
		intro.newIntent(restart);
		home = Device.follow(100);
		// Both labels are expected in Korean, which shows the saved locale took effect after the
		// restart.
		assertEquals("터치스타", ((TextView) home.findViewById(R.id.navi_title)).getText().toString());
		assertEquals("버전 1.0.0", ((TextView) home.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void nfcSwitchOpensWirelessSettings() {
		SettingActivity setting = open();
		// The switch starts unchecked; tapping it only opens the system NFC settings, which the
		// intent action proves.
		assertFalse(((CheckButton) setting.findViewById(R.id.setting2_check)).isChecked());

		setting.findViewById(R.id.setting2_check).performClick();
		assertEquals(Settings.ACTION_NFC_SETTINGS, Device.nextStarted().getAction());
	}

	@Test
	public void termsViewOpensTheTermsInViewOnlyMode() throws Exception {
		SettingActivity setting = open();
		setting.findViewById(R.id.setting4_view).performClick();

		AgreeTermsActivity terms = Device.follow(100);
		// term_mode false, where the default read here is true, marks view-only mode; the settings
		// screen must stay open underneath.
		assertFalse(terms.getIntent().getBooleanExtra("term_mode", true));
		assertFalse(setting.isFinishing());
	}

	@Test
	public void showsTheVersion() {
		// The settings label prefixes the version with "v ", unlike the Korean label on home.
		assertEquals("v 1.0.0", ((TextView) open().findViewById(R.id.setting5_ver)).getText().toString());
	}

	@Test
	public void clearResetsTheFlags() {
		// Every flag is first set to a non-default value, so each assertion after the clear shows
		// a reset: empty registration id and mcode, terms not agreed, push on, install not
		// reported.
		Prefs.setRegID(Device.app(), "reg");
		Prefs.setPush(Device.app(), false);
		Prefs.setOPGAppInstall(Device.app(), true);
		Prefs.setMCode(Device.app(), "2730.6.43");

		open().findViewById(R.id.setting_clear).performClick();

		assertEquals("", Prefs.getRegID(Device.app()));
		assertFalse(Prefs.isAgreeTerms(Device.app()));
		assertTrue(Prefs.isPush(Device.app()));
		assertFalse(Prefs.isOPGAppInstall(Device.app()));
		assertEquals("", Prefs.getMCode(Device.app()));
	}
}
