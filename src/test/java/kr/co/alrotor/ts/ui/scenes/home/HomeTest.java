/*
 * Drives HomeActivity with Robolectric: the pager and its indicator, the buttons on the third
 * page, the tab bar, the NFC-off and exit dialogs, and the network toasts. Tests read their
 * results from the next started intent, the latest dialog or toast, and view selection.
 * Device.idle lets delayed start steps run. Several tests first drop the intent started while Home
 * opened, so the later assertion sees only the intent the click caused.
 */
package kr.co.alrotor.ts.ui.scenes.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ktqr.QRScanActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;
import kr.co.alrotor.ts.ui.scenes.setting.SettingActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		// Every test starts with the terms marked as accepted.
		Prefs.setAgreeTerms(Device.app(), true);
	}

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	private static HomeActivity open() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Home as recreated after its first start: the start steps run after the splash delay. */
	private static HomeActivity reopen() {
		Bundle saved = new Bundle();
		saved.putBoolean("extrasAlreadyUsed", true);
		// create and postCreate both receive the bundle, which setup() would pass as null.
		return Robolectric.buildActivity(HomeActivity.class).create(saved).start().postCreate(saved).resume().visible().get();
	}

	private static void nfc(boolean enabled) {
		// Declares the NFC feature first so that an adapter exists to enable or disable.
		shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(Device.app())).setEnabled(enabled);
	}

	private static String startedAction() {
		Intent next = Device.nextStarted();
		// Returns null when nothing was started, otherwise the action if one is set or else the
		// target class name. This lets settings screens and activities be compared the same way.
		return next == null ? null : next.getAction() != null ? next.getAction() : next.getComponent().getClassName();
	}

	@Test
	public void indicatorFollowsThePager() {
		HomeActivity home = open();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		ViewGroup indicator = (ViewGroup) home.findViewById(R.id.pageIndicator);

		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, indicator.getChildCount());
		// The first page is selected after start.
		assertTrue(indicator.getChildAt(0).isSelected());

		pager.setCurrentItem(2);
		assertTrue(indicator.getChildAt(2).isSelected());
		assertFalse(indicator.getChildAt(0).isSelected());
	}

	@Test
	public void thirdPageOpensWirelessSettingsAndTheQrScreen() {
		HomeActivity home = open();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		Device.nextStarted();

		pager.findViewById(R.id.nfc).performClick();
		assertEquals(Settings.ACTION_NFC_SETTINGS, startedAction());

		pager.findViewById(R.id.qr).performClick();
		// Runs posted work before the started intent is read.
		Device.idle(0);
		assertEquals(QRScanActivity.class.getName(), startedAction());
	}

	@Test
	public void tabBarMovesBetweenScenes() {
		HomeActivity home = open();
		View tabs = home.findViewById(R.id.tabBar);
		assertTrue(tabs.findViewById(R.id.home).isSelected());
		assertSame(tabs, home.getGroundTabBar());
		assertSame(home.findViewById(R.id.titleBar), home.getTopNaviBar());
		Device.nextStarted();

		tabs.findViewById(R.id.home).performClick();
		Device.idle(0);
		assertNull("home is the current scene", Device.nextStarted());

		tabs.findViewById(R.id.qr).performClick();
		Device.idle(0);
		assertEquals(QRScanActivity.class.getName(), startedAction());

		tabs.findViewById(R.id.setting).performClick();
		Device.idle(0);
		assertEquals(SettingActivity.class.getName(), startedAction());

		tabs.findViewById(R.id.exit).performClick();
		// The exit tab does not leave at once; it shows a dialog first.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void nfcOffDialogLeadsToWirelessSettings() {
		HomeActivity home = open();
		Device.nextStarted();
		// The NFC check runs after a delay that 600 ms covers. Without nfc(true), NFC counts as
		// off.
		Device.idle(600);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.alert_nfc_setting_msg), shadowOf(dialog).getMessage().toString());
		// The negative button is the one that leads to the NFC settings.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.idle(0);
		assertEquals(Settings.ACTION_NFC_SETTINGS, startedAction());
	}

	@Test
	public void nfcOffDialogIsNotShownOnceHomeHasFinished() {
		open().finish();
		// Same delay, but Home has already finished, so no dialog may appear.
		Device.idle(600);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nfcOnShowsNoDialogAndSelectsTheNfcButton() {
		nfc(true);
		HomeActivity home = open();
		Device.idle(600);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		// With NFC on, the NFC button on the third page is shown as selected.
		assertTrue(pager.findViewById(R.id.nfc).isSelected());
	}

	@Test
	public void networkToasts() {
		reopen();
		// 1000 ms lets the delayed start steps show their toast. The default shadow network gives
		// the warning_3g text.
		Device.idle(1000);
		assertEquals(Device.app().getString(R.string.warning_3g), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next reopen shows no_network instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		reopen();
		Device.idle(1000);
		assertEquals(Device.app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksBeforeExiting() {
		HomeActivity home = open();
		Device.nextStarted();

		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.alert_exit_msg), shadowOf(dialog).getMessage().toString());
		// The positive button keeps the app open: the dialog closes and Home stays.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle(0);
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button exits: Home finishes and AppIntro is started with FINISH_ALL set to
		// true.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.idle(0);
		assertTrue(home.isFinishing());
		Intent exit = Device.nextStarted();
		assertEquals(AppIntro.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("kr.co.alrotor.ts.FINISH_ALL", false));
	}
}
