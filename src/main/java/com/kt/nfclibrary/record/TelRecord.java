/*
 * A URI record whose type byte is fixed to 0x05. Subclasses may pass their own type.
 */
package com.kt.nfclibrary.record;

public class TelRecord extends UriRecord {

	public TelRecord(String payload) {
		this((byte) 0x05, payload);
	}

	protected TelRecord(byte type, String payload) {
		super(type, payload);
	}

}
