/*
 * Holds a tag identifier plus metadata filled in by the network layer, a lazily created text map,
 * and can write the identifier back out as an NDEF message. The identifier is kept without its URN
 * prefix and the prefix is added again only when the NDEF message is built.
 */
package com.kt.nfclibrary.net;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.kt.nfclibrary.Util;

import java.util.HashMap;
import java.util.Map;

public class MCode {
	public	String	mcode;			//MCode ID without the "urn:mcode:id:" prefix
	public	String	serviceType;	//Service Type
	public	String	linkUrl;		//MCode Link URL
	public	String	url;			//URL

	protected	String	title;
	protected	String	tempId;
	protected	String	tempUrl;
	protected	String	dataUrl;
	
	protected	HeaderInfo	header;		//Header Information Object
	private	Map<String, String>	texts;
	
	public	MCode() {
	}
	
	public	MCode(String mcodeStr) {
		mcode = mcodeStr;
		// 13 is the prefix length: "urn:mcode:id:ABC" becomes "ABC"; a null argument leaves mcode
		// null.
		if (mcode != null && mcode.startsWith("urn:mcode:id:"))
			mcode = mcode.substring(13);
	}
	
	public boolean isAppCode() {
		// True only once tempId holds exactly this value, which template parsing sets.
		return "tpExeANDrd".equals(tempId);
	}
	
	/**
	 * The map is created on the first add; getText returns null both before any add and for a
	 * missing key.
	 */
	public	void	addText(String key, String val) {
		if (texts == null)
			texts = new HashMap<String, String>();
		
		texts.put(key, val);
	}
	
	public	String	getText(String key) {
		return (texts == null) ? null : texts.get(key);
	}

	public	HeaderInfo	getHeader() {
		return header;
	}
	
	public	void	setHeader(HeaderInfo header) {
		this.header = header;
	}
	
	public	NdefMessage generateNDEF() {
		// Returns null when there is no identifier to write.
		if (mcode == null)
			return null;
		
		String mc = mcode;
		if (!mc.startsWith("urn:mcode:id:"))
			mc = "urn:mcode:id:" + mc;
		
		byte[] payload = Util.createUriPayload(mc);
		NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[0], payload);
		NdefMessage msg = new NdefMessage(new NdefRecord[] { rec });
		// wrap the URI message in an external-type record
		NdefRecord orec = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "kt.com:nfccode".getBytes(), new byte[0], msg.toByteArray());
		return new NdefMessage(new NdefRecord[] { orec });
	}
}
