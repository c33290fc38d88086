/*
 * Passes script calls from a page to the hosting web screen: href asks it to open a sub-page and
 * toast shows a long toast. The WebView sits in one static field behind a shared lock, so each
 * construction or setWebView call replaces it for all instances. The container reference belongs
 * to each instance and is volatile. Both methods ignore null or empty input and do nothing while
 * the container is null.
 */
package kr.co.alrotor.ts.ui.scenes.web;

import android.webkit.WebView;
import android.widget.Toast;

public class JSExtention {

	private volatile IWebContainer activity;
	private static final Object sync_web_obj = new Object();
	private static WebView wv;
	
	public static void setWebView(WebView wv) {
		synchronized (sync_web_obj) {
			JSExtention.wv = wv;
		}
	}
	
	public static WebView getWebView() {
		synchronized (sync_web_obj) {
			return wv;
		}
	}
	
	public JSExtention(IWebContainer activity, WebView wv) {
		JSExtention.setWebView(wv);
		this.activity = activity;
	}
	
	/** null turns the bridge off, for pages the screen was not opened for. */
	void setActivity(IWebContainer activity) {
		this.activity = activity;
	}
	
	public void href(String url) {
		if(url != null && !"".equals(url) && activity != null) {
			activity.moveToSubWeb(url);
		}
	}
	
	public void toast(String message) {
		if(message != null && !"".equals(message) && activity != null) {
			Toast.makeText(getWebView().getContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
