/*
 * Home screen that either sends the user to the terms screen or builds a three-page pager with a
 * splash overlay and sets up NFC. While resumed, every NFC intent is routed to this activity; each
 * new intent is passed once to NFCManager.tagAnalyze, guarded by extrasAlreadyUsed, which
 * onNewIntent clears and saved state preserves. After the splash, initialProcess starts the push
 * service and may show an NFC-settings dialog and a network toast. A push registration ID triggers
 * a one-time install report over HTTP, whose result is stored in Prefs.
 */
package kr.co.alrotor.ts.ui.scenes.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kt.nfclibrary.data.MCodeData;
import com.wellevik.lib.PushApis;

import java.util.ArrayList;
import java.util.List;

import kr.co.alrotor.ts.App;
import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ktnfc.INFCListener;
import kr.co.alrotor.ts.ktnfc.NFCErrorCode;
import kr.co.alrotor.ts.ktnfc.NFCManager;
import kr.co.alrotor.ts.net.HTTPManager;
import kr.co.alrotor.ts.net.model.OPGAppInstall;
import kr.co.alrotor.ts.net.model.OPGResult;
import kr.co.alrotor.ts.pns.PNSManager;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.iconpaging.IconPageIndicator;
import kr.co.alrotor.ts.ui.controls.pageadapter.MainPagerAdapter;
import kr.co.alrotor.ts.ui.controls.pageadapter.MainPagerAdapter.MainPageItem;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

public class HomeActivity extends BaseActivity implements INFCListener {
	/**
	 * Bundle key for saving and restoring extrasAlreadyUsed across recreation.
	 */
	private static final String EXTRAS_KEY_ALREADY_USED = "extrasAlreadyUsed";
	
	private List<MainPageItem> pages;
	
	/**
	 * False means the current intent still has to go through tagAnalyze; onResume sets it true
	 * after analysis, and onNewIntent resets it.
	 */
	private boolean extrasAlreadyUsed = false;
	
	/**
	 * Cleared by showAlertNFC, so the NFC dialog is offered at most once per activity instance.
	 */
	private boolean needShowAlertNFC = true;
	
	/**
	 * Cleared on the first initialProcess, so the network toast appears once per instance.
	 */
	private boolean needShowNetworkAlert = true;
	
	private RelativeLayout splashLayout;
	private ImageView splashView;
	private TextView versionText;
	private ViewPager pager;
	
	private MainPagerAdapter pageAdapter;
	private IconPageIndicator pageIndicator;
	private NfcAdapter adapter;
	private PendingIntent pendingIntent;
	private Intent intentData = null;
	/**
	 * Non-null while a dialog is built or pending; each dialog callback resets it so a later
	 * showAlertNFC can build a new one.
	 */
	private Dialog alertNFC = null;
	
	private NFCManager nfcManager;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		Tracer.d(">> HomeActivity::onCreate");
		activityCode = Const.ACTIVITY_HOME;
		
