/*
 * Tests the user registration screen reached from AppIntro. It checks the order in which the five
 * text fields are validated, with the toast and focus for each failure. It also checks that a
 * valid user is stored before Home opens, and that a stored name is kept apart from the nickname.
 * fill and expect share FIELDS, so values are always given in that field order.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.widget.EditText;

import com.kt.nfclibrary.data.UserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserRegistTest {

	/**
	 * The order matches fill's values: email, password, confirm, nickname, age.
	 */
	private static final int[] FIELDS = { R.id.email_edit, R.id.passwd_edit, R.id.passwd_confirm_edit, R.id.nickname_edit, R.id.age_edit };

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	private UserRegistActivity open() throws Exception {
		// scene 3, as BaseActivity.moveToScene opens it
		Robolectric.buildActivity(AppIntro.class).setup().get().moveToScene(3, null, 0, false);
		Device.nextStarted(); // the splash AppIntro asked for first
		// The activity started by the move must be a UserRegistActivity, or the returned value
		// fails its cast.
		return Device.follow(100);
	}

	private static void fill(UserRegistActivity regist, String... values) {
		// values must hold at least FIELDS.length entries.
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) regist.findViewById(FIELDS[i])).setText(values[i]);
		}
	}

	private static void expect(UserRegistActivity regist, int message, int focused) {
		regist.findViewById(R.id.user_regist).performClick();
		assertEquals(regist.getString(message), ShadowToast.getTextOfLatestToast());
		// Each failure also moves focus to the field at fault.
		assertTrue(regist.findViewById(focused).isFocused());
	}

	@Test
	public void fieldsAreCheckedInOrder() throws Exception {
		UserRegistActivity regist = open();

		// Each case below fixes the previous fault and exposes the next check. Empty fields are
		// checked in field order, then the email form, the password length, the confirm length,
		// and finally whether the two passwords match.
		fill(regist, "", "", "", "", "");
		expect(regist, R.string.pg7_validate_empty_email, R.id.email_edit);
		fill(regist, "kim@example.com", "", "", "", "");
		expect(regist, R.string.pg7_validate_empty_passwd, R.id.passwd_edit);
		fill(regist, "kim@example.com", "abc", "", "", "");
		// An empty confirm field uses the same empty-password message but puts focus on the
		// confirm field.
		expect(regist, R.string.pg7_validate_empty_passwd, R.id.passwd_confirm_edit);
		fill(regist, "kim@example.com", "abc", "abc", "", "");
		expect(regist, R.string.pg7_validate_empty_nickname, R.id.nickname_edit);
		fill(regist, "kim@example.com", "abc", "abc", "kim", "");
		expect(regist, R.string.pg7_validate_empty_age, R.id.age_edit);
		fill(regist, "kim.example.com", "abc", "abc", "kim", "30");
		expect(regist, R.string.pg7_validate_invalid_email, R.id.email_edit);
		// Two characters are refused and three are accepted.
		fill(regist, "kim@example.com", "ab", "ab", "kim", "30");
		expect(regist, R.string.pg7_validate_invalid_passwd, R.id.passwd_edit);
		fill(regist, "kim@example.com", "abc", "ab", "kim", "30");
		expect(regist, R.string.pg7_validate_invalid_passwd, R.id.passwd_confirm_edit);
		fill(regist, "kim@example.com", "abc", "abd", "kim", "30");
		expect(regist, R.string.pg7_validate_not_correct_passwd, R.id.passwd_confirm_edit);

		// No failed attempt registers the user or opens another screen.
		assertFalse(Prefs.isRegUser(regist));
		Device.idle(100);
		assertNull(Device.nextStarted());
	}

	@Test
	public void goodInputStoresTheUserAndGoesHome() throws Exception {
		UserRegistActivity regist = open();
		fill(regist, "kim@example.com", "secret", "secret", "kim", "30");
		((CheckButton) regist.findViewById(R.id.sex_femail)).performClick();

		regist.findViewById(R.id.user_regist).performClick();

		UserData user = Prefs.getUserInfo(regist);
		assertEquals("kim@example.com", user.email);
		assertEquals("kim", user.nickName);
		assertEquals("30", user.age);
		assertEquals("F", user.sex);
		// Area was not entered, yet Seoul is the value stored for it.
		assertEquals("Seoul", user.area);
		assertEquals("secret", user.password);
		assertTrue(Prefs.isRegUser(regist) && Prefs.isAgreeTerms(regist));
		assertTrue(Device.follow(100) instanceof HomeActivity);
	}

	@Test
	public void storedNameIsKeptApartFromTheNickname() {
		// The arguments are, in order: name, nickname, email, area, age, sex, password.
		Prefs.setUserInfo(Device.app(), "Minsu Kim", "kim", "kim@example.com", "Seoul", "30", "F", "secret");
		UserData user = Prefs.getUserInfo(Device.app());
		assertEquals("Minsu Kim", user.name);
		// Name and nickname are read back from separate fields.
		assertEquals("kim", user.nickName);
	}
}
