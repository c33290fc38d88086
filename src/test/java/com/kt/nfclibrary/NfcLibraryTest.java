package com.kt.nfclibrary;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.kt.nfclibrary.data.MCodeData;
import com.kt.nfclibrary.data.TagData;
import com.kt.nfclibrary.record.McodeRecord;
import com.kt.nfclibrary.record.SmartPosterRecord;
import com.kt.nfclibrary.record.TelRecord;
import com.kt.nfclibrary.record.TextRecord;
import com.kt.nfclibrary.record.UrlRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import touchstar.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NfcLibraryTest {

	@Test
	public void uriAndTextPayloadsRoundTrip() {
		byte[] uri = Util.createUriPayload("http://www.example.com/a");
		assertEquals(0x01, uri[0]);
		assertEquals("http://www.example.com/a", Util.createFullUri(uri));
		assertEquals("tel:01012345678", Util.createFullUri(Util.createUriPayload("tel:01012345678")));
		assertEquals("urn:mcode:id:2730", Util.createFullUri(Util.createUriPayload("urn:mcode:id:2730")));
		assertEquals(0x03, Util.createUriPayload((byte) 0x03, "http://x.example")[0]);
		assertEquals("plain", Util.createFullUri((byte) 0x7F, "plain"));

		assertArrayEquals(new String[] { "안녕하세요", "ko" }, Util.createText(Util.createTextPayload("안녕하세요", "ko")));
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = NFCLibrary.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void tagWriteArmsTheRecordsToWrite() throws Exception {
		NFCLibrary library = new NFCLibrary(Robolectric.buildActivity(Activity.class).get());
		TagData data = new TagData();
		data.addText(new TextRecord("hello"));
		data.addUrl(new UrlRecord("example.com"));
		data.addTel(new TelRecord("01012345678"));
		data.addSmartPoster(new SmartPosterRecord("Sale", "http://example.com/sale"));
		VCardData card = new VCardData();
		card.addData(VCardData.VCARD_NAME, "Minsu Kim");
		data.addVcard(card);

		library.KTNFC_tagWrite(data);

		assertEquals(true, field(library, "isWrite"));
		NdefRecord[] records = ((NdefMessage) field(library, "ndefMessage")).getRecords();
		assertEquals(5, records.length);
		assertEquals("hello", Util.createText(records[0].getPayload())[0]);
		assertEquals("http://example.com", Util.createFullUri(records[1].getPayload()));
		assertEquals("tel:01012345678", Util.createFullUri(records[2].getPayload()));
		assertEquals("Sp", new String(records[3].getType()));
		NdefRecord[] poster = new NdefMessage(records[3].getPayload()).getRecords();
		assertEquals("http://example.com/sale", Util.createFullUri(poster[0].getPayload()));
		assertEquals("Sale", Util.createText(poster[1].getPayload())[0]);
		assertEquals(NdefRecord.TNF_MIME_MEDIA, records[4].getTnf());
		assertEquals("Minsu Kim", new VCardData(new String(records[4].getPayload(), "euc-kr")).getData(VCardData.VCARD_NAME));
	}

	@Test
	public void versionAndSecureId() throws Exception {
		Host.givePhoneIdentity(Device.app());
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		NFCLibrary library = new NFCLibrary(activity);
		assertEquals("1.0.5", library.KTNFC_getVersion());

		library.KTNFC_initNFC(activity, activity.getString(R.string.nfc_authkey));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("01012345678".getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02X", b));
		}
		assertEquals(hex.toString(), library.KTNFC_getSecureID());
	}

	@Test
	public void licenceCheckRefusesTheShippedKey() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		NFCLibrary library = new NFCLibrary(activity);
		assertEquals(1L, library.KTNFC_initNFC(activity, activity.getString(R.string.nfc_authkey)));

		final long[] failed = { 0 };
		library.KTNFC_setTag("nfccode", new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED), new NFCCallback() {
			public void tagInfo(TagData tagData) { }
			public void onSuccess() { }
			public void onFailSize(int makeTagSize, int tagMaxSize) { }
			public void onFail(long errorCode) { failed[0] = errorCode; }
		});
		assertEquals(16L, failed[0]);

		final long[] hubError = { 0 };
		library.KTNFC_getDataFromHub(new McodeRecord("urn:mcode:id:2730.6.43.1.77"), true, new HubCallback() {
			public void hubData(MCodeData data) { }
			public void hubError(long errCode) { hubError[0] = errCode; }
			public void hubConnected() { }
		});
		assertEquals(2L, hubError[0]);
	}
}
