/*
 * Robolectric tests of the two web screens. WebContainerActivity loads its url extra with the
 * TouchStar headers and cookies, hands non-web links and files to other apps through its
 * WebViewClient, keeps headers, cookies and the TouchStarExt JavaScript bridge to the content
 * host, and drives a navigation bar, a progress bar, full screen and a back-twice exit. The
 * bridge's href opens SubWebContainerActivity, which reports back through its result code, 6
 * leading the web screen on to settings. Calling Device.nextStarted right after a screen opens
 * drops what it started during setup, so later checks see only intents from the step under test.
 */
package kr.co.alrotor.ts.ui.scenes.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;
import kr.co.alrotor.ts.ui.scenes.setting.SettingActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	/**
	 * Pages on this host get the headers and the bridge; other.example stands for any other host
	 * and gets neither.
	 */
	private static final String PAGE = "http://content.example/page.html";

	@Before
	public void setUp() {
		Prefs.setAgreeTerms(Device.app(), true);
		// A five-part mcode, expected back unchanged in the TOUCHSTAR-MCODE header and cookie.
		Prefs.setMCode(Device.app(), "2730.6.43.1.77");
		Prefs.setSecID(Device.app(), "sec-1");
	}

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	/**
	 * Passes the url extra both web screens read and runs the full setup lifecycle.
	 */
	private static <T extends Activity> T open(Class<T> type, String url) {
		return Robolectric.buildActivity(type, new Intent(Device.app(), type).putExtra("url", url)).setup().get();
	}

	private static ShadowWebView web(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview));
	}

	private static String started() {
		Intent next = Device.nextStarted();
		// Names the next started intent in one string: its class when explicit, otherwise action
		// and data, or null when nothing started; a tel link would give
		// "android.intent.action.VIEW tel:...".
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
	}

	@Test
	public void hubUrlIsLoadedWithTheTouchStarHeadersAndCookies() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Device.nextStarted();
		// Scene 7 leads to WebContainerActivity; the ";jsessionid=ABC" suffix must be stripped,
		// since the loaded URL has to equal PAGE exactly.
		home.moveToScene(7, PAGE + ";jsessionid=ABC", 0, false);
		WebContainerActivity screen = Device.follow(100);

		assertEquals(PAGE, web(screen).getLastLoadedUrl());
		Map<String, String> headers = web(screen).getLastAdditionalHttpHeaders();
		assertEquals("1.0.0", headers.get("TOUCHSTAR-VER"));
		assertEquals("2730.6.43.1.77", headers.get("TOUCHSTAR-MCODE"));
		assertEquals("sec-1", headers.get("TOUCHSTAR-SECUREID"));
		// Only the shape is checked: TS, 14 digits, a dash and 7 digits.
		assertTrue(headers.get("TOUCHSTAR-AUTH").matches("TS\\d{14}-\\d{7}"));
		// Version and mcode are also stored as cookies for the page URL, not only sent as headers.
		String cookies = CookieManager.getInstance().getCookie(PAGE);
		assertTrue(cookies.contains("TOUCHSTAR-VER=1.0.0") && cookies.contains("TOUCHSTAR-MCODE=2730.6.43.1.77"));
	}

	@Test
	public void otherSchemesAndFilesGoToTheirApps() {
		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();
		// With activity checking on, starting an intent that no activity resolves fails, so only
		// links registered below can reach an app.
		shadowOf(Device.app()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// The store page gets a resolver too, since the kakaolink check further down expects the
		// client to open it.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.kakao.talk"));
		shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(store, browser);
		for (String scheme : new String[] { "tel:0212345678", "mailto:help@example.com", "smsto:01012345678", "market://details?id=x" }) {
			shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), browser);
		}
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
		WebView view = (WebView) screen.findViewById(R.id.webview);
		android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
		// No resolver is registered for this number; the client must still consume the link and
		// start nothing.
		assertTrue("no app for it", client.shouldOverrideUrlLoading(view, "tel:0299999999"));
		assertNull(Device.nextStarted());

		for (String link : new String[] { "tel:0212345678", "mailto:help@example.com", "smsto:01012345678", "market://details?id=x" }) {
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			Intent opened = Device.nextStarted();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(link, opened.getDataString());
		}
		client.shouldOverrideUrlLoading(view, "kakaolink://send?x=1");
		// A kakaolink URL is sent on to the store page registered above instead of being opened
		// itself.
		assertEquals(store.getDataString(), Device.nextStarted().getDataString());
		shadowOf(Device.app()).checkActivities(false); // a viewer for every file type

		// A link ending in .pdf opens a viewer typed from MimeTypeMap; the screen stays open and
		// the WebView keeps PAGE.
		client.shouldOverrideUrlLoading(view, "http://content.example/menu.pdf");
		Intent viewer = Device.nextStarted();
		assertEquals("application/pdf", viewer.getType());
		assertFalse(screen.isFinishing());
		assertEquals(PAGE, web(screen).getLastLoadedUrl());

		// html is mapped too, but an html link must still load in place rather than go to a
		// viewer.
		client.shouldOverrideUrlLoading(view, "http://content.example/next.html");
		assertEquals("http://content.example/next.html", web(screen).getLastLoadedUrl());
	}

	@Test
	public void otherHostsGetNeitherTheTouchStarHeadersNorTheBridge() {
		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();
		WebView view = (WebView) screen.findViewById(R.id.webview);
		android.webkit.WebViewClient client = web(screen).getWebViewClient();
		JSExtention bridge = (JSExtention) web(screen).getJavascriptInterface("TouchStarExt");

		client.shouldOverrideUrlLoading(view, "http://other.example/a.html");
		assertEquals("http://other.example/a.html", web(screen).getLastLoadedUrl());
		// Neither headers nor cookies may reach the other host.
		assertNull(web(screen).getLastAdditionalHttpHeaders());
		assertNull(CookieManager.getInstance().getCookie("http://other.example/a.html"));
		// Once a page of the other host has started, the bridge ignores both href and toast, so
		// the bridge follows the host of the current page.
		client.onPageStarted(view, "http://other.example/a.html", null);
		bridge.href("http://other.example/sub.html");
		bridge.toast("Saved");
		assertNull(Device.nextStarted());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Back on PAGE, the same bridge object works again.
		client.onPageStarted(view, PAGE, null);
		bridge.href("http://content.example/sub.html");
		assertEquals(SubWebContainerActivity.class.getName(), started());

		SubWebContainerActivity sub = open(SubWebContainerActivity.class, "http://content.example/sub.html");
		WebView subView = (WebView) sub.findViewById(R.id.webview);
		// The sub screen consumes links with no app, and keeps headers and cookies off other
		// hosts, just like the main screen.
		assertTrue(web(sub).getWebViewClient().shouldOverrideUrlLoading(subView, "tel:0299999999"));
		web(sub).getWebViewClient().shouldOverrideUrlLoading(subView, "http://other.example/b.html");
		assertEquals("http://other.example/b.html", web(sub).getLastLoadedUrl());
		assertNull(web(sub).getLastAdditionalHttpHeaders());
		assertNull(CookieManager.getInstance().getCookie("http://other.example/b.html"));
	}

	@Test
	public void fileAsTheBaseUrlClosesTheScreen() {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// The pdf viewer starts during setup, and the screen finishes since the base URL leaves it
		// no page to show.
		WebContainerActivity screen = open(WebContainerActivity.class, "http://content.example/menu.pdf");

		assertEquals("application/pdf", Device.nextStarted().getType());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void naviBarFollowsTheWebView() throws Exception {
		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();
		WebView view = (WebView) screen.findViewById(R.id.webview);
		View bar = screen.findViewById(R.id.naviBar);
		android.webkit.WebViewClient client = web(screen).getWebViewClient();

		client.shouldOverrideUrlLoading(view, "http://content.example/two.html");
		// The bar buttons only refresh in onPageFinished, which reads canGoBack and canGoForward
		// from the WebView; before that, goBack stays off.
		assertFalse(bar.findViewById(R.id.goBack).isEnabled());
		web(screen).setCanGoBack(true);
		client.onPageFinished(view, "http://content.example/two.html");
		assertTrue(bar.findViewById(R.id.goBack).isEnabled());
		assertFalse(bar.findViewById(R.id.goForward).isEnabled());

		bar.findViewById(R.id.goBack).performClick();
		assertEquals(1, web(screen).getGoBackInvocations());
		// Home reloads the url extra, which is PAGE here.
		bar.findViewById(R.id.goHome).performClick();
		assertEquals(PAGE, web(screen).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(view, "http://content.example/three.html");
		// Reload must bring back the last link the client followed, three.html, not the
		// about:blank loaded straight into the WebView.
		view.loadUrl("about:blank");
		bar.findViewById(R.id.reload).performClick();
		assertEquals("http://content.example/three.html", web(screen).getLastLoadedUrl());

		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.progress);
		// Progress below 100 shows the bar at that value; 100 hides it entirely.
		web(screen).getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		web(screen).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// Full screen hides the normal bar layout, shows the button to return, sets
		// FLAG_FULLSCREEN and drops the WebView's ABOVE rule so it fills the window; normal screen
		// undoes all three.
		bar.findViewById(R.id.fullScreen).performClick();
		assertEquals(View.GONE, bar.findViewById(R.id.normalLayout).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.normalScreen).getVisibility());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(0, ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
		bar.findViewById(R.id.normalScreen).performClick();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.normalLayout).getVisibility());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		assertEquals(R.id.naviBar, ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);

		// The settings button only acts after idle(0): it opens SettingActivity and finishes the
		// web screen.
		bar.findViewById(R.id.setting).performClick();
		Device.idle(0);
		assertEquals(SettingActivity.class.getName(), started());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void javascriptBridgeOpensTheSubWebScreenAndToasts() {
		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();
		JSExtention bridge = (JSExtention) web(screen).getJavascriptInterface("TouchStarExt");

		// Empty strings are ignored by both bridge methods, so neither an intent nor a toast
		// appears.
		bridge.href("");
		bridge.toast("");
		assertNull(Device.nextStarted());
		assertNull(ShadowToast.getTextOfLatestToast());

		// href opens the sub screen with the given address as its url extra.
		bridge.href("http://content.example/sub.html");
		Intent sub = Device.nextStarted();
		assertEquals(SubWebContainerActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals("http://content.example/sub.html", sub.getStringExtra("url"));
		bridge.toast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subWebScreenReturnsToTheWebScreen() throws Exception {
		SubWebContainerActivity sub = open(SubWebContainerActivity.class, "http://content.example/sub.html");
		assertEquals("http://content.example/sub.html", web(sub).getLastLoadedUrl());
		// Back closes the sub screen with RESULT_OK.
		sub.onBackPressed();
		assertTrue(sub.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());

		sub = open(SubWebContainerActivity.class, "http://content.example/sub.html");
		sub.findViewById(R.id.naviBar).findViewById(R.id.goHome).performClick();
		assertTrue(sub.isFinishing());

		sub = open(SubWebContainerActivity.class, "http://content.example/sub.html");
		sub.findViewById(R.id.naviBar).findViewById(R.id.setting).performClick();
		// The settings button sets result code 6 instead of opening settings itself.
		assertEquals(6, shadowOf(sub).getResultCode());

		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();
		((JSExtention) web(screen).getJavascriptInterface("TouchStarExt")).href("http://content.example/sub.html");
		// Feeding code 6 back to the web screen makes it open SettingActivity, which is how the
		// sub screen's settings button reaches settings.
		Intent request = Device.nextStarted();
		shadowOf(screen).receiveResult(request, 6, null);
		Device.idle(0);
		assertEquals(SettingActivity.class.getName(), started());
	}

	@Test
	public void backTwiceExits() throws Exception {
		WebContainerActivity screen = open(WebContainerActivity.class, PAGE);
		Device.nextStarted();

		// The first back only shows the exit_by_backkey toast and keeps the screen open.
		screen.onBackPressed();
		Device.idle(0);
		assertEquals(screen.getString(R.string.exit_by_backkey), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// The second back finishes the screen and starts AppIntro with FINISH_ALL set.
		screen.onBackPressed();
		Device.idle(0);
		assertTrue(screen.isFinishing());
		Intent exit = Device.nextStarted();
		assertEquals(AppIntro.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("kr.co.alrotor.ts.FINISH_ALL", false));
	}
}
