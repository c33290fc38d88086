/*
 * Checks the vCard reader and writer against version 3.0 text, version 2.1 text, its own generated
 * output and malformed input. Each test builds a VCardData from text, or fills one and writes it
 * out with generateVCard, then reads fields back through getData or the parsed records from
 * getProperty. Fields are picked out by the VCardData constants.
 */
package com.kt.nfclibrary;

import com.kt.nfclibrary.vcard.VCardException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VCardDataTest {

	@Test
	public void version30CardIsReadIntoItsFields() throws Exception {
		// This card mixes CRLF line ends, a group prefix on ADR, comma-joined TYPE values, and a
		// NOTE holding backslash escapes whose second physical line starts with two spaces.
		VCardData card = new VCardData("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;Minsu;;;\r\nFN:Minsu Kim\r\n"
				+ "TEL;TYPE=CELL,VOICE:010-1234-5678\r\nEMAIL;TYPE=INTERNET:minsu@example.com\r\n"
				+ "item1.ADR;TYPE=WORK:;;12 Teheran-ro;Seoul;;06234;Korea\r\n"
				+ "NOTE:first line\\nsecond\\, with comma and a long tail that was\r\n  folded\r\nEND:VCARD");

		assertEquals("Minsu Kim", card.getData(VCardData.VCARD_NAME));
		assertEquals("010-1234-5678", card.getData(VCardData.VCARD_TEL));
		// A single TYPE parameter with comma-separated values must give the record one type entry
		// per value.
		assertTrue(card.getProperty("TEL").get(0).hasType("CELL") && card.getProperty("TEL").get(0).hasType("VOICE"));
		assertEquals("minsu@example.com", card.getData(VCardData.VCARD_EMAIL));
		// The empty ADR parts are dropped and the rest are joined by single spaces; the item1
		// group prefix does not hide the property.
		assertEquals("12 Teheran-ro Seoul 06234 Korea", card.getData(VCardData.VCARD_ADR));
		// Unfolding removes the line break and one leading space of the continuation, leaving one
		// space before "folded"; the escapes become a newline and a plain comma.
		assertEquals("first line\nsecond, with comma and a long tail that was folded", card.getData(VCardData.VCARD_NOTE));
	}

	@Test
	public void version21BareTypesAndQuotedPrintableSoftBreaks() throws Exception {
		// Version 2.1 text with bare LF line ends: bare parameters stand in for TYPE=, and a
		// quoted-printable value ends its first line with "=" as a soft break.
		VCardData card = new VCardData("BEGIN:VCARD\nVERSION:2.1\nTEL;CELL;VOICE:01012345678\n"
				+ "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=EA=B9=80=EB=AF=BC=\n=EC=88=98\n"
				+ "NOTE;QUOTED-PRINTABLE:Caf=C3=A9\nEND:VCARD\n");

		assertEquals("01012345678", card.getData(VCardData.VCARD_TEL));
		// Bare parameters are kept as the record's type list, in the order written.
		assertEquals(Arrays.asList("CELL", "VOICE"), card.getProperty("TEL").get(0).type);
		// The soft break joins both halves before the bytes are read as UTF-8, so the name comes
		// back whole.
		assertEquals("김민수", card.getData(VCardData.VCARD_NAME));
		// A bare QUOTED-PRINTABLE parameter is decoded too, and with no CHARSET the test expects
		// UTF-8.
		assertEquals("Café", card.getData(VCardData.VCARD_NOTE));
	}

	@Test
	public void generatedCardParsesBackToTheSameFields() throws Exception {
		// The URL's extra colon checks that only the first colon splits name from value. The
		// note's newline checks escaping on the way out.
		VCardData card = new VCardData();
		card.addData(VCardData.VCARD_NAME, "김민수");
		card.addData(VCardData.VCARD_ORG, "Alrotor");
		card.addData(VCardData.VCARD_TEL, "010-1234-5678");
		card.addData(VCardData.VCARD_URL, "http://example.com/a:b");
		card.addData(VCardData.VCARD_NOTE, "first line\nsecond line");
		card.addProperty("EMAIL", new VCardData.VCardRecord("EMAIL", "minsu@example.com", Arrays.asList("WORK"), null));

		String text = card.generateVCard();
		// The writer emits no VERSION line, yet its output must still parse.
		assertFalse(text.contains("VERSION"));
		VCardData back = new VCardData(text);

		// Equality of the two cards is what proves the round trip field by field.
		assertEquals(card, back);
		assertEquals("김민수", back.getData(VCardData.VCARD_NAME));
		assertEquals("http://example.com/a:b", back.getData(VCardData.VCARD_URL));
		assertEquals("first line\nsecond line", back.getData(VCardData.VCARD_NOTE));
		assertTrue(back.getProperty("EMAIL").get(0).hasType("WORK"));
	}

	@Test
	public void malformedCardsAreRefused() throws Exception {
		// One input lacks BEGIN, one lacks END, one has a line with no colon. Each must throw
		// VCardException, and fail(text) names the input that got through.
		for (String text : new String[] { "FN:x\nEND:VCARD", "BEGIN:VCARD\nFN:x", "BEGIN:VCARD\nno colon\nEND:VCARD" }) {
			try {
				new VCardData(text);
				fail(text);
			} catch (VCardException expected) {
				// refused
			}
		}
	}
}
