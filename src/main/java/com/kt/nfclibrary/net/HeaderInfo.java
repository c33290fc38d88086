/*
 * Gathers device and app descriptors into process-wide static fields and turns them into a map of
 * request header names. getHeaderInfo fills each static only while it is still null, so the first
 * Activity passed in fixes the cached values for later calls. The returned instance is only a
 * handle for getHeaderMap, which reads the statics plus its own compass field.
 */
package com.kt.nfclibrary.net;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import java.util.HashMap;
import java.util.Map;

public class HeaderInfo {
	private static String	platform;		//Platform Model ID
	private static String	version;		//App Version
	private static String	device;			//OS name and version
	private static String	guid;			//Device GUID
	private static String	resolution;		//Device Screen Resolution (width*height)
	private        String	compass;
	
	public static String getPlatform() { return platform; }
	public static String getVersion() { return version; }
	public static String getDevice() { return device; }
	public static String getGuid() { return guid; }
	public static String getResolution() { return resolution; }
	public String getCompass() { return compass; }
	
	public	static HeaderInfo getHeaderInfo(Activity ctx) {
		if (platform == null)
			platform = android.os.Build.MODEL;
		
		if (version == null) {
			try {
				PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				version = info.versionName;
			}
			catch (Exception e) {
				Log.e("NFCLibrary", "", e);
			}
	    }
		
		if (device == null)
			device = "Android " + android.os.Build.VERSION.RELEASE;
		
		if (guid == null)
			guid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (resolution == null) {
			// The size is taken once, in pixels, e.g. "1080*1920"; later rotation is not reflected
			// because the value stays cached.
			Display disp = ctx.getWindowManager().getDefaultDisplay();
			resolution = disp.getWidth() + "*" + disp.getHeight();
		}
		
		HeaderInfo ret = new HeaderInfo();
		return ret;
	}
	
	public	Map<String, String> getHeaderMap() {
		Map<String, String> header = new HashMap<String, String>();
		header.put("KTNFC-platform", platform);
		header.put("KTNFC-version", version);
		header.put("KTNFC-device", device);
		header.put("KTNFC-guid", guid);
		// The session and both GPS headers are always sent as empty strings.
		header.put("KTNFC-session", "");
		header.put("KTNFC-resolution", resolution);
		header.put("KTNFC-gps-longitude", "");
		header.put("KTNFC-gps-latitude", "");
		header.put("KTNFC-compass", compass);
		return header;
	}
}
