/*
 * Holds a single mcode string, reachable through the public field or the getter.
 */
package com.kt.nfclibrary.record;

public class McodeRecord {
	public String mcode;

	public String getMcode() {
		return mcode;
	}

	public McodeRecord(String mcode) {
		this.mcode = mcode;
	}

}
