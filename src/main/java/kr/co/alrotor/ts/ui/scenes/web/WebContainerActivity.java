/*
 * Shows, in a WebView, the page whose URL arrives in the launching Intent. Home, reload and
 * clicked links go through mimeUrlLoading, which hands phone, mail, SMS, store and several app
 * schemes and non-text file types to other activities and loads everything else in the WebView.
 * Same-host loads carry extra headers and cookies built from app preferences, and the JavaScript
 * bridge is given this activity only while a same-host page is starting. The WebViewClient
 * callbacks share the loadingFinished and redirect flags so the navigation bar's back and forward
 * buttons are set only when a page finishes without being replaced mid-load. Back presses walk
 * WebView history first and then go to the exit checker, whose messages come back through
 * ExitHandler.
 */
package kr.co.alrotor.ts.ui.scenes.web;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.ExitBackChecker;
import kr.co.alrotor.ts.ui.controls.GroundNaviBar;
import kr.co.alrotor.ts.utils.CryptUtils;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class WebContainerActivity extends BaseActivity implements IWebContainer {

	/**
	 * Request code for the sub-web screen, so onActivityResult can tell its result apart.
	 */
	private final static int REQ_SUB_WEB = 1000;
	
	private WebView webview;
	private ProgressBar progress;
	private GroundNaviBar naviBar;
	private FrameLayout topView;

	/**
	 * loadingFinished starts true so the first link is not taken as a redirect. Trace: page A
	 * starts (false), a link to B arrives before A finishes, so redirect becomes true; A's finish
	 * resets redirect and leaves the buttons alone, and B's finish then sets the buttons.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;

	/**
	 * baseUrl is the Intent's URL, the target of goHome and the host that decides whether headers,
	 * cookies and the bridge apply.
	 */
	private String baseUrl;
	/**
	 * Last URL started or handed to the WebView; reload uses it.
	 */
	private String latestUrl;
	
	
	
	/**
	 * Holds the activity only weakly so queued messages don't keep a finished activity in memory;
	 * once the activity is collected, messages are dropped.
	 */
	static class ExitHandler extends Handler{		
		private final WeakReference<WebContainerActivity> activity; 
		
		ExitHandler(WebContainerActivity activity) { 
			this.activity = new WeakReference<WebContainerActivity>(activity); 
		}
		
		@Override
		public void handleMessage(Message msg) { 
			WebContainerActivity activity = this.activity.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	};
	
	private ExitHandler handler;
	private ExitBackChecker exitChecker;
	private JSExtention bridge;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		activityCode = Const.ACTIVITY_WEB;
		
		// The handler must exist before ExitBackChecker is built, because the checker is given it.
		handler = new ExitHandler(this);
		exitChecker = new ExitBackChecker(this, this, handler, 1500);
		
		// initializeUI must run first, since loadUrl loads into the webview it finds.
		initializeUI();
		loadUrl();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// 방향 설정값이 변경된 후 UI 초기화
		initializeUI();
		// Loads baseUrl again, so after a configuration change the start page replaces whatever
		// page was showing; initializeUI has also set up a new bridge and clients.
		loadUrl();
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		progress = (ProgressBar) findViewById(R.id.progress);
		
		webview = (WebView) findViewById(R.id.webview);
		initWebView();

		// ground navi bar
		naviBar = (GroundNaviBar) findViewById(R.id.naviBar);
		naviBar.setActivity(this);

		topView = (FrameLayout) findViewById(R.id.topView);
		// Padding equal to the status bar height keeps topView's content below that bar.
		topView.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		topView.setVisibility(View.GONE);
		
		ImageButton exit = (ImageButton) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				applicationExit(false);
			}
		});
		exit.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer is registered only while resumed; onPause removes it, so the two must stay
		// paired.
		exitChecker.registerObserver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		exitChecker.unregisterObserver();
	}

	@Override
	public void onBackPressed() {
		// WebView history is used up before the exit checker sees a back press.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			// exit
			exitChecker.backPressed();			
		}
	}	
	
	@Override
	public void setScreenMode(boolean isFullScreen){
		// Full screen clears the ABOVE rule (anchor 0) so the WebView reaches over the navigation
		// bar; the other branch pins it above naviBar again. Flags are set with OR and cleared
		// with AND of the complement, so other window flags are kept.
		if(isFullScreen){
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
		    params.addRule(RelativeLayout.ABOVE, 0);
		    webview.setLayoutParams(params); //causes layout update

		    WindowManager.LayoutParams attrs = getWindow().getAttributes();  
		    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
		    attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;  
		    attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		    getWindow().setAttributes(attrs);  
		} else { 
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
		    params.addRule(RelativeLayout.ABOVE, R.id.naviBar);
		    webview.setLayoutParams(params); //causes layout update

		    WindowManager.LayoutParams attrs = getWindow().getAttributes();  
		    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		    attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		    getWindow().setAttributes(attrs);  
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// implements IWebContainer
	/////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void goBack() {
		webview.goBack();
	}

	@Override
	public void goForward() {
		webview.goForward();
	}

	@Override
	public void goHome() {
		// Goes through mimeUrlLoading, so the home page gets the same-host headers and cookies
		// again.
		mimeUrlLoading(webview, baseUrl);
	}

	@Override
	public void reload() {
		// latestUrl is null only before any page has started; then the WebView's own reload is
		// used.
		if (latestUrl != null) {
			mimeUrlLoading(webview, latestUrl);
		} else {
			webview.reload();
		}
	}

	@Override
	public void setting() {
		moveToScene(Const.ACTIVITY_SETTING, null, 0L, true);
	}

	@Override
	public void moveToSubWeb(String url)
	{
		// The sub screen gets the URL under the same extra key this screen reads, and opens with
		// no transition animation.
		Intent intent = new Intent(this, SubWebContainerActivity.class);
		intent.putExtra(Const.EXTRA_KEY_URL, url);
		startActivityForResult(intent, REQ_SUB_WEB);
		overridePendingTransition( 0, 0 );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result equal to the settings activity code is acted on; any other result from the
		// sub screen is ignored.
		if(REQ_SUB_WEB == requestCode){
			if(resultCode == Const.ACTIVITY_SETTING){
				moveToScene(Const.ACTIVITY_SETTING, null, 0L, true);
			}
		}
	}
	//--------------------------------------------------------------------------------------
	// private method
	//--------------------------------------------------------------------------------------
	private void loadUrl() {
		Intent intent = getIntent();
		if (intent != null) {
			baseUrl = intent.getStringExtra(Const.EXTRA_KEY_URL);
			Tracer.d("baseUrl : " + baseUrl);
			mimeUrlLoading(webview, baseUrl);
		}
	}
	
	private void initWebView(){
		// Enable javascript
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the bridge as TouchStarExt; onPageStarted later switches which
		// activity, if any, it holds.
		bridge = new JSExtention(this, webview);
		webview.addJavascriptInterface(bridge, "TouchStarExt");

		// for plugins
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);

		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDomStorageEnabled(true);

		webview.setVerticalScrollbarOverlay(true);
		// Wide viewport with overview mode lays a page out at its own viewport width and scales it
		// to fit the screen.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);

		webview.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		    	Tracer.d("onProgressChanged " + newProgress);
		    	
		    	// The bar appears when a load is under 100 and hides at 100, so it shows only
		    	// while loading.
		    	if(newProgress < 100 && progress.getVisibility() == View.GONE){
		    		progress.setVisibility(View.VISIBLE);
		    	}
		    	progress.setProgress(newProgress);
		    	if(100 == newProgress){
		    		progress.setVisibility(View.GONE);
		    	}
		        super.onProgressChanged(view, newProgress);
		    }
		});
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// pages of other hosts get no bridge; back and forward come here too
				bridge.setActivity(Utils.isSameHost(url, baseUrl) ? WebContainerActivity.this : null);
				// Set here as well so reload repeats pages reached through back and forward, which
				// don't pass through mimeUrlLoading.
				latestUrl = url;

				loadingFinished = false;
				Tracer.d("onPageStarted redirect : " + redirect + ", loadingFinished : " + loadingFinished);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				Tracer.d("onPageFinished redirect : " + redirect + ", loadingFinished : " + loadingFinished);
				
				// A finish that arrives while redirect is set belongs to a replaced page; it only
				// clears redirect.
				if (!redirect) {
					loadingFinished = true;
				}
				if (loadingFinished && !redirect) {
					// 네비게이션바 상태 설정
					naviBar.setBackEnable(webview.canGoBack());
					Tracer.d("canGoBack " + webview.canGoBack());
					naviBar.setForwardEnable(webview.canGoForward());
					Tracer.d("canGoForward " + webview.canGoForward());

				} else {
					redirect = false;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Tracer.d("shouldOverrideUrlLoading url : " + url);
				// A new URL arriving before the current page finished marks the current load as a
				// redirect.
				if (!loadingFinished) {
					redirect = true;
				}
				loadingFinished = false;

				//--------------------------------------------------
				// navi control
				//--------------------------------------------------
				naviBar.setBackEnable(false);
				naviBar.setForwardEnable(false);
				
				Tracer.d("shouldOverrideUrlLoading redirect : " + redirect + ", loadingFinished : " + loadingFinished);

				mimeUrlLoading(view, url);
				// Returning true stops the WebView's own load; mimeUrlLoading either loads the URL
				// or hands it to another app.
				return true;
			}
		});
	}

	private boolean mimeUrlLoading(WebView view, String url) {
		boolean dispatched = false;

		int findJsession = url.indexOf(";jsessionid", 0);
		if(-1 != findJsession)
		{
			url = url.substring(0, findJsession);
		}

		if(url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("smsto:")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app for the scheme: nothing to open
			}
			// These schemes count as dispatched even when no app opened them, so they are never
			// loaded in the WebView.
			dispatched = true;
		}
		else {
			// A "market:" URL with no handler has no store fallback, so it falls through to the
			// file-type check and may end up in the WebView.
			if(url.startsWith("market:") 
					|| url.startsWith("kakaolink:")
					|| url.startsWith("line:")
					|| url.startsWith("igeniemusic:")
					|| url.startsWith("navercafe:")){
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					// app not installed: open its store page instead
					if(url.startsWith("kakaolink:")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.kakao.talk"));
						startActivity(intent);
						return true;
					}
					else if(url.startsWith("line:")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android"));
						startActivity(intent);
						return true;
					}
					else if(url.startsWith("igeniemusic:")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ktmusic.geniemusic"));
						startActivity(intent);
						return true;
					}
					else if(url.startsWith("navercafe:")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.nhn.android.navercafe"));
						startActivity(intent);
						return true;
					}
				}
			}

			// Example: ".../doc.pdf" gives "pdf" and "application/pdf", which is not text and is
			// sent to a viewer; ".html" maps to "text/html" and stays in the WebView.
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			if(ext != null) {
				Tracer.d("found ext : " + ext);
				
				String mimeType = mime.getMimeTypeFromExtension(ext);
				if(mimeType != null && !mimeType.startsWith("text/")) {
					try {
						Tracer.d("found mimetype : " + mimeType);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), mimeType);
						// If no activity takes the file, the exception is swallowed before
						// dispatched is set, so the URL is loaded in the WebView instead.
						startActivity(intent);
						
						dispatched = true;
						// When the start URL itself was a file, there is no page left to show, so
						// this screen closes.
						if(baseUrl.equals(url))
						{
							finish();
						}
					} catch(Exception e) {}
				}
			}

			if(!dispatched) 
			{
				//------------------------------------
				// Navi Control을 위해 URL을 넣어준다
				//------------------------------------
				latestUrl= url;

				// the TouchStar headers and cookies are only for the host this screen was opened for
				if(!Utils.isSameHost(url, baseUrl)) {
					view.loadUrl(url);
					return dispatched;
				}

				// Extra headers go only with this top-level request, so the version and code are
				// also stored as cookies below for the page's own requests to this URL.
				Map<String, String> addHeader = new HashMap<String, String>();
				addHeader.put("TOUCHSTAR-VER", Utils.getProgramVersion(this));
				addHeader.put("TOUCHSTAR-AUTH", CryptUtils.CPTouchStarAuth());
				addHeader.put("TOUCHSTAR-MCODE", Prefs.getMCode(this));
				addHeader.put("TOUCHSTAR-SECUREID", Prefs.getSecID(this));

				Tracer.d("addTouchStarHeader TOUCHSTAR-VER=" + addHeader.get("TOUCHSTAR-VER"));
				Tracer.d("addTouchStarHeader TOUCHSTAR-AUTH set");
				Tracer.d("addTouchStarHeader TOUCHSTAR-MCODE=" + addHeader.get("TOUCHSTAR-MCODE"));
				Tracer.d("addTouchStarHeader TOUCHSTAR-SECUREID=" + addHeader.get("TOUCHSTAR-SECUREID"));
				
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(view.getContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(url, "TOUCHSTAR-VER=" + Utils.getProgramVersion(this));
				cookieManager.setCookie(url, "TOUCHSTAR-MCODE=" + Prefs.getMCode(this));
				// Flushes the cookies to storage before the load that should send them.
				cookieSyncManager.sync();
				
				view.loadUrl(url, addHeader);
			}
		}

		return dispatched;
	}
}
