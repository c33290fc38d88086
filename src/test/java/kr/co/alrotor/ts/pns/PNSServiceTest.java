/*
 * Sends push broadcasts into the app and checks that the receiver turns each one into a start of
 * PNSService, which then traces its message path or its error path. The deliver helper checks that
 * start and runs the service by hand, because Robolectric only records started services and does
 * not run them.
 */
package kr.co.alrotor.ts.pns;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.pns.service.PNSService;
import kr.co.alrotor.ts.trace.Tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PNSServiceTest {

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	/** The broadcast reaches PNSReceiver, which starts PNSService; the device runs the service. */
	private static void deliver(Intent broadcast) {
		Device.app().sendBroadcast(broadcast);
		// Runs the main looper so that the receiver has handled the broadcast before the
		// started-service queue is read.
		Device.idle(0);
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(PNSService.class.getName(), started.getComponent().getClassName());
		assertEquals(broadcast.getAction(), started.getAction());
		// Flags 0 and start id 1, the values a first start of the service would get.
		Robolectric.buildService(PNSService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void receiverHandsMessagesAndErrorsToTheService() throws Exception {
		// Turns on debug tracing, because the awaits below look for traced log lines.
		Tracer.setDebug(true);
		Intent message = new Intent("IPC.PUSH.BR.REC_kr.co.alrotor.ts").setPackage("kr.co.alrotor.ts").putExtra("data_type", 1);

		deliver(message);
		assertTrue(Device.await(() -> Device.logged(">> PNSService::onMessage"), 5000));

		// A copy of the first broadcast plus an error extra, so the same action takes the error
		// branch instead of the message branch.
		deliver(new Intent(message).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(Device.await(() -> Device.logged(">> PNSService::onError"), 5000));
	}
}