		// Without agreement the activity finishes right away, and the UI and NFC fields stay null.
		if (Prefs.isAgreeTerms(this) == false) {
			Tracer.d(">> move to AgreeTermsActivity");
			moveToScene(Const.ACTIVITY_AGREE_TERM, true, 0, true);
			finish();
		} else {
			initializeUI();
			initializeNFC();
			
			// 저장된 상태 복원
			if (savedInstanceState != null) {
				// Keeps a recreated activity from analyzing the same intent again;
				// onRestoreInstanceState sets the same flag.
				if (savedInstanceState.getBoolean(EXTRAS_KEY_ALREADY_USED, false) == true) {
					this.extrasAlreadyUsed = true;
					Tracer.d(">> HomeActivity::onCreate extrasAlreadyUsed : " + this.extrasAlreadyUsed);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Rebuilds the views and creates a new pager adapter, so every page is recreated.
		initializeUI();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Tracer.d(">> HomeActivity::onResume");
		
		versionText.setText(string(R.string.version_prefix) + Utils.getProgramVersion(this));
		
		// Null filters and tech lists send every NFC intent to this activity while it is in front;
		// onPause disables this again.
		if (adapter != null && pendingIntent != null)
			adapter.enableForegroundDispatch(this, pendingIntent, null, null);

		// A missing adapter counts as NFC off; setNFCState refreshes the third page's button.
		if (adapter != null && adapter.isEnabled()) {
			if (pageAdapter != null)
				pageAdapter.setNFCState(true);
		} else {
			if (pageAdapter != null)
				pageAdapter.setNFCState(false);
		}
		
		if (Prefs.getSecID(this).length() == 0) {
			Prefs.setSecID(this, nfcManager.getSecureID());
		}
			
		intentData = getIntent();
		// On a new intent the splash is dismissed at once and the tag is analyzed; otherwise the
		// indicator returns to page 0 and the splash stays for splash_delay2 milliseconds before
		// initialProcess runs.
		if (extrasAlreadyUsed == false) {
			Tracer.d(">> HomeActivity::onResume exist Intent Data. run TagAnalyze.");
			
			initialProcess(needShowAlertNFC);
			
			extrasAlreadyUsed = true;
			
			nfcManager.tagAnalyze(this, this, intentData);
		} else {
			Tracer.d(">> HomeActivity::onResume Display Splash");
			
			Handler splashHandler = new Handler();
			
			pageIndicator.setCurrentItem(0);
			
			// splash_delay2 must be a numeric string, or parseLong throws.
			splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initialProcess(needShowAlertNFC);
				}
			}, Long.parseLong(string(R.string.splash_delay2)));
		}
	}
	
	private void initialProcess(boolean showAlertNFC) {
		// Hides the splash, starts push, then shows the NFC alert and the network toast when
		// needed.
		splashLayout.setVisibility(View.GONE);
		
		startKPNS();
		
		// A null adapter means the device has no NFC hardware.
		if(adapter == null || !adapter.isEnabled()) {
			if(needShowAlertNFC) {
				showAlertNFC();
			}
		}
		
		// The flag is cleared before checking, so no network warning appears after the first call,
		// even if the network changes.
		if(needShowNetworkAlert) {
			needShowNetworkAlert = false;
			if (Utils.isNetworkAvailbe(this) == false) {
				showToastMessage(string(R.string.no_network), Toast.LENGTH_SHORT);
			} else if (Utils.is3GNetwork(this)) {
				showToastMessage(string(R.string.warning_3g), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Tracer.d(">> HomeActivity::onSaveInstanceState");
		
		outState.putBoolean(EXTRAS_KEY_ALREADY_USED, extrasAlreadyUsed);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Tracer.d(">> HomeActivity::onRestoreInstanceState");
		
		this.extrasAlreadyUsed = savedInstanceState.getBoolean(EXTRAS_KEY_ALREADY_USED, false);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Tracer.d(">> HomeActivity::onPause");
		// Must stay paired with the enableForegroundDispatch call in onResume.
		if (adapter != null && pendingIntent != null)
			adapter.disableForegroundDispatch(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Tracer.d(">> HomeActivity::onNewIntent");
		// Resetting the flag and replacing the intent makes the following onResume analyze this
		// intent through getIntent.
		this.extrasAlreadyUsed = false;
		
		setIntent(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On result of REQ_NFC_SETTING, NFC is set up again whatever the resultCode.
		if (REQ_NFC_SETTING == requestCode) {
			Tracer.d("resultCode = " + resultCode);
			// Fetches the adapter again after returning from the settings screen; onResume then
			// updates the NFC button state.
			initializeNFC();
		}
	}
	
	private void initializeNFC() {
		adapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes tag intents reach this instance through onNewIntent rather than start a
		// new one.
		pendingIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		

		nfcManager = NFCManager.getInstance();
		nfcManager.initialize(this);
		
		// Stores the secure ID only when none is saved yet; onResume repeats the same check.
		if (Prefs.getSecID(this).length() == 0) {
			Prefs.setSecID(this, nfcManager.getSecureID());
		}
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// The splash and pager are set up before the shared navigation and tab bars from
		// BaseActivity.
		initializeSplash();
		initializePager();
		initializeTopNaviBar(string(R.string.app_name));
		initializeTabBar();
	}
	
	private void initializeSplash() {
		splashLayout = (RelativeLayout)findViewById(R.id.splash_layout);
		splashView = (ImageView)findViewById(R.id.splash);
		splashView.setImageResource(R.drawable.intro);
		versionText = (TextView)findViewById(R.id.version);
		versionText.setText(string(R.string.version_prefix) + Utils.getProgramVersion(this));
	}
	
	private void initializePager() {
		pager = (ViewPager) findViewById(R.id.pager);
		pageIndicator = (IconPageIndicator) findViewById(R.id.pageIndicator);
		
		// Left and right margins of 5 around each indicator icon.
		pageIndicator.setIconMargin(new Rect(5, 0, 5, 0));
		
		pages = new ArrayList<MainPageItem>();
		// Order must match PAGE1 to PAGE3 in MainPagerAdapter: two image pages, then the page
		// built with the four-argument constructor for the NFC and QR buttons.
		pages.add(new MainPageItem(R.layout.main_page1, R.id.presentImageView, R.drawable.pg3_1page_img01));
		pages.add(new MainPageItem(R.layout.main_page2, R.id.presentImageView, R.drawable.pg3_2page_img01));
		pages.add(new MainPageItem(R.layout.main_page3, R.id.nfc, R.id.qr, 0));
		
		pageAdapter = new MainPagerAdapter(this, pages, this);
		
		pager.setAdapter(pageAdapter);
		pager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		// Keeps the indicator on the page the pager has selected.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				pageIndicator.setCurrentItem(position);
			}
		});
		pageIndicator.setViewPager(pager, 0);
	}
	
	private void showAlertNFC() {
		// 팝업 표시
		needShowAlertNFC = false;
		// Skips building when a dialog is already pending.
		if(alertNFC == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_nfc_setting_title));
			builder.setMessage(getString(R.string.alert_nfc_setting_msg));
			// The negative button, labelled confirm, opens wireless settings; the positive button,
			// labelled cancel, only closes the dialog.
			builder.setNegativeButton(getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					alertNFC = null;
					moveToWirelessSetting();
				}
			});
			builder.setPositiveButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					alertNFC = null;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					alertNFC = null;
				}
			});
			alertNFC = builder.create();

			Handler handler = new Handler();
			// The dialog appears after nfc_alert_delay milliseconds and is skipped if the activity
			// is finishing by then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						alertNFC.show();
				}
			}, Long.parseLong(string(R.string.nfc_alert_delay)));
		}
	}
	
	private void startKPNS() {
		// Avoids restarting a push service that is already running.
		if (PNSManager.getInstance(this).isRunning() == false) {
			PNSManager.getInstance(this).start(this);
		}
	}
	
	@Override
	public void onPNSRegisterSuccess(String regID) {
		// Saves the registration ID, copies it into the user info, then reports the install if
		// that has not succeeded yet.
		super.onPNSRegisterSuccess(regID);
		
		Prefs.setRegID(getContext(), regID);
		App.getUserInfo().setRegistrationId(Prefs.getRegID(getContext()));
		
		reportOPGAppInstall();
	}
	
	@Override
	public void onPNSRegisterFailed(String detail) {
		super.onPNSRegisterFailed(detail);
	}
	
	@Override
	public void onPNSServiceStatus(int status, String detail) {
		super.onPNSServiceStatus(status, detail);
		
		Tracer.d("onPNSServiceStatus status = " + status + ", detail = " + detail);
		
		// DISABLE restarts the push service. ENABLE registers only when no registration ID is
		// saved, and otherwise reuses the saved one.
		switch (status) {
		case PushApis.STATUS.DISABLE:
			PNSManager.getInstance(this).stop(this);
			PNSManager.getInstance(this).start(this);
			break;
			
		case PushApis.STATUS.ENABLE:
			if (Prefs.getRegID(this).length() == 0) {
				PNSManager.getInstance(this).regist(this, string(R.string.kpns_cpid));
			} else {
				App.getUserInfo().setRegistrationId(Prefs.getRegID(getContext()));
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onNFCHubStart() {		
		// The dialog is built once and reused; cancelling it stops all hub work and drops the
		// dialog, so the next start builds a new one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NFCManager.getInstance().hubCancelAll();
					
					progressDialog.dismiss();
					progressDialog = null;
				}
			});
		}
		
		progressDialog.setMessage(string(R.string.loading));
		progressDialog.show();
	}
	
	@Override
	public void onNFCHubConnected(String msg) {
		Tracer.d("onNFCHubConnected : " + msg);
	}
	
	@Override
	public void onNFCHubError(final long errCode) {
		dismissProgressDialog();
		
		// Posted to the UI thread so the toast also works when the callback arrives on another
		// thread; errCode is narrowed to int for the message lookup.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Tracer.d(NFCErrorCode.getErrorMsg(getContext(), (int) errCode));
				showToastMessage(NFCErrorCode.getErrorMsg(getContext(), (int) errCode), Toast.LENGTH_SHORT);
			}
		});
	}
	
	@Override
	public void onNFCHubData(final MCodeData mcodeData) {
		dismissProgressDialog();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Web data takes priority and opens the web scene; app data is only logged.
				if (mcodeData.getWebData() != null) {
					Tracer.d("webData url: " + mcodeData.getWebData().getUrl() + "\n");
					moveToScene(Const.ACTIVITY_WEB, mcodeData.getWebData().getUrl(), 0, false);
				} else if (mcodeData.getAppData() != null) {
					Tracer.d("appData name: " + mcodeData.getAppData().getAppName() + "\n"
							+ "appData pkg: " + mcodeData.getAppData().getAppPackage() + "\n");
				}
			}
		});
	}
	
	@Override
	public void onNFCRejected(final int errCode) {
		dismissProgressDialog();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToastMessage(NFCErrorCode.getErrorMsg(getContext(), errCode), Toast.LENGTH_SHORT);
			}
		});
	}
	
	private void reportOPGAppInstall() {
		// Runs only until an install report succeeds; DEVICE_ID carries the push registration ID.
		if (!Prefs.isOPGAppInstall(getContext())) {
			OPGAppInstall data = new OPGAppInstall();
			data.CP_ID = string(R.string.opg_cpid);
			data.APP_ID = string(R.string.opg_appid);
			data.SVCBEAN = "AndroidAppInstall";
			data.AUTH_KEY = string(R.string.opg_authkey);
			data.DEVICE_ID = Prefs.getRegID(getContext());
			data.USER_ID = string(R.string.kpns_cpid);
			data.PUSH_TYPE = string(R.string.opg_push_type);
			HTTPManager.getInstance(this).send(this, Const.HTTP_OPG_AndroidAppInstall, data);
		}
	}
	
	@Override
	public void onHTTPRequestStart() {
		super.onHTTPRequestStart();
		
		showLoadingProgressDialog();
	}
	
	@Override
	public void onHTTPResult(int command, Object data) {
		super.onHTTPResult(command, data);
		
		dismissProgressDialog();
		
		// A null result is treated as a failed request and only logged, leaving the install flag
		// unchanged.
		if (data == null) {
			Tracer.d("Exception");
		} else {
			switch (command) {
			case Const.HTTP_OPG_AndroidAppInstall:
				OPGResult result = (OPGResult) data;
				// RESULT must parse as an integer; 0 is success. Any other value leaves the flag
				// false, so the next registration success sends the report again.
				if (Integer.parseInt(result.RESULT) == 0) {
					Tracer.d("HTTP_OPG_AndroidAppInstall Success");
					Prefs.setOPGAppInstall(this, true);
				} else {
					Tracer.d("HTTP_OPG_AndroidAppInstall Failed : " + result.MSG);
					Prefs.setOPGAppInstall(this, false);
				}
				break;
			}
		}
	}
}
