package kr.co.alrotor.ts.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ktqr.QRScanActivity;
import kr.co.alrotor.ts.net.IHTTPListener;
import kr.co.alrotor.ts.pns.IPNSListener;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.controls.GroundTabBar;
import kr.co.alrotor.ts.ui.controls.TopNaviBar;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AgreeTermsActivity;
import kr.co.alrotor.ts.ui.scenes.intro.AppIntro;
import kr.co.alrotor.ts.ui.scenes.intro.SplashActivity;
import kr.co.alrotor.ts.ui.scenes.intro.UserRegistActivity;
import kr.co.alrotor.ts.ui.scenes.setting.SettingActivity;
import kr.co.alrotor.ts.ui.scenes.web.SubWebContainerActivity;
import kr.co.alrotor.ts.ui.scenes.web.WebContainerActivity;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

/**
 * Base for app screens: delayed scene navigation through a handler, exit confirmation, reused
 * toast and progress dialog, and push and HTTP listener callbacks that only log.
 */
public abstract class BaseActivity extends Activity implements IBaseActivity,
		IPNSListener, IHTTPListener {

	// constants
	private static final int PREV_ACTIVITY_NO_FINISH = 0;
	/**
	 * Sent in Message.arg1 so handleMessage knows whether to finish this activity after launching
	 * the next screen.
	 */
	private static final int PREV_ACTIVITY_FINISH = 1;

	public static final int REQ_NFC_SETTING = 1000;

	// member fields
	protected int activityCode;
	private BaseActivity activity;
	private Context context;

	/**
	 * Set in onDestroy, after its own dismiss; dismissProgressDialog checks it before dismissing.
	 */
	private boolean destroyed = false;
	/**
	 * Non-null only while an exit dialog exists; applicationExit does nothing while it is set.
	 */
	private Dialog exitDialog = null;

	private LauncherHandler launcher;
	private ViewGroup mainLayout;

	private TopNaviBar naviBar;
	private GroundTabBar tabBar;

	protected Toast toast;
	protected ProgressDialog progressDialog;

	protected TopNaviBar tnb;
	protected GroundTabBar gtb;

	// methods ******************************************************

	/**
	 * <p>
	 * Constructor.
	 */
	public BaseActivity() {
		super();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each screen has resources of its own, so the touch locale is put in force before the
		// subclass builds its views; onResume alone would come after their texts are set.
		Utils.changeLocale(this, Prefs.getTouchLocale(this));

		// -1 matches no scene number, so moveToScene drops no request until a subclass sets its
		// own code.
		this.activityCode = -1;
		// Subclasses must call super.onCreate before moveToScene, which uses the launcher created
		// here.
		this.context = this;
		this.activity = this;

		// create handler for launching screens
		launcher = new LauncherHandler(this);


	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// change language
		Utils.changeLocale(this, Prefs.getTouchLocale(this));

		// Re-selects the tab for activityCode on each resume; skipped until initializeTabBar has
		// found a tab bar.
		if (this.gtb != null) {
			this.gtb.setSelectedTabBar(this.activityCode);
		}

	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @overridden
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A scene move still waiting would open its screen after the user has left this one, and
		// dialogs still showing would leak their windows.
		this.launcher.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		if (this.exitDialog != null) {
			this.exitDialog.dismiss();
		}
		this.destroyed = true;
	}

	/**
	 * UI 초기화
	 */
	protected void initializeUI()
	{

	}

	/**
	 * TopNaviBar초기화
	 *
	 * @param naviTitle
	 */
	protected void initializeTopNaviBar(String naviTitle)
	{
		// Null when the layout has no titleBar view; the title is then not set.
		tnb = (TopNaviBar) findViewById(R.id.titleBar);
		if (tnb != null)
		{
			tnb.setNaviTitle(naviTitle);
		}
	}

	/**
	 * TabBar초기화
	 */
	protected void initializeTabBar()
	{
		// Stays null when the layout lacks a tabBar view, and onResume then skips tab selection.
		gtb = (GroundTabBar) findViewById(R.id.tabBar);
		if (gtb != null)
		{
			gtb.setActivity(this);

			gtb.setSelectedTabBar(this.activityCode);
		}
	}

	// getters and setters ***************************************************

	/**
	 * @return the class object
	 */
	public BaseActivity getActivity() {
		return this.activity;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * Get main layout of Inherit Activity.
	 *
	 * @return The Activity main layout(id: layout).
	 */
	public ViewGroup getMainLayout() {
		// Looked up once and cached; a null result is looked up again on the next call.
		if (this.mainLayout == null) {
			mainLayout = (ViewGroup) findViewById(R.id.layout);
		}

		return mainLayout;
	}

	/**
	 * Get TopNaviBar of Inherit Activity.
	 *
	 * @return The Activity's TopNaviBar.
	 */
	public TopNaviBar getTopNaviBar() {
		return this.tnb;
	}

	/**
	 * Get GroundTabBar of Inherit Activity.
	 *
	 * @return The Activity's GroundTabBar.
	 */
	public GroundTabBar getGroundTabBar() {
		return this.gtb;
	}

	// utility methods ******************************************************

	/**
	 * Easy function for get string.
	 *
	 * @param id
	 *            The resource id.
	 * @return Converted string.
	 */
	public String string(int id) {
		return this.getResources().getString(id);
	}

	/**
	 * Easy function for get string array.
	 *
	 * @param id
	 *            The resource id.
	 * @return Converted string array.
	 */
	public String[] stringArray(int id) {
		return this.getResources().getStringArray(id);
	}

	/**
	 * Easy function for get drawable.
	 *
	 * @param id
	 *            The resource id.
	 * @return Converted drawable.
	 */
	public Drawable drawable(int id) {
		return this.getResources().getDrawable(id);
	}

	// methods **************************************************

	/**
	 * Handler message processor method for activity-moving.
	 *
	 * @param msg
	 *            The message of activity-moving.
	 */
	public void handleMessage(Message msg) {
		// msg.what is the scene number from moveToScene: 0 intro, 1 splash, 2 terms, 3
		// registration, 4 home, 5 QR scan, 6 settings, 7 web, 8 sub web. Other values launch
		// nothing but may still finish this activity.
		switch (msg.what) {
		case Const.ACTIVITY_APP_INTRO:
			Intent intro = new Intent(this, AppIntro.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing intro instance and delivers the intent
			// to it instead of recreating it.
			intro.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intro);
			// Passing 0, 0 disables the transition animation; every case below does the same.
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_SPLASH:
			Intent splash = new Intent(this, SplashActivity.class);
			splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(splash);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_AGREE_TERM:
			Intent term = new Intent(this, AgreeTermsActivity.class);
			term.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Scene 2 requires msg.obj to be a Boolean; null or another type throws here.
			term.putExtra(Const.EXTRA_KEY_TERM_MODE, ((Boolean) msg.obj).booleanValue());
			startActivity(term);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_USER_REGIST:
			Intent regist = new Intent(this, UserRegistActivity.class);
			regist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(regist);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_HOME:
			Intent home = new Intent(this, HomeActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_QR:
			Intent qrScan = new Intent(this, QRScanActivity.class);
			startActivity(qrScan);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_SETTING:
			Intent setting = new Intent(this, SettingActivity.class);
			startActivity(setting);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_WEB:
			Intent web = new Intent(this, WebContainerActivity.class);
			// Scenes 7 and 8 expect a String URL in msg.obj; another type throws
			// ClassCastException.
			web.putExtra(Const.EXTRA_KEY_URL, (String) msg.obj);
			startActivity(web);
			overridePendingTransition(0, 0);
			break;

		case Const.ACTIVITY_SUBWEB:
			Intent sub_web = new Intent(this, SubWebContainerActivity.class);
			sub_web.putExtra(Const.EXTRA_KEY_URL, (String) msg.obj);
			startActivity(sub_web);
			overridePendingTransition(0, 0);
			break;

		default:
			break;

		}

		/** 액티비티 종료가 필요한 경우 */
		if (PREV_ACTIVITY_FINISH == msg.arg1) {
			// Runs after startActivity, so the next screen is already being launched.
			this.finish();
		}
	}

	/**
	 * Moves the activity
	 *
	 * @param scene
	 *            The scene to move (screen id)
	 * @param data
	 *            The data to send
	 * @param waitTime
	 *            The delay time to change screen
	 * @param finishPrev
	 *            The boolean value to finish previous activity
	 */
	@Override
	public void moveToScene(int scene, Object data, long waitTime,
			boolean finishPrev) {

		// A request for the current scene is dropped entirely, including its finishPrev part.
		if (this.activityCode == scene) {
			Tracer.d("moveToScene Target is Current Scene.");
			return;
		}

		// obtainMessage puts scene in what and data in obj, the fields handleMessage reads.
		final Message m = this.launcher.obtainMessage(scene, data);
		m.arg1 = finishPrev ? PREV_ACTIVITY_FINISH : PREV_ACTIVITY_NO_FINISH;
		// Delivered after waitTime ms on the looper the handler was created on; nothing is
		// launched if the activity has been collected by then.
		this.launcher.sendMessageDelayed(m, waitTime);
	}

	/**
	 * Move to wireless setting activity.
	 */
	public void moveToWirelessSetting() {

		// Tries the NFC settings action, then the settings app's NFC screen by class name, then
		// general wireless settings. An exception from one attempt moves to the next; the last
		// attempt is not caught.
		try {
			// NFC & Wireless settings
			Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.context.startActivity(intent);

		} catch (Exception e) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings",
						"com.android.settings.nfc.NfcSettings");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				this.context.startActivity(intent);

			} catch (Exception ex) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				this.context.startActivity(intent);

			}
		}
	}

	/**
	 * {@inheritDoc} This is a override method that make the hardware back key
	 * event.
	 */
	@Override
	public void onBackPressed() {

		// Scene 4 (home) asks to confirm exit instead of going back; other screens use the default
		// back behavior.
		switch (this.activityCode) {
		case Const.ACTIVITY_HOME:
			this.applicationExit(true);
			break;

		default:
			super.onBackPressed();
			break;
		}

	}

	/**
	 * Create Toast message based on this, reuse previous Toast message if
	 * available.
	 *
	 * @param message
	 *            The message to show
	 * @param duration
	 *            The requested message duration
	 */
	public void showToastMessage(final String message, final int duration) {

		// One Toast is reused, so repeated calls replace the text instead of queueing new toasts.
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.setDuration(duration);
		} else {
			this.toast = Toast.makeText(this, message, duration);
		}

		this.toast.show();
	}

	// methods *********************************************************

	/**
	 * {@inheritDoc} This is a override method that handles application
	 * restart(EXIT->START INTRO).
	 */
	@Override
	public void applicationRestart() {

		// Start Intro Activity
		Intent intent = new Intent(this.context, AppIntro.class);
		// AppIntro gets RESTART=true, FINISH_ALL=false, NEED_SPLASH=false; the exit path sends
		// FINISH_ALL=true and RESTART=false instead.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(Const.INTENT_RESTART, true);
		intent.putExtra(Const.INTENT_FINISH_ALL, false);
		intent.putExtra(Const.INTENT_NEED_SPLASH, false);
		this.startActivity(intent);
	}

	/**
	 * {@inheritDoc} This is a override method that handles application
	 * exit(Popup Exit Dialog).
	 */
	@Override
	public void applicationExit(final boolean confirm) {

		// Further calls are ignored while a dialog exists; every dismissal path resets exitDialog
		// to null so the next call builds a new one.
		if (this.exitDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.alert_exit_title));
			builder.setMessage(this.getString(R.string.alert_exit_msg));
			// The negative button has the confirm label and performs the exit; the positive button
			// has the cancel label. Swapping them changes which button exits.
			builder.setNegativeButton(this.getString(R.string.alert_confirm),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitDialog = null;
							// This activity finishes before AppIntro is started with
							// FINISH_ALL=true.
							finish();
							overridePendingTransition(0, 0);

							Tracer.d(">> BaseActivity::applicationExit");

							// Start Intro Activity
							Intent intent = new Intent(context,
									AppIntro.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra(Const.INTENT_FINISH_ALL, true);
							intent.putExtra(Const.INTENT_RESTART, false);
							intent.putExtra(Const.INTENT_NEED_SPLASH, false);
							startActivity(intent);
						}
					});
			builder.setPositiveButton(this.getString(R.string.alert_cancel),
					new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitDialog = null;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					exitDialog = null;
				}
			});

			this.exitDialog = builder.create();
			// With confirm false, the built dialog is discarded and the exit runs at once.
			if (confirm)
				this.exitDialog.show();
			else {
				this.exitDialog = null;

				Tracer.d(">> BaseActivity::applicationExit");

				// Start Intro Activity
				Intent intent = new Intent(this.context,
						AppIntro.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(Const.INTENT_FINISH_ALL, true);
				intent.putExtra(Const.INTENT_RESTART, false);
				intent.putExtra(Const.INTENT_NEED_SPLASH, false);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * These listener callbacks only log, and only while Tracer debug is on; subclasses override
	 * the ones they need.
	 */
	@Override
	public void onPNSStartSuccess() {
		Tracer.d("onPNSStartSuccess");
		// do nothing.
	}

	@Override
	public void onPNSStartFailed() {
		Tracer.d("onPNSStartFailed");
		// do nothing.
	}

	@Override
	public void onPNSStopped() {
		Tracer.d("onPNSStopped");
		// do nothing.
	}

	@Override
	public void onPNSConnectionState(int state) {
		Tracer.d("onPNSConnectionState " + state);
		// do nothing.
	}

	@Override
	public void onPNSRegisterRequestSuccess() {
		Tracer.d("onPNSRegisterRequestSuccess");
		// do nothing.
	}

	@Override
	public void onPNSRegisterRequestFailed() {
		Tracer.d("onPNSRegisterRequestFailed");
		// do nothing.
	}

	@Override
	public void onPNSMessage() {
		Tracer.d("onPNSMessage");
		// do nothing.
	}

	@Override
	public void onPNSRegisterSuccess(String token) {
		Tracer.d("onPNSRegisterSuccess " + token);
		// do nothing.
	}

	@Override
	public void onPNSRegisterFailed(String error) {
		Tracer.d("onPNSRegisterFailed " + error);
		// do nothing.
	}

	@Override
	public void onPNSServiceStatus(int status, String detail) {
		Tracer.d("onPNSServiceStatus [" + status + "] " + detail);
		// do nothing.
	}

	@Override
	public void onPNSUnregistered() {
		Tracer.d("onPNSUnregistered");
		// do nothing.
	}

	@Override
	public void onHTTPRequestStart() {
		Tracer.d("onHTTPRequestStart");

	}

	@Override
	public void onHTTPResult(int command, Object result) {
		Tracer.d("onHTTPResult");

	}

	public void showLoadingProgressDialog() {
		showProgressDialog(string(R.string.loading));
	}

	public void showProgressDialog(CharSequence message) {
		// Created once and reused; only the message changes on later calls.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {

							// Cancelling drops the instance, so the next show creates a new
							// dialog.
							BaseActivity.this.progressDialog.dismiss();
							BaseActivity.this.progressDialog = null;
						}
					});
		}
		this.progressDialog.setMessage(message);
		this.progressDialog.show();
	}

	public void dismissProgressDialog() {
		// Skipped after onDestroy. The field is not cleared here, so a later show reuses the same
		// dialog.
		if (this.progressDialog != null && !this.destroyed) {
			this.progressDialog.dismiss();
		}
	}

	// classes ******************************************************

	/**
	 * The reference type of Handler callback class.
	 */
	static class LauncherHandler extends Handler {
		/**
		 * Static with a weak reference, so pending delayed messages do not keep a finished
		 * activity alive.
		 */
		private final WeakReference<BaseActivity> activity;

		/**
		 * Constructor.
		 *
		 * @param activity
		 *            The owning activity.
		 */
		LauncherHandler(BaseActivity activity) {
			// The no-argument Handler binds to the creating thread's looper, which is the thread
			// that ran onCreate.
			super();
			this.activity = new WeakReference<BaseActivity>(activity);
		}

		/**
		 * The Handler callback default method in order to handling message.
		 *
		 * @param msg
		 *            The Message dispatched.
		 */
		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = this.activity.get();
			// the activity may already have been collected
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
