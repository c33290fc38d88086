/*
 * Hosts a secondary in-app browser that loads the start URL from the launching intent and sends
 * every navigation through mimeUrlLoading. That method hands phone, mail, SMS, store and several
 * app schemes to other apps and opens non-text files in an external viewer. It loads other hosts
 * plainly and adds custom headers and cookies only for the start URL's host. The navigation bar
 * calls back through IWebContainer, and back, home and settings finish the screen with a result
 * code. loadingFinished and redirect are shared between the page callbacks, so the bar's back and
 * forward buttons update only when a page settles rather than mid-redirect.
 */
package kr.co.alrotor.ts.ui.scenes.web;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

import java.util.HashMap;
import java.util.Map;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.GroundNaviBar;
import kr.co.alrotor.ts.utils.CryptUtils;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class SubWebContainerActivity extends BaseActivity implements IWebContainer {
	
	private FrameLayout topView;

	private ProgressBar progress;
	private WebView webview;
	private GroundNaviBar naviBar;
	
	/**
	 * Paired with redirect; shouldOverrideUrlLoading sets redirect when a new URL arrives before
	 * the previous page has finished.
	 */
	boolean loadingFinished = true;
    boolean redirect = false;
	
	/**
	 * baseUrl is the intent's start URL and decides which host gets headers; latestUrl is the last
	 * URL started or loaded, so reload repeats it with headers.
	 */
	private String baseUrl;
    private String latestUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);
		activityCode = Const.ACTIVITY_SUBWEB;
		
		initializeUI();
		loadUrl();
	}

	/**
	 * Rebuilding re-applies the WebView settings and loads the start URL again, not the page the
	 * user was viewing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initializeUI();
		loadUrl();
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		progress = (ProgressBar)findViewById(R.id.progress);
		
		webview = (WebView)findViewById(R.id.webview);
		initWebView();
		
		naviBar = (GroundNaviBar)findViewById(R.id.naviBar);
		naviBar.setActivity(this);
		
		topView = (FrameLayout)findViewById(R.id.topView);
		// The top view is padded by the status bar height and then hidden, as is the exit button.
		topView.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
		topView.setVisibility(View.GONE);
		
		ImageButton exit = (ImageButton)findViewById(R.id.exit);
		exit.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Back walks the page history first and closes the screen with RESULT_OK only when no
		// history is left.
		if (webview.canGoBack()) {
			webview.goBack();
		}
		else {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void setScreenMode(boolean isFullScreen) {
		if (isFullScreen) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webview.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, 0);
			webview.setLayoutParams(params);

			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; 
			getWindow().setAttributes(attrs);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webview.getLayoutParams();
			params.addRule(RelativeLayout.ABOVE, R.id.naviBar);
			webview.setLayoutParams(params);

			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			getWindow().setAttributes(attrs);
		}
	}
	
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
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void reload() {
		// Going through mimeUrlLoading rather than webview.reload sends the custom headers again
		// when the host matches.
		if(latestUrl != null) {
			mimeUrlLoading(webview, latestUrl);
		} else {
			webview.reload();
		}
	}
	
	@Override
	public void setting() {
		// Finishes with the settings activity code as the result code instead of RESULT_OK.
		setResult(Const.ACTIVITY_SETTING);
		finish();
	}

	@Override
	public void moveToSubWeb(String url) {
		// DO NOTHING
	}
	
	/**
	 * Stores the intent URL as baseUrl before loading, since the host check and the file-viewer
	 * finish both compare against it.
	 */
	private void loadUrl() {
		Intent intent = getIntent();
		if(intent != null) {
			baseUrl = intent.getStringExtra(Const.EXTRA_KEY_URL);
			mimeUrlLoading(webview, baseUrl);
		}
	}
	
	/**
	 * Turns on JavaScript, DOM storage and app cache, turns off zoom, and fits pages to a wide
	 * viewport. The two clients below drive the progress bar and the state of the nav buttons.
	 */
	private void initWebView() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
            public void onProgressChanged(WebView view, int newProgress) {
				Tracer.d("onProgressChanged " + newProgress);
				// Shows the bar when progress is under 100 and the bar is hidden, and hides it at
				// exactly 100, e.g. 35 shows 35%, 100 hides it.
				if (newProgress < 100 && progress.getVisibility() == ProgressBar.GONE) {  
					progress.setVisibility(ProgressBar.VISIBLE);  
				}  
                progress.setProgress(newProgress);  
                if(100 == newProgress) {  
                	progress.setVisibility(ProgressBar.GONE);  
                }  
                super.onProgressChanged(view, newProgress);
            }
		});
		
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				latestUrl = url;
				loadingFinished = false;
				Tracer.d("onPageStarted redirect : " + redirect + ", loadingFinished : " + loadingFinished);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Tracer.d("onPageFinished redirect : " + redirect + ", loadingFinished : " + loadingFinished);
				// Trace: a link sets loadingFinished false; if another URL overrides before that
				// page finishes, redirect becomes true. That finish then only clears redirect, and
				// the nav buttons stay disabled until the last page of the chain finishes with
				// redirect false.
				if (!redirect) {
					loadingFinished = true;
				}
				if (loadingFinished && !redirect) {
					naviBar.setBackEnable(webview.canGoBack());
					Tracer.d("canGoBack " + webview.canGoBack());
					naviBar.setForwardEnable(webview.canGoForward());
					Tracer.d("canGoForward " + webview.canGoForward());
				}
				else {
					redirect = false;
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Tracer.d("shouldOverrideUrlLoading url : " + url);
				if (!loadingFinished) {
					redirect = true;
				}	
				loadingFinished = false;
				
				naviBar.setBackEnable(false);
				naviBar.setForwardEnable(false);

				Tracer.d("shouldOverrideUrlLoading redirect : " + redirect + ", loadingFinished : " + loadingFinished);
				mimeUrlLoading(view, url);
				// Returning true tells the WebView the URL is handled here, so every load goes
				// through mimeUrlLoading.
				return true;
			}
		});
	}
	
	/**
	 * Returns true once the URL was passed to an intent and false when the WebView loads it.
	 * Checks run in this order: strip a ;jsessionid suffix, fixed schemes, app schemes with a
	 * store fallback, non-text file types, then a plain or header-carrying load.
	 */
	private boolean mimeUrlLoading(WebView view, String url) {
		boolean processed = false;
		
		// jsession 이 붙는 경우 제거하는 부분
		int findJsession = url.indexOf(";jsessionid",0);
		if(-1 != findJsession){
			// e.g. "a/b.jsp;jsessionid=X?q=1" becomes "a/b.jsp", which also drops everything after
			// the marker, query included.
			url = url.substring(0,findJsession);
		}
		
		// 확장 스키마 처리
		if(url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("smsto:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException anf) {
				// no app for the scheme: nothing to open
			}
			// Marked handled even when no app took the intent, so the WebView never tries to load
			// these schemes.
			processed = true;
		} else {
			// Returns early when an app opens the URL. If none can, four of these schemes open a
			// store listing URL for that app instead, while market: falls through to the file
			// check below.
			if(url.startsWith("market:") || url.startsWith("kakaolink:") || url.startsWith("line:") || url.startsWith("igeniemusic:") || url.startsWith("navercafe:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} catch(ActivityNotFoundException anf) {
					if(url.startsWith("kakaolink:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.kakao.talk"));
						startActivity(intent);
						return true;
					} else if(url.startsWith("line:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android"));
						startActivity(intent);
						return true;
					} else if(url.startsWith("igeniemusic:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ktmusic.geniemusic"));
						startActivity(intent);
						return true;
					} else if(url.startsWith("navercafe:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.nhn.android.navercafe"));
						startActivity(intent);
						return true;
					} 
				}
			}
			
			// The extension comes from the URL path, e.g. "x/doc.pdf" gives "pdf". A known
			// non-text type opens in an external viewer, and text types fall through to normal
			// loading.
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			if(ext != null) {
				Tracer.d("found ext : " + ext);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if(mimeType != null && !mimeType.startsWith("text/")) {
					try {
						Tracer.d("found mimetype : " + mimeType);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), mimeType);
						startActivity(intent);
						processed = true;
						// When the start URL itself is such a file there is no page left to show,
						// so the screen closes after handing it off.
						if(baseUrl.equals(url)) {
							finish();
							return processed;
						}
					} catch (Exception e) {
					}
				}
			}
			
			// Also reached when the viewer launch threw, because processed is set only after
			// startActivity returns.
			if(!processed) {
				latestUrl = url;
				// the TouchStar headers and cookies are only for the host this screen was opened for
				if(!Utils.isSameHost(url, baseUrl)) {
					view.loadUrl(url);
					return processed;
				}
				// Headers carry the program version, a CryptUtils auth value, the stored member
				// code and the secure id; the logs below mask the auth and secure id.
				Map<String, String> addHeader = new HashMap<String, String>();
				
				addHeader.put("TOUCHSTAR-VER", Utils.getProgramVersion(this));
				addHeader.put("TOUCHSTAR-AUTH", CryptUtils.CPTouchStarAuth());
				addHeader.put("TOUCHSTAR-MCODE", Prefs.getMCode(this));
				addHeader.put("TOUCHSTAR-SECUREID", Prefs.getSecID(this));
				
				Tracer.d("addTouchStarHeader TOUCHSTAR-VER="+addHeader.get("TOUCHSTAR-VER"));
				Tracer.d("addTouchStarHeader TOUCHSTAR-AUTH=***");
				Tracer.d("addTouchStarHeader TOUCHSTAR-MCODE="+addHeader.get("TOUCHSTAR-MCODE"));
				Tracer.d("addTouchStarHeader TOUCHSTAR-SECUREID=***");
				
				// Version and member-code cookies are set for this URL and synced before loading,
				// so the first request can carry them.
				CookieSyncManager syncManager = CookieSyncManager.createInstance(view.getContext());
	            CookieManager cookieManager = CookieManager.getInstance();
	            cookieManager.setAcceptCookie(true);
	            cookieManager.setCookie(url, "TOUCHSTAR-VER="+Utils.getProgramVersion(this));
				cookieManager.setCookie(url, "TOUCHSTAR-MCODE="+Prefs.getMCode(this));
	            syncManager.sync();
	            view.loadUrl(url, addHeader);
			}
		}
		
		// False here means the WebView loaded the URL itself.
		return processed;
	}
}
