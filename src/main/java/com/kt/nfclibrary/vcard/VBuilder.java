/*
 * Receives vCard parser callbacks and turns each property into a VCardData.VCardRecord stored in
 * the given data. For each property the code relies on this order: propertyName sets the name,
 * propertyParamType and propertyParamValue come in pairs to fill the parameter fields, then
 * propertyValues joins, decodes and stores the value and clears the parameters; endProperty clears
 * the name. The start, end, record and group callbacks do nothing.
 */
package com.kt.nfclibrary.vcard;

import android.util.Base64;

import com.kt.nfclibrary.VCardData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class VBuilder {
	private VCardData data;
	
	public VBuilder(VCardData data) {
		this.data = data;
	}

	void start() {
	}
	
	void end() {
	}
	
	/**
	 * @param recordType
	 */
	void startRecord(String recordType) {
	}
	
	void endRecord() {
	}
	
	void startProperty() {
	}
	
	private String curPropName;

	void endProperty() {
		curPropName = null;
	}
	
	/**
	 * @param group
	 */
	void propertyGroup(String group) {
	}
	
	/**
	 * @param name
	 */
	void propertyName(String name) {
		curPropName = name;
	}
	
	// parameter state of the current property
	private String curParamType;
	/**
	 * Collects every TYPE parameter value of the current property in order; other fields hold the
	 * last value seen for their parameter.
	 */
	private List<String> type;
	private String language;
	private String charset;
	private String encoding;
	
	private String value;
	/**
	 * @param type
	 */
	void propertyParamType(String type) {
		curParamType = type;
	}
	/**
	 * @param value
	 */
	void propertyParamValue(String value) {
		// Parameter names match ignoring case; a value for any other parameter is dropped.
		// Resetting curParamType pairs each type with exactly one value.
		if ("TYPE".equalsIgnoreCase(curParamType)) {
			if (type == null) {
				type = new ArrayList<String>();
			}
			type.add(value);
		} else if ("VALUE".equalsIgnoreCase(curParamType)) {
			this.value = value;
		} else if ("ENCODING".equalsIgnoreCase(curParamType)) {
			this.encoding = value;
		} else if ("CHARSET".equalsIgnoreCase(curParamType)) {
			this.charset = value;
		} else if ("LANGUAGE".equalsIgnoreCase(curParamType)) {
			this.language = value;
		}
		curParamType = null;
	}
	
	/**
	 * Joins the non-empty values with spaces, decodes them and adds the property to the data.
	 * @param values
	 */
	void propertyValues(List<String> values) {
		// Null and empty entries are skipped, so ["John", "", "Smith"] becomes "John Smith".
		// Without a name or values nothing is added, but the parameters are still cleared.
		if (curPropName != null && values != null && values.size() > 0) {
			StringBuilder value_ = new StringBuilder();
			String delim = "";
			for (String s : values) {
				if (s != null && !s.isEmpty()) {
					value_.append(delim).append(s);
					delim = " ";
				}
				
			}
			
			VCardData.VCardRecord r = new VCardData.VCardRecord(curPropName, decodeValue(value_.toString()), type, language);
			data.addProperty(curPropName, r);
		}
		
		// The list is replaced rather than cleared because the record just created holds this same
		// list.
		type = null;
		value = null;
		encoding = null;
		charset = null;
		language = null;
	}
	
	private String decodeValue(String value) {
		// decodes BASE64 or QUOTED-PRINTABLE values; other encodings are left as they are
		if (encoding != null) {
			// Without a CHARSET parameter decoded bytes are read as UTF-8.
			String cs = (charset == null) ? "UTF-8" : charset;
			// Encoding names are compared case-sensitively here, unlike the parameter names.
			if (encoding.equals("BASE64") || encoding.equals("B")) {
				// If the charset is unsupported, value keeps the undecoded Base64 text.
				byte[] decoded = Base64.decode(value.getBytes(), Base64.DEFAULT);
				try {
					value = new String(decoded, cs);
				} catch (UnsupportedEncodingException e) {
					//do nothing
				}
			} else if (encoding.equals("QUOTED-PRINTABLE")) {
				// An "=" followed by a space or tab is reduced to the whitespace alone, so it is
				// not taken as a soft line break below.
				String f = value.replaceAll("[=][ ]", " ").replaceAll("[=][\t]", "\t");// keep trailing space and TAB
				StringBuilder b = new StringBuilder();
				int doff = 0;
				int len = f.length();
				ArrayList<String> elems = new ArrayList<String>();
				// Splits the text into lines at LF, CR or CRLF; an empty last line is not kept.
				while (doff < len) {
					char ch = f.charAt(doff);
					if (ch == '\n') {
						// LF line termination
						elems.add(b.toString());
						b = new StringBuilder();
					} else if (ch == '\r') {
						// CR line termination
						elems.add(b.toString());
						b = new StringBuilder();
						if (doff < len - 1) {
							char chk = f.charAt(doff+1);
							if (chk == '\n') { // CRLF line termination: skip the LF too
								doff++;
							}
						}
					} else {
						b.append(ch);
					}
					doff++;
				}
				String s = b.toString();
				if (s.length() > 0) {
					elems.add(s);
				}
				String[] decoded = elems.toArray(new String[]{});
				b = new StringBuilder();
				for (String seg : decoded) {
					// drop soft line breaks
					if (seg.endsWith("=")) {
						seg = seg.substring(0, seg.length() - 1);
					}
					b.append(seg);
				}
				byte[] bt;
				try {
					bt = b.toString().getBytes("US-ASCII");// quoted-printable text is ASCII
				} catch (UnsupportedEncodingException e) {
					bt = b.toString().getBytes();
				}
				try {
					bt = QuotedPrintableCodec.decodeQuotedPrintable(bt);
				} catch (Exception e) {
					// Any decoding failure yields an empty string, not the raw text.
					return "";
				}
				try {
					value = new String(bt, cs);
				} catch (UnsupportedEncodingException e) {
					// An unsupported charset falls back to the platform default.
					value = new String(bt);
				}
			}
		}
		return value;
	}
}
