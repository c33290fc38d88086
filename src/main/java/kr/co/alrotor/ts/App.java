/*
 * Application subclass that, on process start, loads the shared constants, writes default
 * preferences on the first run, applies the saved locale, and copies the stored user data, secure
 * ID and registration ID into one static UserInfo that other code reads through getUserInfo.
 */
package kr.co.alrotor.ts;

import android.app.Application;
import android.preference.PreferenceManager;

import kr.co.alrotor.ts.data.UserInfo;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.utils.Prefs;

public class App extends Application {
	private static UserInfo userInfo = new UserInfo();

	@Override
	public void onCreate() {
		Tracer.i(">> App::onCreate");
		super.onCreate();
		
		Const.initData(this);
		
		// This block runs only while the first-run flag is false; setting the flag to true here
		// stops these defaults from being written again on later starts.
		if(Prefs.isFirst(this) == false) {
			Prefs.setFirst(this, true);
			Prefs.setSecID(this, "");
			Prefs.setRegID(this, "");
			Prefs.setAgreeTerms(this, false);
			Prefs.setPush(this, true);
			Prefs.setOPGAppInstall(this, false);
			Prefs.setMCode(this, "");
			Prefs.setTouchLocale(this, Prefs.getTouchLocale(this));
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		}

		Prefs.setTouchLocale(this, Prefs.getTouchLocaleSaved(this));
		
		if(Prefs.isRegUser(this)) {
			userInfo.setUserData(Prefs.getUserInfo(this));
		}

		userInfo.setSecureId(Prefs.getSecID(this));
		userInfo.setRegistrationId(Prefs.getRegID(this));
	}

	@Override
	public void onLowMemory() {
		Tracer.i(">> App::onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		Tracer.i(">> App::onTerminate");
		super.onTerminate();
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}
}
