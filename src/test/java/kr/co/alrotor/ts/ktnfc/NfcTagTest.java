/*
 * Delivers an NDEF tag intent to the resumed home screen and checks how it answers. The tag
 * carries an external nfccode record that wraps a nested message, and that message holds a URI
 * record with a urn:mcode id.
 */
package kr.co.alrotor.ts.ktnfc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.kt.nfclibrary.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.home.HomeActivity;
import kr.co.alrotor.ts.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

	@After
	public void tearDown() throws Exception {
		// Ends the simulated process so the singletons, the push client and the debug tracing do
		// not carry into the next test.
		Device.endProcess();
	}

	@Test
	public void tagOnHomeMeetsTheLicenceCheck() throws Exception {
		// Terms are marked as agreed before the home screen starts.
		Prefs.setAgreeTerms(Device.app(), true);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The toast history is cleared after setup, so the latest toast checked below comes from
		// the tag.
		ShadowToast.reset();

		NdefRecord uri = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0],
				Util.createUriPayload("urn:mcode:id:2730.6.43.1.77"));
		// The URI record's message is serialized and used as the payload of the external record,
		// so the reader has to unwrap two levels.
		NdefRecord mcode = NdefRecord.createExternal("kt.com", "nfccode", new NdefMessage(uri).toByteArray());
		// The intent data names the same external type as the record, as the dispatcher would set
		// it.
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.setData(Uri.parse("vnd.android.nfc://ext/kt.com:nfccode"))
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(mcode) });
		// a tag for the resumed screen: the device pauses it, hands over the intent, resumes it
		home.pause().newIntent(tag).resume();

		// The screen must take the new intent as its own.
		assertEquals(tag, home.get().getIntent());
		// This mcode gets the unsupported-tag message.
		assertEquals(home.get().getString(R.string.nfc_err_unsupported), ShadowToast.getTextOfLatestToast());
		// No progress dialog may be left showing after the refusal.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
