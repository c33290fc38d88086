/*
 * Robolectric tests of the NFC library. They cover NDEF URI and text payload round trips, the
 * records KTNFC_tagWrite prepares, the version string and hashed secure id, and the endpoint in a
 * hub request. They also cover hub replies framed at an offset in a buffer, a receive error when
 * the hub never answers, and the error codes returned with the key from resources.
 */
package com.kt.nfclibrary;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.kt.nfclibrary.data.MCodeData;
import com.kt.nfclibrary.data.TagData;
import com.kt.nfclibrary.net.CryptoService;
import com.kt.nfclibrary.net.MCode;
import com.kt.nfclibrary.net.NHGPException;
import com.kt.nfclibrary.net.NHGPMessage;
import com.kt.nfclibrary.net.NHGPNetwork;
import com.kt.nfclibrary.net.NHGPRequest;
import com.kt.nfclibrary.net.NHGPResponse;
import com.kt.nfclibrary.net.TagQueryRequest;
import com.kt.nfclibrary.net.TagQueryResponse;
import com.kt.nfclibrary.net.VersionInfoResponse;
import com.kt.nfclibrary.record.McodeRecord;
import com.kt.nfclibrary.record.SmartPosterRecord;
import com.kt.nfclibrary.record.TelRecord;
import com.kt.nfclibrary.record.TextRecord;
import com.kt.nfclibrary.record.UrlRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import touchstar.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Robolectric runner provides the Android classes and shadows on the JVM, such as the
 * TelephonyManager shadow used below.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcLibraryTest {

	@Test
	public void uriAndTextPayloadsRoundTrip() {
		byte[] uri = Util.createUriPayload("http://www.example.com/a");
		// The payload's first byte is the prefix code chosen for this URI; the round trip must
		// still give back the exact text.
		assertEquals(0x01, uri[0]);
		assertEquals("http://www.example.com/a", Util.createFullUri(uri));
		assertEquals("tel:01012345678", Util.createFullUri(Util.createUriPayload("tel:01012345678")));
		assertEquals("urn:mcode:id:2730", Util.createFullUri(Util.createUriPayload("urn:mcode:id:2730")));
		// A code given by the caller is written unchanged, and with 0x7F the text is returned as
		// it is.
		assertEquals(0x03, Util.createUriPayload((byte) 0x03, "http://x.example")[0]);
		assertEquals("http://www.example.com", Util.createFullUri(Util.createUriPayload((byte) 0x03, "http://www.example.com")));
		assertEquals("plain", Util.createFullUri((byte) 0x7F, "plain"));

		// Korean text and the language "ko" come back as a two-element array of text and language.
		assertArrayEquals(new String[] { "안녕하세요", "ko" }, Util.createText(Util.createTextPayload("안녕하세요", "ko")));
	}

	private static Object field(Object target, String name) throws Exception {
		// The field is looked up on NFCLibrary, so the target must be an NFCLibrary; this reads
		// its private state, which has no getter.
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
		data.addUrl(new UrlRecord("https://secure.example/pay"));
		data.addTel(new TelRecord("01012345678"));
		data.addSmartPoster(new SmartPosterRecord("Sale", "http://example.com/sale"));
		VCardData card = new VCardData();
		card.addData(VCardData.VCARD_NAME, "Minsu Kim");
		data.addVcard(card);

		// Writing only arms the library: isWrite is set, and ndefMessage holds one record per
		// added item in the order added.
		library.KTNFC_tagWrite(data);

		assertEquals(true, field(library, "isWrite"));
		NdefRecord[] records = ((NdefMessage) field(library, "ndefMessage")).getRecords();
		assertEquals(6, records.length);
		assertEquals("hello", Util.createText(records[0].getPayload())[0]);
		assertEquals("http://example.com", Util.createFullUri(records[1].getPayload()));
		assertEquals("https://secure.example/pay", Util.createFullUri(records[2].getPayload()));
		assertEquals("tel:01012345678", Util.createFullUri(records[3].getPayload()));
		assertEquals("Sp", new String(records[4].getType()));
		// A smart poster's payload is itself an NDEF message: the URI record first, then the title
		// as a text record in "ko".
		NdefRecord[] poster = new NdefMessage(records[4].getPayload()).getRecords();
		assertEquals("http://example.com/sale", Util.createFullUri(poster[0].getPayload()));
		assertArrayEquals(new String[] { "Sale", "ko" }, Util.createText(poster[1].getPayload()));
		assertEquals(NdefRecord.TNF_MIME_MEDIA, records[5].getTnf());
		// The vCard is a MIME media record whose payload is decoded as EUC-KR and parsed back by
		// VCardData.
		assertEquals("Minsu Kim", new VCardData(new String(records[5].getPayload(), "euc-kr")).getData(VCardData.VCARD_NAME));
	}

	@Test
	public void versionAndSecureId() throws Exception {
		Host.givePhoneIdentity(Device.app());
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		NFCLibrary library = new NFCLibrary(activity);
		// The same version string is expected as pkg_version in the hub request test.
		assertEquals("1.0.5", library.KTNFC_getVersion());

		library.KTNFC_initNFC(activity, activity.getString(R.string.nfc_authkey));
		// The secure id is the uppercase hex SHA-256 of 01012345678, as built by sha.
		assertEquals(sha("01012345678"), library.KTNFC_getSecureID());

		// only the leading country code becomes 0, not the same digits further on
		Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("821082345678");
		// 821082345678 becomes 01082345678: the first two digits give way to 0, and the 82 inside
		// 8234 stays.
		assertEquals(sha("01082345678"), library.KTNFC_getSecureID());
		assertEquals(sha("01082345678"), new CryptoService().getHash("821082345678"));
		// getHash applies the same normalisation by itself, also after a leading +.
		assertEquals(sha("01082345678"), new CryptoService().getHash("+821082345678"));
	}

	private static String sha(String number) throws Exception {
		StringBuilder hex = new StringBuilder();
		// %02X gives two uppercase hex digits per byte, negative bytes included, so the result
		// always has 64 characters.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(number.getBytes("UTF-8"))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	@Test
	public void hubRequestNamesThePackageInItsEndpoint() throws Exception {
		NHGPNetwork net = new NHGPNetwork("127.0.0.1", "01012345678", "kr.co.alrotor.ts");
		TagQueryRequest request = new TagQueryRequest(new byte[] { 1 });
		request.createMessage(net);
		// The XML is read after destroy, so createMessage must already have stored it in the
		// request.
		net.destroy();
		// pkg_name must come before pkg_version in the same self-closing Endpoint element; the XML
		// itself is the failure message.
		assertTrue(request.getXmlString(), Pattern.compile("<Endpoint [^>]*pkg_name=\"kr.co.alrotor.ts\" [^>]*pkg_version=\"1.0.5\" />").matcher(request.getXmlString()).find());
	}

	/** A hub reply: pad bytes, the 32-byte header with the error code and body length, the body. */
	private static byte[] hubReply(int pad, int errCode, String body) throws Exception {
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><NHGPMSG version=\"1.0\"><Header><Result code=\"0\"/></Header><Body>"
				+ body + "</Body></NHGPMSG>").getBytes("utf-8");
		byte[] reply = new byte[pad + 32 + xml.length];
		// Both numbers are written big-endian in two bytes, e.g. 201 gives 0x00 and 0xC9; lengths
		// above 65535 lose their high bits, and all other header bytes stay zero.
		reply[pad + 18] = (byte) (errCode >> 8);
		reply[pad + 19] = (byte) errCode;
		reply[pad + 30] = (byte) (xml.length >> 8);
		reply[pad + 31] = (byte) xml.length;
		System.arraycopy(xml, 0, reply, pad + 32, xml.length);
		return reply;
	}

	@Test
	public void hubRepliesAreReadFromTheirStartInTheBuffer() throws Exception {
		byte[] version = hubReply(0, 0, "<VersionInfoResponse>1.0.7</VersionInfoResponse>");
		// parse takes the buffer with a start offset and an end offset; here the reply fills the
		// whole buffer.
		assertEquals("1.0.7", ((VersionInfoResponse) NHGPResponse.parse(version, 0, version.length)).getVersion());

		byte[] tag = hubReply(5, 0, "<TagQueryResponse><NDEFTagResult><NDEFTagRecord service=\"C2U+ktmcs:web\" value=\"http://example.com/\"/></NDEFTagResult></TagQueryResponse>");
		// One byte short of the end the message is not complete, and at the full end it is, so
		// messageDone compares the header's body length with the bytes present.
		assertFalse(NHGPResponse.messageDone(tag, 5, tag.length - 1));
		assertTrue(NHGPResponse.messageDone(tag, 5, tag.length));
		assertEquals("http://example.com/", ((TagQueryResponse) NHGPResponse.parse(tag, 5, tag.length)).getFirstWebUrl());

		// Header error 201 with an empty body must raise NHGPException with this message rather
		// than return a response.
		byte[] refused = hubReply(5, 201, "");
		try {
			NHGPResponse.parse(refused, 5, refused.length);
			fail();
		} catch (NHGPException e) {
			assertEquals("Version Not Supported", e.getMessage());
		}
	}

	@Test
	public void aSilentHubEndsInAReceiveError() throws Exception {
		// Port 0 picks a free port; nothing is ever accepted from this socket, so the client can
		// connect but never gets a reply.
		ServerSocket hub = new ServerSocket(0);
		// Listener calls may come from other threads, so a latch carries the receive error back;
		// only receiveError counts it down.
		final CountDownLatch failed = new CountDownLatch(1);
		NHGPNetwork net = new NHGPNetwork("127.0.0.1", hub.getLocalPort());
		net.setListener(new NHGPNetwork.NHGPListener() {
			public void connected(NHGPNetwork n) { }
			public void connectError(NHGPNetwork n, Exception e) { }
			public void disconnected(NHGPNetwork n) { }
			public void disconnectError(NHGPNetwork n, Exception e) { }
			public void sent(NHGPNetwork n, NHGPRequest msg) { }
			public void sendError(NHGPNetwork n, NHGPMessage msg, Exception e) { }
			public void received(NHGPNetwork n, NHGPResponse msg) { }
			public void receiveError(NHGPNetwork n, Exception e) { failed.countDown(); }
			public void tagInfo(NHGPNetwork n, MCode mcode) { }
			public void tagInfoError(NHGPNetwork n, MCode mcode, Exception e) { }
		});
		net.connect();
		net.send(new TagQueryRequest(new byte[] { 1 }), true);
		// The test fails unless the network reports the missing reply within 10 seconds.
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		net.destroy();
		hub.close();
	}

	@Test
	public void licenceCheckRefusesTheShippedKey() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		NFCLibrary library = new NFCLibrary(activity);
		// With the key from resources, initNFC is expected to return 1.
		assertEquals(1L, library.KTNFC_initNFC(activity, activity.getString(R.string.nfc_authkey)));

		// One-element arrays let the anonymous callbacks store a value; nothing waits, so each
		// callback must run before its call returns.
		final long[] failed = { 0 };
		library.KTNFC_setTag("nfccode", new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED), new NFCCallback() {
			public void tagInfo(TagData tagData) { }
			public void onSuccess() { }
			public void onFailSize(int makeTagSize, int tagMaxSize) { }
			public void onFail(long errorCode) { failed[0] = errorCode; }
		});
		// The intent carries no tag, and onFail is expected with 16.
		assertEquals(16L, failed[0]);

		final long[] hubError = { 0 };
		library.KTNFC_getDataFromHub(new McodeRecord("urn:mcode:id:2730.6.43.1.77"), true, new HubCallback() {
			public void hubData(MCodeData data) { }
			public void hubError(long errCode) { hubError[0] = errCode; }
			public void hubConnected() { }
		});
		// The hub lookup is expected to fail with 2, reported through hubError.
		assertEquals(2L, hubError[0]);
	}
}
