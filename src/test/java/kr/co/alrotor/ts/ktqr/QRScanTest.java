/*
 * Drives the QR scanning screen with synthetic camera frames. Each frame draws a ZXing-encoded QR
 * code into an NV21 buffer and hands it to the preview callback the screen last requested. The
 * screen asks for one frame at a time, so taking the callback shows whether it asked again. Decode
 * results are awaited by polling the main loop until a toast appears or the result view shows.
 */
package kr.co.alrotor.ts.ktqr;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.utils.CryptUtils;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

	/**
	 * Kept so tearDown can destroy the screen. Each test must call open() first, or tearDown would
	 * find it null.
	 */
	private ActivityController<QRScanActivity> screen;

	@After
	public void tearDown() throws Exception {
		// The screen is taken down through pause, stop and destroy before the process state is
		// dropped.
		screen.pause().stop().destroy();
		Device.endProcess();
	}

	/** The QR screen with its preview surface created, as the device creates it. */
	private QRScanActivity open() {
		screen = Robolectric.buildActivity(QRScanActivity.class).setup();
		QRScanActivity qr = screen.get();
		SurfaceView preview = (SurfaceView) qr.findViewById(R.id.preview_view);
		// The fake surface holder never creates a surface, so each registered callback is told by
		// hand, which lets the screen start its camera preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return qr;
	}

	private static Camera camera() throws Exception {
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		// The camera lives in a private field of the CameraManager singleton.
		return (Camera) field.get(CameraManager.get());
	}

	/** The frame callback the screen asked for, taken as a one-shot callback is; null if none. */
	private static Camera.PreviewCallback takeFrameRequest() throws Exception {
		Field field = ShadowCamera.class.getDeclaredField("previewCallback");
		field.setAccessible(true);
		Camera.PreviewCallback callback = (Camera.PreviewCallback) field.get(shadowOf(camera()));
		// Clearing the shadow's stored callback makes each request usable once. A non-null value
		// later means the screen asked for another frame.
		field.set(shadowOf(camera()), null);
		return callback;
	}

	/** Hands one preview frame showing the text as a QR code; false when no frame was asked for. */
	private static boolean frame(String text) throws Exception {
		Camera.PreviewCallback callback = takeFrameRequest();
		if (callback == null) {
			return false;
		}
		Camera.Size size = camera().getParameters().getPreviewSize();
		// The code's side is the shorter preview side minus 40, leaving a 20-pixel white margin. A
		// 640x480 preview would give a 440-pixel code.
		int side = Math.min(size.width, size.height) - 40;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds a full-size luminance plane followed by half as many chroma bytes, so
		// width*height*3/2 bytes in all.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// All bytes start at 0xFF, so the picture is white wherever no module is drawn.
		java.util.Arrays.fill(nv21, (byte) 0xFF);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					// Dark modules set luminance to 0, shifted 20 pixels right and down; the index
					// is row times width plus column.
					nv21[(y + 20) * size.width + x + 20] = 0;
				}
			}
		}
		callback.onPreviewFrame(nv21, camera());
		return true;
	}

	private static String waitForToast() throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, running the main loop each time, so about two
		// seconds at most.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			Device.idle(0);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static void waitForDecode(QRScanActivity qr) throws InterruptedException {
		// Stops as soon as the result view shows or a toast appears, whichever comes first.
		for (int i = 0; i < 100 && qr.findViewById(R.id.result_view).getVisibility() != View.VISIBLE && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			Device.idle(0);
		}
	}

	@Test
	public void installPageCodeHandsItsMcodeToTheHub() throws Exception {
		QRScanActivity qr = open();
		// The install-page prefix followed by the mcode encrypted with the app's master key
		// string.
		String code = qr.getString(R.string.cp_install_page) + CryptUtils.SEEDEncoding("2730.6.43.1.77", qr.getString(R.string.touchstar_master));

		assertTrue(frame(code));

		// The hub's answer shows the parameter-error toast, but the decoded mcode is still saved.
		assertEquals(qr.getString(R.string.nfc_err_param), waitForToast());
		assertEquals("2730.6.43.1.77", Prefs.getMCode(qr));
		// The screen asks for a new frame only after the hub has answered.
		assertTrue("scanning resumes after the hub's answer", frame("next"));
	}

	@Test
	public void otherCodesAreRefusedAndScanningGoesOn() throws Exception {
		QRScanActivity qr = open();

		assertTrue(frame("http://example.com/other"));
		assertEquals(qr.getString(R.string.qr_scan_fail), waitForToast());
		// Refused codes never show the result view.
		assertEquals(View.GONE, qr.findViewById(R.id.result_view).getVisibility());
		Device.idle(0);

		// The toast is cleared so the second refusal is seen on its own.
		ShadowToast.reset();
		assertTrue(frame("plain text"));
		assertEquals(qr.getString(R.string.qr_scan_fail), waitForToast());
		Device.idle(0);
		assertTrue(frame("next"));

		// With no result shown, back finishes the screen.
		pressBack(qr);
		assertTrue("with no result shown the back key leaves", qr.isFinishing());
	}

	@Test
	public void frameWithoutCodeAsksForTheNext() throws Exception {
		open();
		Camera.Size size = camera().getParameters().getPreviewSize();
		// An all-zero buffer is a black frame with no code in it.
		takeFrameRequest().onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera());

		Camera.PreviewCallback next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(20);
			Device.idle(0);
			next = takeFrameRequest();
		}
		// The screen must ask for another frame without reporting anything.
		assertNotNull(next);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyResumesScanningWhileAResultIsShownAndTheBackButtonCloses() throws Exception {
		// With background tasks held on a paused executor, the hub's answer never arrives and the
		// result view stays up.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the hub's answer waits
		QRScanActivity qr = open();
		assertTrue(frame(qr.getString(R.string.cp_install_page) + CryptUtils.SEEDEncoding("2730.6.43.1.77", qr.getString(R.string.touchstar_master))));
		waitForDecode(qr);
		assertEquals(View.VISIBLE, qr.findViewById(R.id.result_view).getVisibility());

		pressBack(qr);
		// While a result is shown, back hides it and keeps the screen open.
		assertFalse(qr.isFinishing());
		assertEquals(View.GONE, qr.findViewById(R.id.result_view).getVisibility());
		Device.idle(0);
		assertTrue("scanning resumes", frame("next"));

		// The on-screen back button closes the screen even while scanning.
		qr.findViewById(R.id.backBtn).performClick();
		assertTrue(qr.isFinishing());
	}

	private static void pressBack(QRScanActivity qr) {
		// A key down and a key up together make a full back press.
		qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
