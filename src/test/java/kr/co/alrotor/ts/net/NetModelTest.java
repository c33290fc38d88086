/*
 * Covers the network helpers without screens: OPG reply parsing, the mapping from CP codes to
 * messages, the CP and SEED round trips in CryptUtils, and a test command sent through the
 * HTTPManager singleton with its listener called back.
 */
package kr.co.alrotor.ts.net;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.net.model.OPGResult;
import kr.co.alrotor.ts.utils.CryptUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetModelTest {

	@After
	public void tearDown() throws Exception {
		Device.endProcess();
	}

	@Test
	public void opgReplyLinesAreRead() {
		OPGResult result = new OPGResult();
		// Reply lines are name=value pairs ending in CRLF.
		result.parseResult("RESULT=0\r\nMSG=success\r\n");
		assertEquals("0", result.RESULT);
		assertEquals("success", result.MSG);

		// LF endings, reversed order and no trailing newline still fill both fields.
		result.parseResult("MSG=bad key\nRESULT=12");
		assertEquals("12", result.RESULT);
		assertEquals("bad key", result.MSG);
	}

	@Test
	public void cpCodesMapToTheirMessages() {
		// G000, G301 and G399 have their own messages. G302 and C301 fall back to the
		// unknown-error message.
		assertEquals(Device.app().getString(R.string.cp_success), CPErrorCode.getErrorMsg(Device.app(), "G000"));
		assertEquals(Device.app().getString(R.string.cp_err_g301), CPErrorCode.getErrorMsg(Device.app(), "G301"));
		assertEquals(Device.app().getString(R.string.cp_err_g399), CPErrorCode.getErrorMsg(Device.app(), "G399"));
		assertEquals(Device.app().getString(R.string.cp_err_unknown), CPErrorCode.getErrorMsg(Device.app(), "G302"));
		assertEquals(Device.app().getString(R.string.cp_err_unknown), CPErrorCode.getErrorMsg(Device.app(), "C301"));
		assertFalse(CPErrorCode.isError("G000"));
		assertTrue(CPErrorCode.isError("G301"));
		// A null code counts as an error.
		assertTrue(CPErrorCode.isError(null));
	}

	@Test
	public void cryptRoundTrips() throws Exception {
		String json = "{\"mcode\":\"2730.6.43.1.77\",\"push_set_yn\":\"N\"}";
		// The encoded body must differ from the JSON and decode back to it exactly.
		String body = CryptUtils.CPEncoding(json);
		assertNotEquals(json, body);
		assertEquals(json, CryptUtils.CPDecoding(body));

		String cipher = CryptUtils.SEEDEncoding("2730.6.43.1.77", "touchstar_master");
		// A 14-character input gives 32 characters of cipher text.
		assertEquals(32, cipher.length());
		assertEquals("2730.6.43.1.77", CryptUtils.SEEDDecoding(cipher, "touchstar_master"));
		// Decrypting with another 16-character key must not give back the input.
		assertNotEquals("2730.6.43.1.77", CryptUtils.SEEDDecoding(cipher, "another_master__"));
		// A 29-character input reaches past the first 16-byte block.
		String longer = "2730.6.43.1.77.2730.6.43.1.88";
		assertEquals(longer, CryptUtils.SEEDDecoding(CryptUtils.SEEDEncoding(longer, "touchstar_master"), "touchstar_master"));
		String korean = "2730.6.43.1.77 터치스타"; // a character across the first block's end
		assertEquals(korean, CryptUtils.SEEDDecoding(CryptUtils.SEEDEncoding(korean, "touchstar_master"), "touchstar_master"));
	}

	@Test
	public void simpleTestCommandAnswers200() throws Exception {
		// A final array lets the anonymous listener record the start call in slot 0 and the result
		// in slot 1.
		final Object[] heard = new Object[2];
		// Command 1000 is sent with a null parameter.
		HTTPManager.getInstance(Device.app()).send(new IHTTPListener() {
			public void onHTTPRequestStart() {
				heard[0] = "started";
			}

			public void onHTTPResult(int command, Object result) {
				heard[1] = command + ":" + result;
			}
		}, 1000, null);

		// Waits up to 5 seconds, running the main loop, for the result callback.
		assertTrue(Device.await(() -> heard[1] != null, 5000));
		assertEquals("started", heard[0]);
		// The callback reports the command number and a result of 200.
		assertEquals("1000:200", heard[1]);
	}
}
