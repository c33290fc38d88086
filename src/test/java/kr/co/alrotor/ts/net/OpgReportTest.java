/*
 * Checks the one-time install report the home screen sends to a local OPG server after push
 * registration. Each test starts the push server, the OPG server, both or neither, and then waits
 * for the stored install flag or the server's recorded forms.
 */
package kr.co.alrotor.ts.net;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;
import touchstar.host.Host;
import touchstar.servers.OpgServer;
import touchstar.servers.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpgReportTest {
	private PushServer push;
	private OpgServer opg;

	@Before
	public void setUp() {
		// Gives the simulated phone an identity before any screen starts.
		Host.givePhoneIdentity(Device.app());
		Prefs.setAgreeTerms(Device.app(), true);
	}

	@After
	public void tearDown() throws Exception {
		// The servers are null in tests that do not start them, so each is stopped only if
		// present.
		try {
			Device.endProcess();
		} finally {
			if (push != null) push.stop();
			if (opg != null) opg.stop();
		}
	}

	private static String string(int id) {
		return Device.app().getString(id);
	}

	@Test
	public void registrationIdIsReportedOnce() throws Exception {
		// The push server on its fixed port accepts the app's kpns cpid.
		push = new PushServer(PushServer.PUSH_PORT, Arrays.asList(string(R.string.kpns_cpid)), Collections.<String, String>emptyMap()).start();
		opg = new OpgServer(string(R.string.opg_cpid), string(R.string.opg_authkey)).start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Waits up to 15 seconds for the registration and the report to set the install flag.
		assertTrue(Device.await(() -> Prefs.isOPGAppInstall(Device.app()), 15000));
		// The form carries the OPG credentials, the service name AndroidAppInstall, the kpns cpid
		// as user and the stored registration id as device.
		Map<String, String> form = opg.reports().get(0);
		assertEquals(string(R.string.opg_cpid), form.get("CP_ID"));
		assertEquals(string(R.string.opg_authkey), form.get("AUTH_KEY"));
		assertEquals("AndroidAppInstall", form.get("SVCBEAN"));
		assertEquals(string(R.string.opg_appid), form.get("APP_ID"));
		assertEquals(string(R.string.kpns_cpid), form.get("USER_ID"));
		assertEquals(Prefs.getRegID(home), form.get("DEVICE_ID"));
		assertEquals(string(R.string.opg_push_type), form.get("PUSH_TYPE"));

		// A second registration success after the flag is set must send no new report.
		home.onPNSRegisterSuccess(Prefs.getRegID(home));
		Device.settle(1000);
		assertEquals(1, opg.reports().size());
	}

	@Test
	public void refusedReportLeavesTheFlagDown() throws Exception {
		// The server is given a different auth key, so it records the report and refuses it.
		opg = new OpgServer(string(R.string.opg_cpid), "another key").start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.onPNSRegisterSuccess("reg-1");

		assertTrue(Device.await(() -> opg.reports().size() == 1, 5000));
		Device.settle(1000);
		// A refused report leaves the install flag down.
		assertFalse(Prefs.isOPGAppInstall(home));
	}

	/**
	 * With no servers running, the report fails, yet the registration id passed in is still
	 * stored.
	 */
	@Test
	public void noServerChangesNothing() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.onPNSRegisterSuccess("reg-1");
		Device.settle(1000);

		assertFalse(Prefs.isOPGAppInstall(home));
		assertEquals("reg-1", Prefs.getRegID(home));
	}
}
