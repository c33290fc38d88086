/*
 * Checks that the settings screen's push switch sends the new setting to a local CP server and
 * updates the stored flag only on success. setUp stores the identifiers the request needs and
 * starts a server that knows one member. The tap helper clicks the switch and waits for the result
 * toast.
 */
package kr.co.alrotor.ts.net;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.ui.scenes.setting.SettingActivity;
import kr.co.alrotor.ts.utils.Prefs;
import touchstar.servers.CpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CpPushSettingTest {
	private CpServer cp;

	@Before
	public void setUp() throws Exception {
		// The stored mcode keeps its urn:mcode:id: prefix, while the server's member list and the
		// request use the bare form.
		Prefs.setAgreeTerms(Device.app(), true);
		Prefs.setRegID(Device.app(), "reg-1");
		Prefs.setSecID(Device.app(), "sec-1");
		Prefs.setMCode(Device.app(), "urn:mcode:id:2730.6.43.1.77");
		Prefs.setPush(Device.app(), true);
		// The server is built with the app's cp_key and the one mcode it accepts.
		cp = new CpServer(Device.app().getString(R.string.cp_key), Arrays.asList("2730.6.43.1.77")).start();
	}

	@After
	public void tearDown() throws Exception {
		// The finally block stops the server even if ending the process throws.
		try {
			Device.endProcess();
		} finally {
			cp.stop();
		}
	}

	private static String tap(SettingActivity setting) throws Exception {
		ShadowToast.reset();
		setting.findViewById(R.id.setting1_check).performClick();
		// Waits up to 10 seconds of real time for the toast that reports the server's answer.
		Device.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void switchChangesTheSettingOnTheCpServer() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckButton push = (CheckButton) setting.findViewById(R.id.setting1_check);
		// The switch starts on because the push flag was stored as on.
		assertTrue(push.isChecked());

		assertEquals(setting.getString(R.string.cp_success), tap(setting));

		// The first request carries the switched-off value "N", the stored identifiers, the mcode
		// with its prefix removed, and device type "2".
		Map<String, String> request = cp.requests().get(0);
		assertEquals("N", request.get("push_set_yn"));
		assertEquals("reg-1", request.get("token_id"));
		assertEquals("sec-1", request.get("secure_id"));
		assertEquals("2730.6.43.1.77", request.get("mcode"));
		assertEquals("2", request.get("device_type"));
		assertFalse(Prefs.isPush(setting));
		assertFalse(push.isChecked());

		// A second tap turns the setting back on with "Y".
		assertEquals(setting.getString(R.string.cp_success), tap(setting));
		assertEquals("Y", cp.requests().get(1).get("push_set_yn"));
		assertTrue(Prefs.isPush(setting));
	}

	@Test
	public void unknownMemberKeepsTheSetting() throws Exception {
		// An mcode with no prefix that is missing from the server's list is refused with the G301
		// message. Both the flag and the switch stay on.
		Prefs.setMCode(Device.app(), "2730.6.43.1.99");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		assertEquals(setting.getString(R.string.cp_err_g301), tap(setting));
		assertTrue(Prefs.isPush(setting));
		assertTrue(((CheckButton) setting.findViewById(R.id.setting1_check)).isChecked());
	}
}
