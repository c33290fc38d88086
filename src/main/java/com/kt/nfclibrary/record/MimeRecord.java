/*
 * Pairs a MIME type with its payload bytes. The array is stored as given, so changes made by the
 * caller show through.
 */
package com.kt.nfclibrary.record;

public class MimeRecord {
	public String type;
	public byte[] payload;
	
	public String getType() {
		return type;
	}
	public byte[] getPayload() {
		return payload;
	}
	
	public MimeRecord(String type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}
	
}
