/*
 * Shows three terms, each with a checkbox and a detail button, and records consent before moving
 * to the home scene. initializeUI wires the detail popups, the per-term checkboxes kept in step
 * with an "all" checkbox, and the agree and cancel buttons. When the launching intent's term-mode
 * extra is false, the screen becomes read-only: the checkboxes, description and bottom areas are
 * hidden. The agree button stores the agree-terms and registered-user preferences only while every
 * term checkbox is checked, and back or cancel leave through applicationExit, except back in
 * read-only mode.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.ui.controls.TermPopup;
import kr.co.alrotor.ts.utils.Prefs;

public class AgreeTermsActivity extends BaseActivity {

	private ImageButton agreeTerms;
	private ImageButton cancelTerms;

	private CheckButton checkAllTerm;
	/**
	 * The per-term checkboxes in order; isAllTermsChecked and setAllCheck iterate this list, so
	 * initCheckTerms must fill it before either is used.
	 */
	private ArrayList<CheckButton> checkTerms;

	/**
	 * Stays true unless the launching intent passes false for the term-mode extra; false selects
	 * the read-only layout and lets back navigate normally.
	 */
	private boolean isAgreeMode = true;

	public AgreeTermsActivity() {
		checkTerms = new ArrayList<CheckButton>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreeterms);

		activityCode = Const.ACTIVITY_AGREE_TERM;

		Intent data = getIntent();
		if (data != null) {
			// A missing extra keeps agree mode, so a plain launch shows the consent form.
			isAgreeMode = data.getBooleanExtra(Const.EXTRA_KEY_TERM_MODE, true);
		}
		initializeUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Runs the whole UI setup again after a configuration change, attaching every listener
		// again to the current views.
		initializeUI();
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();

		initTerms();
		initDetailTerms();
		initCheckTerms();
		initBottomConfirm();

		// Read-only mode only views the terms: a different title and no consent controls.
		if (isAgreeMode == false) {
			initializeTopNaviBar(string(R.string.pg2_title2));

			checkAllTerm.setVisibility(View.GONE);

			findViewById(R.id.desc).setVisibility(View.GONE);
			findViewById(R.id.term1_check_layout).setVisibility(View.GONE);
			findViewById(R.id.term2_check_layout).setVisibility(View.GONE);
			findViewById(R.id.term3_check_layout).setVisibility(View.GONE);
			findViewById(R.id.terms_all_layout).setVisibility(View.GONE);
			findViewById(R.id.terms_bottom_ref).setVisibility(View.GONE);
		}
		else {
			initializeTopNaviBar(string(R.string.pg2_title));
		}
	}

	private void initTerms() {
	}

	/**
	 * Builds the terms text file name from the stored touch locale: term 2 with mapped language L
	 * gives "terms2_L.txt"; if the lookup yields null, StringBuilder appends "null", giving
	 * "terms2_null.txt".
	 */
	private String getDetailTermsPath(int termsNum) {
		Locale loc = Prefs.getTouchLocale(getContext());
		String lang = Const.LOCALE_LANGUAGES.get(loc);
		StringBuilder sb = new StringBuilder();
		sb.append("terms").append(termsNum).append("_").append(lang).append(".txt");
		return sb.toString();
	}

	private void initDetailTerms() {
		ImageButton detail1 = (ImageButton)findViewById(R.id.term1_detail);
		detail1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file name is computed at click time, so it follows the touch locale current
				// at that moment.
				TermPopup.show(getContext(), string(R.string.pg2_term1_title), getDetailTermsPath(1));
			}
		});

		ImageButton detail2 = (ImageButton)findViewById(R.id.term2_detail);
		detail2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TermPopup.show(getContext(), string(R.string.pg2_term2_title), getDetailTermsPath(2));
			}
		});

		ImageButton detail3 = (ImageButton)findViewById(R.id.term3_detail);
		detail3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TermPopup.show(getContext(), string(R.string.pg2_term3_title), getDetailTermsPath(3));
			}
		});

	}

	private void initCheckTerms() {
		final CheckButton check1 = (CheckButton)findViewById(R.id.term1_check);
		check1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking only toggles this term; the change listener below then brings the all
				// checkbox in line.
				check1.setChecked(check1.isChecked() ? false : true);
			}
		});
		check1.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CheckButton buttonView, boolean isChecked) {
				// Keeps the all checkbox matching the terms: checked once all three are, unchecked
				// as soon as any one is not; the inner guard skips setting an already checked
				// master.
				if (isAllTermsChecked()) {
					if (checkAllTerm.isChecked() == false) {
						checkAllTerm.setChecked(true);
					}
				}
				else {
					checkAllTerm.setChecked(false);
				}
			}
		});

		final CheckButton check2 = (CheckButton)findViewById(R.id.term2_check);
		check2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check2.setChecked(check2.isChecked() ? false : true);
			}
		});
		check2.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CheckButton buttonView, boolean isChecked) {
				if (isAllTermsChecked()) {
					if (checkAllTerm.isChecked() == false) {
						checkAllTerm.setChecked(true);
					}
				}
				else {
					checkAllTerm.setChecked(false);
				}
			}
		});

		final CheckButton check3 = (CheckButton)findViewById(R.id.term3_check);
		check3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check3.setChecked(check3.isChecked() ? false : true);
			}
		});
		check3.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CheckButton buttonView, boolean isChecked) {
				if (isAllTermsChecked()) {
					if (checkAllTerm.isChecked() == false) {
						checkAllTerm.setChecked(true);
					}
				}
				else {
					checkAllTerm.setChecked(false);
				}
			}
		});

		checkTerms.add(check1);
		checkTerms.add(check2);
		checkTerms.add(check3);

		checkAllTerm = (CheckButton)findViewById(R.id.terms_all_check);
		checkAllTerm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the master itself; unchecking clears every term here, while checking is
				// left to the change listener below.
				checkAllTerm.setChecked(checkAllTerm.isChecked() ? false : true);
				if (checkAllTerm.isChecked() == false) {
					setAllCheck(false);
				}
			}
		});
		checkAllTerm.setOnCheckedChangeListener(new CheckButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CheckButton buttonView, boolean isChecked) {
				// Only the checked state spreads to the terms: unchecking a single term makes the
				// term listener set the master false, and spreading false here would clear the
				// other terms too.
				if (isChecked == true) {
					setAllCheck(isChecked);
				}
			}
		});
	}

	/**
	 * Returns false at the first unchecked term; an empty list yields true.
	 */
	private boolean isAllTermsChecked() {
		for (CheckButton check : checkTerms) {
			if (check.isChecked() == false) {
				return false;
			}
		}

		return true;
	}

	private void setAllCheck(boolean value) {
		for (CheckButton check : checkTerms) {
			check.setChecked(value);
		}
	}

	private void initBottomConfirm() {
		agreeTerms = (ImageButton)findViewById(R.id.terms_agree);
		agreeTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consent is saved only with all terms checked; otherwise a toast asks for
				// agreement and nothing is stored.
				if (isAllTermsChecked()) {
					Prefs.setAgreeTerms(getContext(), true);
					Prefs.setRegUser(getContext(), true);
					moveToScene(Const.ACTIVITY_HOME, null, 0, true);
				}
				else {
					showToastMessage(string(R.string.pg2_please_agree_terms), Toast.LENGTH_SHORT);
				}
			}
		});

		cancelTerms  = (ImageButton)findViewById(R.id.terms_cancel);
		cancelTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the application instead of going back to an earlier scene.
				applicationExit(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// In agree mode back also exits the application; in read-only mode it returns normally.
		if (isAgreeMode) {
			applicationExit(true);
		}
		else {
			super.onBackPressed();
		}
	}

}
