/*
 * Static helpers for an NFC-oriented Android library. They convert between hex text, bytes and
 * 32-bit integers, and format amounts, phone numbers and timestamps for display. They build and
 * parse text, URI and smart-poster payloads, fetch text over HTTP and read or write small text
 * files. They also show dialogs and toasts and place calls. The shared state is two static lookup
 * maps filled in static initializers, and `URI_PREFIX` ties payload encoding and decoding
 * together: a code byte written by `createUriPayload` is expanded again by `createFullUri`.
 * `createTextPayload` and `createText` share one status-byte layout, so the pair round-trip.
 */
package com.kt.nfclibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {

	/**
	 * Digit table indexed by a nibble value 0..15, used by every `toHexString` overload.
	 */
	public static final String CHARS = "0123456789ABCDEF";
	
	/**
	 * Does nothing itself. `alert` uses it as the default when a button has no listener, so the
	 * button only closes the dialog.
	 */
	public static final DialogInterface.OnClickListener CLOSE_DIALOG_LISTENER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	};
	
	public static final DialogInterface.OnClickListener FINISH_DIALOG_LISTENER = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				Activity act = null;
				// Walks the `ContextWrapper` chain from the dialog's context until an `Activity`
				// is found. A context that is neither, or null, ends the search with no activity
				// to finish.
				if(dialog instanceof Dialog) {
					Context ctx = ((Dialog)dialog).getContext();
					while(ctx != null) {
						if(ctx instanceof Activity) {
							act = (Activity)ctx;
							break;
						}
						else
							if(ctx instanceof ContextWrapper) {
								ctx = ((ContextWrapper)ctx).getBaseContext();
								continue;
							}
							else {
								break;
							}
					}
				}
				// The dialog is dismissed before its activity is finished. Any failure is logged
				// rather than thrown out of the click callback.
				dialog.dismiss();
				if(act != null) {
					act.finish();
				}
			}
			catch(Exception ex) {
				Log.e("NFCLibrary", "", ex);
			}
		}
	};
	
	/**
	 * Cuts to `maxLen` characters and appends `endMark` only when a cut happened. For example,
	 * "abcdef" with 3 and "..." gives "abc...". A null or short string is returned as is.
	 */
	public static String truncate(String str, int maxLen, String endMark) {
		if(str != null && str.length() > maxLen) {
			StringBuilder buff = new StringBuilder();
			buff.append(str.substring(0, maxLen))
				.append(endMark == null ? "" : endMark);
			return buff.toString();
		}
		else {
			return str;
		}
	}
	
	/**
	 * Parses pairs of hex digits, so "0AFF" gives {0x0A, (byte)0xFF}. The output length is half
	 * the text length, so an odd trailing character is ignored. Null input gives null.
	 */
	public static byte[] strToHex(String theString) {
		byte[] retBytes = 
				(theString == null) ? null : new byte[theString.length() / 2]; 
		if (retBytes != null) {
			byte[] theBytes = theString.getBytes();
			hexStrToHexByte(theBytes, 0, theBytes.length, retBytes, 0);
		}
		return retBytes;
	}
	
	public static void hexStrToHexByte (
		byte[] hexStrBuf, int hexStrBufPos, int hexStrBufLen,
		byte[] hexBuf, int hexBufPos) {
		if(hexStrBuf == null) return;
		if(hexStrBufPos < 0 || hexStrBufLen < 0) return;
		if(hexBuf == null) return;
		if(hexBufPos < 0) return;
		// Each output byte comes from two input characters starting at `hexStrBufPos + 2*i`. An
		// invalid pair is logged and its output byte keeps its prior value. The caller must size
		// `hexBuf` to hold `hexStrBufLen / 2` bytes from `hexBufPos`.
		for (int i = 0; i < (hexStrBufLen / 2); i++) {
			int sPos = hexStrBufPos + i * 2;
			String tmpStr = new String(hexStrBuf, sPos, 2);
			try {
				hexBuf[hexBufPos + i] = (byte) Integer.parseInt(tmpStr, 16);
			}
			catch(NumberFormatException ex) {
				Log.e("NFCLibrary", "Exp Str=" + tmpStr);
			}
		}
	}
	
	/**
	 * Returns `s` with every occurrence of `r` dropped. Null `s` throws.
	 */
	public static String removeChar(String s, char r){
		int len = s.length();
		StringBuffer b = new StringBuffer();
		for (int i=0; i<len; i++) {
			char o = s.charAt(i);
			if (o != r) b.append(o);
		}
		return b.toString();
	}
	
	/**
	 * Splits on every `div` and keeps empty pieces between adjacent dividers, but a trailing
	 * divider adds no empty last piece: "a,b,,c" gives a, b, "", c and "a," gives just a. A
	 * positive `limitCnt` stops splitting after that many pieces and keeps the rest whole, so
	 * "a,b,c" with 2 gives a, b, c as three pieces.
	 */
	public static String[] split(String str, char div, int limitCnt) {
		int len = str.length();
		List<String> v = new ArrayList<String>();
		int startPos = 0;
		for(int i = 0; i < len; i++) {
			if(str.charAt(i) == div) {
				v.add(str.substring(startPos, i));
				startPos = i + 1;
				if(limitCnt > 0 && v.size() >= limitCnt) {
					break;
				}
			}
		}
		if(startPos < len) {
			v.add(str.substring(startPos, len));
		}
		String[] arr = new String[v.size()];
		for(int i = 0; i < v.size(); i++) {
			arr[i] = v.get(i);
		}
		return arr;
	}
	
	public static int readInt32BE(byte[] buf, int pos) {
		// Masking each byte with 0xFF stops sign extension, so {0x12,0x34,0x56,0x78} reads as
		// 0x12345678 and {0xFF,0,0,0} reads as a negative int. At least four bytes must follow
		// `pos`.
		return ((buf[pos + 0] & 0xFF) << 24) |
		       ((buf[pos + 1] & 0xFF) << 16) |
		       ((buf[pos + 2] & 0xFF) << 8) |
		       (buf[pos + 3] & 0xFF);
	}
 
	/**
	 * Inverse of `readInt32BE`: stores the most significant byte first at `pos`.
	 */
	public static void writeInt32BE(byte[] buf, int pos, int value) {
		buf[pos + 0] = (byte)((value >> 24) & 0xFF);
		buf[pos + 1] = (byte)((value >> 16) & 0xFF);
		buf[pos + 2] = (byte)((value >> 8) & 0xFF);
		buf[pos + 3] = (byte)(value & 0xFF);
	}
	
	public static boolean isEmpty(String val) {
		return (val == null || val.length() == 0);
	}
	
	/**
	 * True when every character is a digit, so an empty string counts as numeric. Null throws.
	 */
	public static boolean isNumeric(String val){
		boolean result = true;
		for(int i=0;i<val.length();i++){
			if(!Character.isDigit(val.charAt(i))){
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Inserts a comma every three digits from the right. The leading `mod` characters form the
	 * first group. For example, "1234567" has mod 1 and cnt 2, giving "1,234,567", and "123" gives
	 * "123".
	 */
	public static String formatAmount(String val){
		StringBuffer buff = new StringBuffer();
		int mod = val.length() % 3;
		int cnt = val.length() / 3;
		if(mod > 0){
			buff.append(val.substring(0, mod));
			if(cnt > 0){ buff.append(","); }
		}
		for(int i = 0; i < cnt; i++) {
			int start = i * 3 + mod;
			buff.append(val.substring(start, start + 3));
			if(i < cnt -1){ buff.append(","); }
		}
		return buff.toString();
	}

	/**
	 * Strips a "tel:" prefix, then splits off the last four digits and picks a leading area part.
	 * "0212345678" gives "02-1234-5678" and "01012345678" gives "010-1234-5678". A number not
	 * starting with 0 but with at least four leading digits gets two two-digit groups, so
	 * "821012345678" gives "82-10-1234-5678".
	 */
	public static String formatTel(String val) {
		if(val == null) {
			val = "";
		}
		else {
			String t1 = null,t2 = null,t3 = null,t4 = null;
			if(val.startsWith("tel:")){
				val = val.substring(4);
			}
			int len = val.length();
			// Numbers of four characters or fewer are returned unchanged apart from the removed
			// "tel:" prefix. Null becomes "".
			if(len > 4){
				t4 = val.substring(len - 4);
				val = val.substring(0, len - 4);
				if(val.startsWith("02")){
					t2 = "02";
					val = val.substring(2);
				}
				else
					if(val.startsWith("0") && val.length() >= 3){
						t2 = val.substring(0,3);
						val = val.substring(3);
					}
					else
						if(val.length() >= 4){
							t1 = val.substring(0,2);
							t2 = val.substring(2,4);
							val = val.substring(4);
						}
				t3 = val;
				val = "";
				val += (t1 != null ? t1 + "-" : "");
				val += (t2 != null ? t2 + "-" : "");
				val += (t3 != null ? t3 + "-" : "");
				val += t4;
			}
		}
		return val;
	}

	/**
	 * Keeps only '+' and digits, so "+82 (10) 1234" becomes "+82101234". Null gives an empty
	 * string.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		StringBuilder normalizedNumber = new StringBuilder();
		if (phoneNumber != null) {
			for (int i = 0; i < phoneNumber.length(); i++) {
				char c = phoneNumber.charAt(i);
				if (c == '+' || Character.isDigit(c)) {
					normalizedNumber.append(c);
				}
			}
		}
		return normalizedNumber.toString();
	}
	
	/**
	 * Failures while sending the request propagate to the caller. Read failures inside the try
	 * block, including a null entity, are logged and give null.
	 */
	public static String wgetText(String url) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();   
		HttpGet httpGet = new HttpGet(url);
		HttpResponse hres = client.execute(httpGet);
		HttpEntity entity = hres.getEntity();
		
		if(entity != null && entity.getContentType() != null) {
			entity.getContentType().getValue();
		}
		
		String encoding = "utf-8"; 
		// The response's Content-Encoding header value, when present, is used as the charset name
		// for decoding. UTF-8 is used otherwise.
		if(entity != null && entity.getContentEncoding() != null) {
			encoding = entity.getContentEncoding().getValue();
		}
		
		try {
			InputStreamReader r = new InputStreamReader(entity.getContent(), encoding);
			char[] buf = new char[4096];
			StringBuilder sb = new StringBuilder();
			int read = -1;
			while((read = r.read(buf)) >= 0) {
				sb.append(buf, 0, read);
			}
			return sb.toString();
		}
		catch(Exception ignore) {
			Log.e("NFCLibrary", "", ignore);
		}
		return null;
	}
	
	/**
	 * Always eight uppercase digits. A negative int is lifted by 2^32 to its unsigned value first,
	 * so -1 gives "FFFFFFFF" and 255 gives "000000FF".
	 */
	public static String toHexString(int val) {
		StringBuffer b = new StringBuffer();
		
		long v = val;
		if(v < 0) {
			v = 0x100000000L + v;
		}
		
		for(int j = 7; j >= 0; j--) {
			int f = (int)((v >> (j * 4)) & 0x0f);
			b.append(CHARS.charAt(f));
		}
		
		return b.toString();
	}
	
	/**
	 * The byte is masked to 0..255 first, so (byte)-1 gives "FF" rather than a signed value.
	 */
	public static String toHexString(byte b) {
		int val = b & 0xFF;
		return "" + CHARS.charAt((val >> 4) & 0x0F) + CHARS.charAt(val & 0x0F);
	}
	
	/**
	 * Every byte, the last included, is followed by a space, so {0x01, 0xAB} gives "01 AB ".
	 */
	public static String toHexString(byte[] vals) {
		StringBuffer bu = new StringBuffer();
		for (int i = 0; i < vals.length; i++) {
			bu.append(toHexString(vals[i])).append(" ");
		}
		return bu.toString();
	}
	
	public static String toHexString(byte[] vals, int startPos, int len) {
		StringBuffer bu = new StringBuffer();
		for (int i = startPos; i < len; i++) {
			bu.append(toHexString(vals[i])).append(" ");
		}
		return bu.toString();
	}
	
	public static String checkNull(String val) {
		return (val == null ? "" : val);
	}
	
	/**
	 * A null label omits that button, and a null listener falls back to `CLOSE_DIALOG_LISTENER`.
	 * The cancel handler is attached only when a second button exists. Any exception from `show`
	 * is swallowed and null is returned.
	 */
	public static AlertDialog alert(
			Context ctx, 
			String title, String msg,
			String button1Label, DialogInterface.OnClickListener button1Listener, 
			String button2Label, final DialogInterface.OnClickListener button2Listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		if(title != null) {
			b.setTitle(title);
		}
		if(msg != null) {
			b.setMessage(msg);
		}
		if(button1Label != null) {
			b.setPositiveButton(button1Label, button1Listener == null ? CLOSE_DIALOG_LISTENER : button1Listener);
		}
		if(button2Label != null) {
			b.setNegativeButton(button2Label, button2Listener == null ? CLOSE_DIALOG_LISTENER : button2Listener);
			// Cancelling, for example with the back key, runs the second button's listener with
			// which = DialogInterface.BUTTON_NEGATIVE.
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if(button2Listener != null) {
						button2Listener.onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
					}
					else {
						CLOSE_DIALOG_LISTENER.onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
		}
		try {
			return b.show();
		}
		catch(Exception ex) {}
		return null;
	}
	
	
	/**
	 * `PARSER` reads 14-digit year-to-second strings. `FORMATTER` writes a dotted date with
	 * 12-hour time, and `formatDate` lower-cases the English AM/PM marker.
	 */
	public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy.MM.dd hh:mma", Locale.ENGLISH);
	public static String formatDate(String val) {
		try {
			// Only 14-character values are reformatted; other lengths pass through unchanged. A
			// parse failure is logged and gives "".
			if(val.length() == 14) {
				Date d = PARSER.parse(val);
				val = FORMATTER.format(d).toLowerCase();
			}
		}
		catch(Exception ex) {
			Log.e("NFCLibrary", "", ex);
			val = "";
		}
		return val;
	}
	
	public static void toastMsg(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each header map entry is added as a request property before the input stream is opened,
	 * which sends the request. URL or connection-opening errors propagate. Read errors are logged
	 * and give null, and the stream is closed in every case once opened.
	 */
	public static String wgetText(String href, Map<String, String> header) throws Exception {
		URL u = new URL(href);
		URLConnection conn = u.openConnection();
		InputStream in = null;
		try {
			if(header != null) {
				Iterator<String> iter = header.keySet().iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					String val = header.get(key);
					conn.addRequestProperty(key, val);
				}
			}
			in = conn.getInputStream();
			String encoding = "utf-8";
			if(conn.getContentEncoding() != null) {
				encoding = conn.getContentEncoding();
			}
			char[] buf = new char[8192];
			int read = -1;
			InputStreamReader r = new InputStreamReader(in, encoding);
			StringBuilder sb = new StringBuilder();
			while((read = r.read(buf)) >= 0) {
				sb.append(buf, 0, read);
			}
			return sb.toString();
		}
		catch(Exception ex) {
			Log.e("NFCLibrary", "", ex);
		}
		finally {
			if(in != null) {
				in.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Creates the directory tree if needed, then overwrites `dir/name` with `text` using the
	 * platform default charset. Errors are logged, not thrown.
	 */
	public static void saveFile(String text, String dir, String name) {
		FileWriter fw = null;
		try {
			File d = new File(dir);
			d.mkdirs();
			fw = new FileWriter(dir + "/" + name);
			fw.write(text);
		}
		catch(Exception ex) {
			Log.e("NFCLibrary", "", ex);
		}
		finally {
			try {
				fw.close();
			}
			catch(Exception ignore) { }
		}
	}
	
	/**
	 * Returns the content only for an existing regular file modified less than 86,400,000 ms (one
	 * day) ago. Older, missing or unreadable files give null.
	 */
	public static String readTextFile(String path) {
		File f = new File(path);
		if(f.exists() && f.isFile() &&
			System.currentTimeMillis() - f.lastModified() < 1000 * 60 * 60 * 24) {
			FileReader fr = null;
			try {
				fr = new FileReader(f);
				StringWriter sw = new StringWriter();
				char[] buf = new char[4096];
				int len = -1;
				while((len = fr.read(buf)) >= 0) {
					sw.write(buf, 0, len);
				}
				return sw.toString();
			}
			catch(Exception ex) {
				Log.e("NFCLibrary", "", ex);
			}
			finally {
				try {fr.close();} catch(Exception ignore) {}
			}
		}
		return null;
	}
	
	/**
	 * Maps code bytes 0x01..0x23 to URI scheme prefixes. Code 0, or any unlisted code, means no
	 * prefix.
	 */
	public static final Map<Integer, String> URI_PREFIX = new HashMap<Integer, String>();
	static {
		URI_PREFIX.put(new Integer(0x01), "http://www.");
		URI_PREFIX.put(new Integer(0x02), "https://www.");
		URI_PREFIX.put(new Integer(0x03), "http://");
		URI_PREFIX.put(new Integer(0x04), "https://");
		URI_PREFIX.put(new Integer(0x05), "tel:");
		URI_PREFIX.put(new Integer(0x06), "mailto:");
		URI_PREFIX.put(new Integer(0x07), "ftp://anonymous:anonymous@");
		URI_PREFIX.put(new Integer(0x08), "ftp://ftp.");
		URI_PREFIX.put(new Integer(0x09), "ftps://");
		URI_PREFIX.put(new Integer(0x0A), "sftp://");
		URI_PREFIX.put(new Integer(0x0B), "smb://");
		URI_PREFIX.put(new Integer(0x0C), "nfs://");
		URI_PREFIX.put(new Integer(0x0D), "ftp://");
		URI_PREFIX.put(new Integer(0x0E), "dav://");
		URI_PREFIX.put(new Integer(0x0F), "news:");
		URI_PREFIX.put(new Integer(0x10), "telnet://");
		URI_PREFIX.put(new Integer(0x11), "imap:");
		URI_PREFIX.put(new Integer(0x12), "rtsp://");
		URI_PREFIX.put(new Integer(0x13), "urn:");
		URI_PREFIX.put(new Integer(0x14), "pop:");
		URI_PREFIX.put(new Integer(0x15), "sip:");
		URI_PREFIX.put(new Integer(0x16), "sips:");
		URI_PREFIX.put(new Integer(0x17), "tftp:");
		URI_PREFIX.put(new Integer(0x18), "btspp://");
		URI_PREFIX.put(new Integer(0x19), "btl2cap://");
		URI_PREFIX.put(new Integer(0x1A), "btgoep://");
		URI_PREFIX.put(new Integer(0x1B), "tcpobex://");
		URI_PREFIX.put(new Integer(0x1C), "irdaobex://");
		URI_PREFIX.put(new Integer(0x1D), "file://");
		URI_PREFIX.put(new Integer(0x1E), "urn:epc:id:");
		URI_PREFIX.put(new Integer(0x1F), "urn:epc:tag:");
		URI_PREFIX.put(new Integer(0x20), "urn:epc:pat:");
		URI_PREFIX.put(new Integer(0x21), "urn:epc:raw:");
		URI_PREFIX.put(new Integer(0x22), "urn:epc:");
		URI_PREFIX.put(new Integer(0x23), "urn:nfc:");
	}
	
	/**
	 * Returns null for a code with no entry.
	 */
	public static String createPrefix(int idCode) {
		String prefix = URI_PREFIX.get(new Integer(idCode));
		return prefix;
	}
	
	public static String[] createSmartPoster(byte[] payload) {
		String url = null;
		String text = null;

		try {
			// Get the URI
			int urlLen = (payload[2] == 0) ? 0 : payload[2] - 1;
			url = new String(payload, 5, urlLen, "UTF-8");              
			
			// Get the Text
			int pos = 5 + urlLen + 2;
			int textLen = (payload[pos] == 0) ? 0 : payload[pos] - 1;
			text = new String(payload, pos + 3, textLen, "UTF-8");
		} catch (Exception e) {
			// On error, the value not yet decoded stays null in the result. The result order is
			// text first, then URI.
			Log.e("NFCLibrary", "", e);
		}
		// A leading "ko" language code is removed from the text.
		if(text != null && text.startsWith("ko")) {
			text = text.substring(2);
		}
		return new String[] {text, url};
	}
	
	public static String[] createText(byte[] payload, int offset, int length) {
		try {
			// Get the Text Encoding
			if(offset < 0 || length <= 0 || offset >= payload.length) {
				return new String[] {"", ""};
			}
			int available = Math.min(length, payload.length - offset);
			// Bit 7 of the status byte (0200 octal) selects UTF-16; otherwise the text is UTF-8.
			String textEncoding = ((payload[offset] & 0200) == 0) ? "UTF-8" : "UTF-16";

			// Get the Language Code
			int languageCodeLength = Math.min(payload[offset] & 0x1F, available - 1);
            String lang = new String(payload, offset + 1, languageCodeLength);
			
			// Get the Text
			String text = new String(payload, offset + languageCodeLength + 1,                       
					available - (languageCodeLength + 1), textEncoding);
			
			return new String[] {text, lang};
		} 
		catch (UnsupportedEncodingException e) {
			// should never happen
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public static String[] createText(byte[] payload) {
		return createText(payload, 0, payload.length);
	}

	/**
	 * The first byte is the prefix code and the rest is UTF-8 text. An unknown code leaves the
	 * text unprefixed, and an empty payload gives "".
	 */
	public static String createFullUri(byte[] payload) {
		if(payload.length == 0) {
			return "";
		}
		try {
			return createFullUri(payload[0], new String(payload, 1, payload.length - 1, "UTF-8"));
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * Same decoding as `createFullUri`, but wrapped in a one-element array.
	 */
	public static String[] createFullUri2(byte[] payload) {
		if(payload.length == 0) {
			return new String[] {""};
		}
		try {
			return createFullUri2(payload[0], new String(payload, 1, payload.length - 1, "UTF-8"));
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public static String createFullUri(byte idCode, String uri) {
		String browserUri = uri;
		String prefix = URI_PREFIX.get(new Integer(idCode));
		if (prefix != null) {
			browserUri = prefix + uri;
		}
		return browserUri;
	}
	
	public static String[] createFullUri2(byte idCode, String uri) {
		String prefix = URI_PREFIX.get(new Integer(idCode));
		if (prefix == null) {
			return new String[] {uri};
		}
		else {
			return new String[] {prefix + uri};
		}
	}
	
	/**
	 * Maps `VCardData` field constants to vCard property names.
	 */
	public static final Map<Integer, String> VCARD_PREFIX = new HashMap<Integer, String>();
	static {
		VCARD_PREFIX.put(VCardData.VCARD_NAME, "FN");
		VCARD_PREFIX.put(VCardData.VCARD_ORG, "ORG");
		VCARD_PREFIX.put(VCardData.VCARD_ROLE, "ROLE");
		VCARD_PREFIX.put(VCardData.VCARD_TEL, "TEL");
		VCARD_PREFIX.put(VCardData.VCARD_EMAIL, "EMAIL");
		VCARD_PREFIX.put(VCardData.VCARD_URL, "URL");
		VCARD_PREFIX.put(VCardData.VCARD_ADR, "ADR");
		VCARD_PREFIX.put(VCardData.VCARD_XTWITTER, "X-TWITTER");
		VCARD_PREFIX.put(VCardData.VCARD_NICKNAME, "NICKNAME");
		VCARD_PREFIX.put(VCardData.VCARD_TITLE, "TITLE");
		VCARD_PREFIX.put(VCardData.VCARD_NOTE, "NOTE");
	}
	
	/**
	 * Uses the first table prefix found in the map's iteration order that the URI starts with. It
	 * stores that code and strips the prefix. With no match, the code is 0 and the whole URI is
	 * kept.
	 */
	public static byte[] createUriPayload(String uri) {
		String turi = uri;
		byte code = 0x00;
		Iterator<Integer> keys = URI_PREFIX.keySet().iterator();
		while(keys.hasNext()) {
			Integer key = keys.next();
			String val = URI_PREFIX.get(key);
			if(uri.startsWith(val)) {
				code = key.byteValue();
				turi = uri.substring(val.length());
				break;
			}
		}
		try {
			byte[] buri = turi.getBytes("UTF-8");
			byte[] ret = new byte[1 + buri.length];
			ret[0] = code;
			System.arraycopy(buri, 0, ret, 1, buri.length);
			return ret;
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public static byte[] createUriPayload(byte type, String uri) {
		String turi = uri;
		// The code byte is always the caller's, and only the prefix of that code is stripped.
		byte code = type;
		Iterator<Integer> keys = URI_PREFIX.keySet().iterator();
		while(keys.hasNext()) {
			Integer key = keys.next();
			String val = URI_PREFIX.get(key);
			if(key.byteValue() == type && uri.startsWith(val)) {
				turi = uri.substring(val.length());
				break;
			}
		}
		try {
			byte[] buri = turi.getBytes("UTF-8");
			byte[] ret = new byte[1 + buri.length];
			ret[0] = code;
			System.arraycopy(buri, 0, ret, 1, buri.length);
			return ret;
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * Writes the layout `createText` reads. The status byte holds only the language length, so bit
	 * 7 is clear and `createText` decodes the text as UTF-8. For example, "Hi" with "en" gives
	 * {0x02,'e','n','H','i'}.
	 */
	public static byte[] createTextPayload(String text, String lang) {
		try {
			byte[] btext = text.getBytes("utf-8");
			byte[] blang = lang.getBytes("utf-8");
			
			byte[] payload = new byte[btext.length + blang.length + 1];
			payload[0] = (byte) (0x1F & blang.length);
			System.arraycopy(blang, 0, payload, 1, blang.length);
			System.arraycopy(btext, 0, payload, 1 + blang.length, btext.length);
			return payload;
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * Adds "tel:" when missing and starts a direct call intent. It returns false when any
	 * exception is thrown while building or starting it.
	 */
	public static boolean call(Activity act, String pno) {
		boolean success = false;
		try {
			String turi = pno;
			if(pno != null && !pno.startsWith("tel:")) {
				turi = "tel:" + pno;
			}
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse(turi));
			act.startActivity(it);
			success = true;
		}
		catch(Exception ex) {
		}
		return success;
	}

}
