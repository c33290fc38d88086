/*
 * Hides Android version differences: it picks the NFC settings intent by SDK level, sets the
 * legacy surface type only where old versions need it, and caches the SDK level for comparisons.
 */
package kr.co.alrotor.ts.compatibility;

import android.content.Intent;
import android.os.Build;
import android.view.SurfaceHolder;

public class Compatibility {
	/**
	 * Returns the intent without starting it. On API 15 and below the intent opens wireless
	 * settings; from API 16 it opens the NFC settings screen.
	 */
	public static Intent moveToNFCSetting() {
		Intent intentToNfcSetting;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// android 4.1 미만 버전
			intentToNfcSetting = new Intent("android.settings.WIRELESS_SETTINGS");
			intentToNfcSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		} else {
			// android 4.1 이상(16~)
			intentToNfcSetting = new Intent("android.settings.NFC_SETTINGS");
			intentToNfcSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}

		return intentToNfcSetting;
	}

	public static void setType(SurfaceHolder holder) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// android 3.0 미만만
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public static class Version {
		/**
		 * Read once when Version loads, which is enough because SDK_INT does not change while the
		 * process runs.
		 */
		private static final int buildVersion = android.os.Build.VERSION.SDK_INT;

		public static final boolean sdkAboveOrEqual(int value) {
			return buildVersion >= value;
		}
		public static final boolean sdkStrictlyBelow(int value) {
			return buildVersion < value;
		}
		public static int sdk() { return buildVersion;	}
	}
}
