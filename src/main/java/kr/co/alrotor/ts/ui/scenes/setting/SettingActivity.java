/*
 * Runs the settings screen with six controls. Push is a toggle whose new value goes to the server
 * first, and the local flag changes only after a successful reply. NFC opens the system wireless
 * settings. Four language checks each save a locale and restart the app once the user confirms.
 * There is also a terms link, a version label and a reset button that rewrites stored preferences.
 * onCreate and onConfigurationChanged both build the views through initializeUI. onResume then
 * reads the NFC, push and locale state back into the checks.
 */
package kr.co.alrotor.ts.ui.scenes.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.net.CPErrorCode;
import kr.co.alrotor.ts.net.HTTPManager;
import kr.co.alrotor.ts.net.model.CPMySet;
import kr.co.alrotor.ts.net.model.CPResult;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

public class SettingActivity extends BaseActivity {
	
	/**
	 * Codes handed to alertAskRestart; its confirm switch compares against them to pick the locale
	 * to save.
	 */
	private static final int CHECK_KO = 0;
	private static final int CHECK_EN = 1;
	private static final int CHECK_JA = 2;
	private static final int CHECK_CH = 3;
	
	private CheckButton pushCheck;
	private LinearLayout nfcLayout;
	private CheckButton nfcCheck;
	private CheckButton koCheck;
	private CheckButton enCheck;
	private CheckButton jaCheck;
	private CheckButton chCheck;
	private ImageButton termsView;
	private TextView versionView;
	/**
	 * Non-null while the restart prompt is open, so a second language tap cannot stack another
	 * dialog; every way out of the dialog resets it to null.
	 */
	private Dialog restartDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		activityCode = Const.ACTIVITY_SETTING;
		
		initializeUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initializeUI();
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		initializeButton();
		initializeTopNaviBar(string(R.string.pg5_title));
		initializeTabBar();
	}
	
	/**
	 * Finds each control and attaches its click handler, so it must run after setContentView; it
	 * runs again on every initializeUI call.
	 */
	private void initializeButton() {
		Button clearBtn = (Button)findViewById(R.id.setting_clear);
		clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts stored values back to first-run state: registration id and member code
				// empty, terms not accepted, push on, touch locale set to the device default. The
				// checks on screen stay as they are until the next onResume.
				Prefs.setFirst(getContext(), true);
				Prefs.setRegID(getContext(), "");
				Prefs.setAgreeTerms(getContext(), false);
				Prefs.setPush(getContext(), true);
				Prefs.setOPGAppInstall(getContext(), false);
				Prefs.setMCode(getContext(), "");
				Prefs.setTouchLocale(getContext(), Locale.getDefault());
				showToastMessage("설정을 초기화하였습니다.", Toast.LENGTH_SHORT);
			}
		});
		
		pushCheck = (CheckButton)findViewById(R.id.setting1_check);
		pushCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the opposite of the current push flag, e.g. push on sends "N". The local
				// flag and the check change only when onHTTPResult sees a success result.
				CPMySet data = new CPMySet();
				data.token_id = Prefs.getRegID(getContext());
				data.secure_id = Prefs.getSecID(getContext());
				data.mcode = Utils.getMCodeStringExceptPrefix(Prefs.getMCode(getContext()));
				data.push_set_yn = Prefs.isPush(getContext()) ? "N" : "Y";
				HTTPManager.getInstance(getContext()).send(getActivity(), Const.HTTP_CP_MYSET, data);
			}
		});
		
		nfcLayout = (LinearLayout)findViewById(R.id.setting2_ref);
		
		nfcCheck = (CheckButton)findViewById(R.id.setting2_check);
		nfcCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToWirelessSetting();
			}
		});
		
		koCheck = (CheckButton)findViewById(R.id.setting3_check_ko);
		koCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an unchecked language opens the restart prompt; tapping the language
				// already in use does nothing.
				if(!koCheck.isChecked()) {
					alertAskRestart(CHECK_KO);
				}
			}
		});
		
		enCheck = (CheckButton)findViewById(R.id.setting3_check_en);
		enCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!enCheck.isChecked()) {
					alertAskRestart(CHECK_EN);
				}
			}
		});
		
		jaCheck = (CheckButton)findViewById(R.id.setting3_check_ja);
		jaCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!jaCheck.isChecked()) {
					alertAskRestart(CHECK_JA);
				}
			}
		});
		
		chCheck = (CheckButton)findViewById(R.id.setting3_check_ch);
		chCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!chCheck.isChecked()) {
					alertAskRestart(CHECK_CH);
				}
			}
		});
		
		termsView = (ImageButton)findViewById(R.id.setting4_view);
		termsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToScene(Const.ACTIVITY_AGREE_TERM, false, 0, false);
			}
		});
		
		versionView = (TextView)findViewById(R.id.setting5_ver);
		versionView.setText("v " + Utils.getProgramVersion(this));
	}

	/**
	 * Checks exactly one language box, chosen from the saved locale's code in
	 * Const.LOCALE_LANGUAGES. A code other than en, ko, ja or ch, or a locale missing from the
	 * map, leaves all four boxes unchanged.
	 */
	private void toggleLocaleCheck() {
		Locale locale = Prefs.getTouchLocaleSaved(getContext());
		String localeStr = Const.LOCALE_LANGUAGES.get(locale);
		if("en".equals(localeStr)) {
			koCheck.setChecked(false);
			enCheck.setChecked(true);
			jaCheck.setChecked(false);
			chCheck.setChecked(false);
		} else if("ko".equals(localeStr)) {
			koCheck.setChecked(true);
			enCheck.setChecked(false);
			jaCheck.setChecked(false);
			chCheck.setChecked(false);
		} else if("ja".equals(localeStr)) {
			koCheck.setChecked(false);
			enCheck.setChecked(false);
			jaCheck.setChecked(true);
			chCheck.setChecked(false);
		} else if("ch".equals(localeStr)) {
			koCheck.setChecked(false);
			enCheck.setChecked(false);
			jaCheck.setChecked(false);
			chCheck.setChecked(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read on every resume, because NFC may have been switched in system settings and push or
		// locale may have changed since the views were built.
		nfcCheck.setChecked(Utils.isNFCEnabled(this));
		pushCheck.setChecked(Prefs.isPush(getContext()));
		toggleLocaleCheck();
	}
	
	/**
	 * Asks before switching language. Confirming saves the chosen locale, re-syncs the boxes and
	 * restarts the app; cancel or back only closes the prompt. The confirm text is on the negative
	 * button and the cancel text on the positive one.
	 */
	private void alertAskRestart(final int check) {
		if(restartDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_restart_for_locale_title));
			builder.setMessage(getString(R.string.alert_restart_for_locale_msg));
			builder.setNegativeButton(getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					restartDialog = null;
					// Maps the code to a fixed locale, e.g. CHECK_JA saves Locale.JAPAN; an
					// unknown code saves nothing, but the restart still runs.
					switch(check) {
					case CHECK_KO:
						Prefs.setTouchLocaleSaved(getContext(), Locale.KOREA);
						break;
					case CHECK_EN:
						Prefs.setTouchLocaleSaved(getContext(), Locale.ENGLISH);
						break;
					case CHECK_JA:
						Prefs.setTouchLocaleSaved(getContext(), Locale.JAPAN);
						break;
					case CHECK_CH:
						Prefs.setTouchLocaleSaved(getContext(), Locale.CHINA);
						break;
					}
					toggleLocaleCheck();
					applicationRestart();
				}
			});
			builder.setPositiveButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					restartDialog = null;
				}
			});
			// Back key or an outside tap closes the dialog without either button, so the field
			// must be cleared here too or the prompt could never open again.
			builder.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					restartDialog = null;
				}
			});
			restartDialog = builder.create();
			restartDialog.show();
		}
	}
	
	@Override
	public void onHTTPRequestStart() {
		super.onHTTPRequestStart();
		// The progress dialog stays up until onHTTPResult dismisses it.
		showLoadingProgressDialog();
	}
	
	@Override
	public void onHTTPResult(int command, Object data) {
		super.onHTTPResult(command, data);
		dismissProgressDialog();
		
		// A null reply is only logged, and the push flag stays as it was.
		if(data == null) {
			Tracer.d("Exception");
		} else {
			switch(command) {
			case Const.HTTP_CP_MYSET:
				CPResult result = (CPResult)data;
				Tracer.d("Result : " + result.Result);
				Tracer.d("Reason_err : " + result.Reason_err);

				// On an error code the push flag is left alone and the error text is shown.
				// Otherwise the flag is flipped, copied to the check, and the message for the
				// result code is shown.
				if(CPErrorCode.isError(result.Result)) {
					showToastMessage(CPErrorCode.getErrorMsg(this, result.Result), Toast.LENGTH_SHORT);
				} else {
					Prefs.setPush(this, !Prefs.isPush(this));
					pushCheck.setChecked(Prefs.isPush(this));
					
					showToastMessage(CPErrorCode.getErrorMsg(this, result.Result), Toast.LENGTH_SHORT);
				}
				break;
			}
		}
	}
}
