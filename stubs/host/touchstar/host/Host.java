package touchstar.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Host stand-in: what the device (Robolectric) does for the program that Robolectric leaves to its
 * caller. Used by the start command and the tests.
 */
public final class Host {
	/** The device's IMEI, as the push library reads it (its check digit is valid). */
	public static final String IMEI = "490154203237518";
	/** The device's own number. */
	public static final String LINE1 = "+821012345678";

	private Host() {
	}

	/** Gives the device its phone identity: READ_PHONE_STATE granted, the IMEI and the number. */
	public static void givePhoneIdentity(Application app) {
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId(IMEI);
		phone.setLine1Number(LINE1);
	}

	/**
	 * Starts the activity the intent names, as the system would: one that finishes in onCreate is
	 * not started or resumed.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}
}
