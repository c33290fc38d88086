package kr.co.alrotor.ts.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.kt.nfclibrary.net.MCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * @brief Common helpers for the screens: locale, version, network and NFC state, assets.
 */
public class Utils {

	/**
	 * Puts the locale in force for this process and the resources of the context.
	 */
	public static void changeLocale(Context context, Locale locale) {
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * The versionName of the manifest, or "" when it cannot be read.
	 */
	public static String getProgramVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Tracer.e("getProgramVersion", e);
			return "";
		}
	}

	/**
	 * "urn:mcode:id:2730.6.43" gives "2730.6.43"; a string without the prefix is returned as it is.
	 * The NFC library's MCode drops the prefix the same way.
	 */
	public static String getMCodeStringExceptPrefix(String mcode) {
		return new MCode(mcode).mcode;
	}

	/**
	 * Whether the URL is on the host of the other URL: the TouchStar headers, cookies and the JS
	 * bridge are for the host a web screen was opened for.
	 */
	public static boolean isSameHost(String url, String other) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(other).getHost());
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isNFCEnabled(Context context) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isNetworkAvailbe(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean is3GNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Reads a UTF-8 text asset; null when it is missing or unreadable.
	 */
	public static String readTextFromAssets(Context context, String path) {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Tracer.e("readTextFromAssets " + path, e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Drops the drawable callbacks of a view tree so its bitmaps can be collected.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}
