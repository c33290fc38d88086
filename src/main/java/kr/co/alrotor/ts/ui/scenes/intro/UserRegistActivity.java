/*
 * Collects email, password and its confirmation, nickname, age, a location from the spinner and
 * sex, validates them, and on success stores them with the agree-terms and registered-user flags
 * before moving to home. The two sex buttons act as a radio pair, with male selected when the UI
 * is built. Back exits the application instead of returning.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.utils.Prefs;
import kr.co.alrotor.ts.utils.Utils;

public class UserRegistActivity extends BaseActivity {

	/**
	 * Single-letter codes stored as the user's sex by the register button.
	 */
	private static final String SEX_MALE = "M";
	private static final String SEX_FEMALE = "F";

	private static final int MAX_EMAIL_LEN = 100;
	private static final int MAX_PASSWD_LEN = 12;
	/**
	 * Validation rejects shorter passwords, so "ab" fails while "abc" passes.
	 */
	private static final int MIN_PASSWD_LEN = 3;
	private static final int MAX_NICKNAME_LEN = 100;

	private EditText emailEdit;
	private EditText passwdEdit;
	private EditText passwdConfirmEdit;
	private EditText nickNameEdit;
	private EditText ageEdit;
	private Spinner locSpinner;
	private CheckButton sexMaleRadio;
	private CheckButton sexFemaleRadio;
	private ImageButton regist;

	/**
	 * Both are assigned only after validation passes, from the spinner and radio state; until then
	 * they hold "".
	 */
	private String loc = "";
	private String sex = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userregist);

		activityCode = Const.ACTIVITY_USER_REGIST;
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
		initializeTopNaviBar(string(R.string.pg7_title));

		emailEdit = (EditText)findViewById(R.id.email_edit);
		passwdEdit = (EditText)findViewById(R.id.passwd_edit);
		passwdConfirmEdit = (EditText)findViewById(R.id.passwd_confirm_edit);
		nickNameEdit = (EditText)findViewById(R.id.nickname_edit);
		ageEdit = (EditText)findViewById(R.id.age_edit);
		locSpinner = (Spinner)findViewById(R.id.loc);

		sexMaleRadio = (CheckButton)findViewById(R.id.sex_male);
		sexMaleRadio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting the unchecked button clears the other; clicking the already selected
				// one does nothing, so a click never leaves both unchecked.
				if (sexMaleRadio.isChecked() == false) {
					sexFemaleRadio.setChecked(false);
					sexMaleRadio.setChecked(true);
				}
			}
		});
		sexMaleRadio.setChecked(true);

		sexFemaleRadio = (CheckButton)findViewById(R.id.sex_femail);
		sexFemaleRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sexFemaleRadio.isChecked() == false) {
					sexMaleRadio.setChecked(false);
					sexFemaleRadio.setChecked(true);
				}
			}
		});

		regist = (ImageButton)findViewById(R.id.user_regist);
		regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValidation()) {
					// The selected spinner item is cast to String, so the spinner's items must be
					// strings.
					loc = (String)locSpinner.getSelectedItem();
					sex = sexMaleRadio.isChecked() ? SEX_MALE : SEX_FEMALE;

					Prefs.setAgreeTerms(getContext(), true);
					Prefs.setRegUser(getContext(), true);
					// Runs only after checkValidation returns true, so every stored field passed
					// its checks.
					Prefs.setUserInfo(getContext(),
							nickNameEdit.getText().toString(),
							nickNameEdit.getText().toString(),
							emailEdit.getText().toString(),
							loc,
							ageEdit.getText().toString(),
							sex,
							passwdConfirmEdit.getText().toString());

					moveToScene(Const.ACTIVITY_HOME, null, 0, true);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		applicationExit(true);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows its toast and focuses
	 * that field: empty email, password, confirmation, nickname, age; then email format; then each
	 * password length against MIN_PASSWD_LEN; then equality. Example: password "ab" with
	 * confirmation "abc" fails the length check on the password field, so the mismatch is never
	 * reported.
	 */
	private boolean checkValidation() {
		String errorMessage = "";

		if (emailEdit.getText().toString().length() == 0) {
			errorMessage = string(R.string.pg7_validate_empty_email);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			emailEdit.requestFocus();
		}
		else if (passwdEdit.getText().toString().length() == 0) {
			errorMessage = string(R.string.pg7_validate_empty_passwd);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			passwdEdit.requestFocus();
		}
		else if (passwdConfirmEdit.getText().toString().length() == 0) {
			errorMessage = string(R.string.pg7_validate_empty_passwd);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			passwdConfirmEdit.requestFocus();
		}
		else if (nickNameEdit.getText().toString().length() == 0) {
			errorMessage = string(R.string.pg7_validate_empty_nickname);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			nickNameEdit.requestFocus();
		}
		else if (ageEdit.getText().toString().length() == 0) {
			errorMessage = string(R.string.pg7_validate_empty_age);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			ageEdit.requestFocus();
		}
		else if (Utils.isEmailValid(emailEdit.getText().toString()) == false) {
			errorMessage = string(R.string.pg7_validate_invalid_email);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			emailEdit.requestFocus();
		}
		else if (passwdEdit.getText().toString().length() < MIN_PASSWD_LEN) {
			errorMessage = string(R.string.pg7_validate_invalid_passwd);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			passwdEdit.requestFocus();
		}
		else if (passwdConfirmEdit.getText().toString().length() < MIN_PASSWD_LEN) {
			errorMessage = string(R.string.pg7_validate_invalid_passwd);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			passwdConfirmEdit.requestFocus();
		}
		else if (passwdEdit.getText().toString().equals(passwdConfirmEdit.getText().toString()) == false) {
			errorMessage = string(R.string.pg7_validate_not_correct_passwd);
			showToastMessage(errorMessage, Toast.LENGTH_SHORT);
			passwdConfirmEdit.requestFocus();
		}
		else {
			return true;
		}

		return false;
	}

}
