/*
 * Runs the app's push client against a local PushServer on PushServer.PUSH_PORT. It checks
 * registration, message delivery and acknowledgement, refusal, closing, state queries, stop and
 * reconnect. Each test starts a server that accepts a given list of CP ids, then either opens
 * HomeActivity, which starts the client, or starts the push library directly with a recording
 * handler. Outcomes are read from the server, from Prefs and from traced log lines, which is why
 * setUp turns on debug tracing. The server is kept in a field so that tearDown can stop it.
 */
package kr.co.alrotor.ts.pns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wellevik.lib.PushApis;
import com.wellevik.lib.pushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.alrotor.ts.App;
import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;
import touchstar.host.Host;
import touchstar.servers.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String CP = "TOUCHSTAR01";
	private static final String PKG = "kr.co.alrotor.ts";

	private PushServer server;

	@Before
	public void setUp() {
		// Gives the device the phone identity that the server later knows it by, as Host.IMEI.
		Host.givePhoneIdentity(Device.app());
		// Sets the accepted-terms flag before any test builds HomeActivity.
		Prefs.setAgreeTerms(Device.app(), true);
		Tracer.setDebug(true);
	}

	@After
	public void tearDown() throws Exception {
		// The finally block stops the server even when endProcess throws, so the port is free for
		// the next test.
		try {
			Device.endProcess();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void serve(String... cpIds) throws Exception {
		// Only the list of accepted CP ids changes between tests; the map is always empty. start
		// returns the PushServer that is kept in the field.
		server = new PushServer(PushServer.PUSH_PORT, Arrays.asList(cpIds), Collections.<String, String>emptyMap()).start();
	}

	/**
	 * Builds an ordered map from alternating keys and values. For example,
	 * ("title","Sale","body","x") gives {title=Sale, body=x}. An odd number of arguments makes the
	 * last key read past the array and throw.
	 */
	private static Map<String, String> pairs(String... keysAndValues) {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			pairs.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return pairs;
	}

	@Test
	public void homeConnectsRegistersAndSavesTheRegistrationId() throws Exception {
		serve(CP);
		Robolectric.buildActivity(HomeActivity.class).setup();

		// Status 1 with this detail is the connected report that Home's listener traces.
		assertTrue(Device.await(() -> Device.logged("onPNSServiceStatus [1] connected with server"), 10000));
		// The registration id is awaited separately from the connection. An empty string means no
		// id has been saved yet.
		assertTrue(Device.await(() -> Prefs.getRegID(Device.app()).length() > 0, 10000));
		String regId = Prefs.getRegID(Device.app());
		// The id saved in Prefs and the one in the app's user info must agree.
		assertEquals(regId, App.getUserInfo().getRegistrationId());
		assertTrue(server.isConnected(Host.IMEI));
	}

	@Test
	public void pushedMessageReachesTheAppAndIsAcknowledged() throws Exception {
		serve(CP);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(Device.await(() -> Prefs.getRegID(Device.app()).length() > 0, 10000));

		// Sends the pair map to this phone for the accepted CP, addressed to the app's own
		// package.
		assertTrue(server.push(Host.IMEI, CP, PKG, pairs("title", "Sale", "url", "http://example.com")));

		// Ack code 0 answers a message the client delivered; compare code 1 in the absent-package
		// test.
		assertEquals(Integer.valueOf(0), server.awaitAck(5000));
		assertTrue(Device.await(() -> Device.logged("onPNSMessage"), 5000));
	}

	@Test
	public void messageForAnAbsentPackageIsAcknowledgedAsNotDelivered() throws Exception {
		serve(CP);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(Device.await(() -> Prefs.getRegID(Device.app()).length() > 0, 10000));

		// The package is not installed, so the client has no one to hand the message to.
		assertTrue(server.push(Host.IMEI, CP, "com.example.absent", pairs("title", "x")));

		assertEquals(Integer.valueOf(1), server.awaitAck(5000));
		// Gives a late delivery 500 ms to show up before checking that none did.
		Device.settle(500);
		assertFalse(Device.logged("onPNSMessage"));
	}

	@Test
	public void refusedRegistrationReachesTheApp() throws Exception {
		// The server accepts only OTHER_CP, so the app's CP id is refused with CP_ID_NOT_EXIST.
		serve("OTHER_CP");
		Robolectric.buildActivity(HomeActivity.class).setup();

		assertTrue(Device.await(() -> Device.logged("onPNSRegisterFailed " + PushApis.DETAIL.CP_ID_NOT_EXIST), 10000));
		// No id is saved on refusal, and Prefs gives an empty string rather than null.
		assertEquals("", Prefs.getRegID(Device.app()));
	}

	/** Starts the push library with a handler that keeps what it hears, and waits for the connection. */
	private List<Bundle> startHearing() throws Exception {
		serve(CP);
		final List<Bundle> received = new ArrayList<Bundle>();
		// The handler runs on the main looper and appends each message's data bundle in the order
		// it arrives.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.getData());
			}
		};
		// start must accept the handler and the app's package before any push is sent.
		assertTrue(PNSManager.getInstance(Device.app()).getPushAPI().start(handler, PKG));
		assertTrue(Device.await(() -> server.isConnected(Host.IMEI), 10000));
		return received;
	}

	@Test
	public void messagePairsAreDecodedForTheHandler() throws Exception {
		final List<Bundle> received = startHearing();

		server.push(Host.IMEI, CP, PKG, pairs("title", "Sale", "body", "50% off"));

		// Other messages can also reach the handler, so the test waits for the last entry to carry
		// data_type 1.
		assertTrue(Device.await(() -> !received.isEmpty() && received.get(received.size() - 1).getInt("data_type") == 1, 5000));
		Bundle message = received.get(received.size() - 1);
		assertEquals("Sale", message.getString("title"));
		assertEquals("50% off", message.getString("body"));
		// Besides the pushed pairs, the bundle carries a push_msg_id of 26 characters.
		assertEquals(26, message.getString("push_msg_id").length());
	}

	@Test
	public void closeWithoutACloseTimeTellsTheAppAtOnce() throws Exception {
		final List<Bundle> received = startHearing();

		// A close time of 0 is sent first, so the closed broadcast right after it should be
		// reported without a wait.
		Device.app().sendBroadcast(new Intent(pushManager.CLOSE_TIME_ACTION).putExtra("nTime", 0));
		Device.app().sendBroadcast(new Intent(pushManager.CLOSED_ACTION).putExtra(pushManager.EXTRA_USE_TR, true));

		// Only the last bundle is checked, because earlier ones came from starting the client.
		assertTrue(Device.await(() -> !received.isEmpty() && "disconnected with server".equals(received.get(received.size() - 1).getString("detail")), 5000));
	}

	@Test
	public void connectionStateAndStop() throws Exception {
		serve(CP);
		final List<String> heard = new ArrayList<String>();
		BaseActivity listener = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(Device.await(() -> server.isConnected(Host.IMEI), 10000));
		// Records only the connection-state and stop callbacks; the other callbacks do nothing.
		IPNSListener recorder = new IPNSListener() {
			public void onPNSConnectionState(int state) { heard.add("state " + state); }
			public void onPNSStartSuccess() { }
			public void onPNSStartFailed() { }
			public void onPNSStopped() { heard.add("stopped"); }
			public void onPNSRegisterRequestSuccess() { }
			public void onPNSRegisterRequestFailed() { }
			public void onPNSRegisterSuccess(String regId) { }
			public void onPNSRegisterFailed(String detail) { }
			public void onPNSMessage() { }
			public void onPNSUnregistered() { }
			public void onPNSServiceStatus(int status, String detail) { }
		};

		// The state operation reports through recorder.onPNSConnectionState. The manager is looked
		// up through the activity that started the client.
		new PNSOperator(recorder, PNSOperator.PNS_OP_STATE, null).execute(PNSManager.getInstance(listener));
		assertTrue(Device.await(() -> heard.contains("state " + PushApis.PUSH_CONNECTED), 5000));

		PNSManager.getInstance(listener).stop(recorder);
		// Checked without waiting, so stop must call onPNSStopped before it returns.
		assertTrue(heard.contains("stopped"));
		assertFalse(PNSManager.getInstance(listener).isRunning());
		assertTrue(Device.await(() -> !server.isConnected(Host.IMEI), 5000));
	}

	@Test
	public void serviceStatusZeroMakesHomeRestartTheClient() throws Exception {
		serve(CP);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(Device.await(() -> Prefs.getRegID(Device.app()).length() > 0, 10000));

		// Drops the phone on the server side so that the client reports status 0.
		server.disconnect(Host.IMEI);

		assertTrue(Device.await(() -> Device.logged("onPNSServiceStatus [0] disconnected with server"), 10000));
		assertTrue(Device.logged("onPNSStopped"));
		// Clears the log so the connected line awaited next must come from the restart, not from
		// the first connection.
		ShadowLog.reset();
		assertTrue(Device.await(() -> Device.logged("onPNSServiceStatus [1] connected with server"), 10000));
		assertTrue(server.isConnected(Host.IMEI));
	}
}
