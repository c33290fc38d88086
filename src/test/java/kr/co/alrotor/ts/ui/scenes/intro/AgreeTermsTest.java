/*
 * Tests the terms screen. The all-check and the three term checks stay in step, and agreeing needs
 * every term before it opens Home. A detail popup loads the term text for the current language,
 * cancel exits the app, and view-only mode hides the checks. The term_mode extra chooses the agree
 * mode (true) or the view-only mode (false).
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.controls.CheckButton;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgreeTermsTest {

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	private AgreeTermsActivity open(boolean termMode) {
		Intent intent = new Intent(Device.app(), AgreeTermsActivity.class).putExtra("term_mode", termMode);
		// setup runs the full start so the views exist before the tests click them.
		return Robolectric.buildActivity(AgreeTermsActivity.class, intent).setup().get();
	}

	private static CheckButton check(AgreeTermsActivity terms, int id) {
		return (CheckButton) terms.findViewById(id);
	}

	@Test
	public void allCheckAndTermChecksKeepInStep() {
		AgreeTermsActivity terms = open(true);
		CheckButton all = check(terms, R.id.terms_all_check);

		all.performClick();
		// Checking all checks each of the three terms.
		assertTrue(check(terms, R.id.term1_check).isChecked() && check(terms, R.id.term2_check).isChecked()
				&& check(terms, R.id.term3_check).isChecked());

		check(terms, R.id.term2_check).performClick();
		assertFalse("unchecking a term clears all", all.isChecked());
		assertTrue("and leaves the others", check(terms, R.id.term1_check).isChecked() && check(terms, R.id.term3_check).isChecked());

		check(terms, R.id.term2_check).performClick();
		assertTrue("the last term checks all", all.isChecked());

		// All is checked again at this point, so this click clears every term.
		all.performClick();
		assertFalse(check(terms, R.id.term1_check).isChecked() || check(terms, R.id.term2_check).isChecked()
				|| check(terms, R.id.term3_check).isChecked());
	}

	@Test
	public void agreeNeedsEveryTerm() throws Exception {
		AgreeTermsActivity terms = open(true);
		check(terms, R.id.term1_check).performClick();
		// Only two of the three terms are checked, so agreeing must fail.
		check(terms, R.id.term2_check).performClick();

		terms.findViewById(R.id.terms_agree).performClick();
		// The refusal is shown as a toast, and no agreement is saved.
		assertEquals(terms.getString(R.string.pg2_please_agree_terms), ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.isAgreeTerms(terms));

		check(terms, R.id.term3_check).performClick();
		terms.findViewById(R.id.terms_agree).performClick();
		// Agreeing also marks the user as registered.
		assertTrue(Prefs.isAgreeTerms(terms) && Prefs.isRegUser(terms));
		// Home must follow within 100 ms, and the terms screen finishes.
		assertTrue(Device.follow(100) instanceof HomeActivity);
		assertTrue(terms.isFinishing());
	}

	@Test
	public void detailShowsTheTermTextOfTheCurrentLanguage() throws Exception {
		// The Korean locale is set before the screen opens, so the popup loads the Korean text.
		Prefs.setTouchLocale(Device.app(), Locale.KOREA);
		AgreeTermsActivity terms = open(true);

		terms.findViewById(R.id.term2_detail).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		// The content text is filled in later. The loop makes up to 50 tries of 20 ms each, about
		// 1 s in all, and runs the looper on each try until the content is non-empty.
		for (int i = 0; i < 50 && ((TextView) popup.findViewById(R.id.content)).getText().length() == 0; i++) {
			Thread.sleep(20);
			Device.idle(0);
		}
		assertEquals(terms.getString(R.string.pg2_term2_title), ((TextView) popup.findViewById(R.id.title)).getText().toString());
		// Only the start of the text is compared, so the rest of the term body can change.
		assertTrue(((TextView) popup.findViewById(R.id.content)).getText().toString().startsWith("개인정보 처리방침"));

		popup.findViewById(R.id.close).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void cancelExitsTheApp() {
		AgreeTermsActivity terms = open(true);
		// Cancel does not simply finish; it restarts AppIntro with FINISH_ALL, which is the app's
		// exit path.
		terms.findViewById(R.id.terms_cancel).performClick();

		Intent exit = Device.nextStarted();
		assertEquals(AppIntro.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("kr.co.alrotor.ts.FINISH_ALL", false));
	}

	@Test
	public void viewOnlyModeHidesTheChecks() {
		AgreeTermsActivity terms = open(false);

		assertEquals(terms.getString(R.string.pg2_title2), ((TextView) terms.findViewById(R.id.navi_title)).getText().toString());
		// In view-only mode, every check control, the bottom reference and the description are
		// GONE.
		for (int id : new int[] { R.id.terms_all_check, R.id.term1_check_layout, R.id.term2_check_layout,
				R.id.term3_check_layout, R.id.terms_bottom_ref, R.id.desc }) {
			assertEquals(View.GONE, terms.findViewById(id).getVisibility());
		}
		// The detail buttons stay visible, so the terms can still be read.
		assertEquals(View.VISIBLE, terms.findViewById(R.id.term1_detail).getVisibility());
	}
}
