/*
 * Shows the splash image and program version, then on every resume schedules a move after
 * splashDelay: to terms agreement if the terms are not yet agreed, otherwise to home. The delay
 * comes from a string resource parsed in onCreate.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

public class SplashActivity extends BaseActivity {

	private TextView versionText;
	private ImageView splashView;
	private static long splashDelay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Tracer.d(">> SplashActivity::onCreate");

		activityCode = Const.ACTIVITY_SPLASH;
		// The resource must hold a decimal long, or Long.parseLong throws NumberFormatException;
		// the field is static, so all instances share the last parsed value.
		splashDelay = Long.parseLong(string(R.string.splash_delay));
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

		splashView = (ImageView)findViewById(R.id.splash);
		splashView.setImageResource(R.drawable.intro);
		versionText = (TextView)findViewById(R.id.version);
		versionText.setText(string(R.string.version_prefix) + Utils.getProgramVersion(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracer.d(">> SplashActivity::onResume");

		// Version text and routing both run again on each resume, not only on first display.
		versionText.setText(string(R.string.version_prefix) + Utils.getProgramVersion(this));

		if (Prefs.isAgreeTerms(this) == false) {
			Tracer.d(">> move to AgreeTermsActivity");
			moveToScene(Const.ACTIVITY_AGREE_TERM, true, splashDelay, true);
		}
		else {
			Tracer.d(">> move to HomeActivity");
			moveToScene(Const.ACTIVITY_HOME, null, splashDelay, true);
		}
	}

	@Override
	public void onBackPressed() {
		// do nothing
		return;
	}
}
