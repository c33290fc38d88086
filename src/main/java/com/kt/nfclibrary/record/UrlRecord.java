/*
 * A URI record with type byte 0x03 by default. The protected constructor allows a different type.
 */
package com.kt.nfclibrary.record;

public class UrlRecord extends UriRecord {

    public UrlRecord(String payload) {
        this((byte) 0x03, payload);
    }

    protected UrlRecord(byte type, String payload) {
        super(type,payload);
    }

}
