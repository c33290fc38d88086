/*
 * The base for the URI-style records: a type byte and a payload string. Both are public and
 * mutable, and subclasses set them through this constructor.
 */
package com.kt.nfclibrary.record;

public class UriRecord {
    public byte type;
    public String payload;
    
    public byte getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	public UriRecord(byte type, String payload) {
        this.type = type;
        this.payload = payload;
    }

}
