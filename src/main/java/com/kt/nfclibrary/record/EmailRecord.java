/*
 * A URI record whose type byte is fixed to 0x06. The protected constructor lets subclasses pick
 * another type.
 */
package com.kt.nfclibrary.record;

public class EmailRecord extends UriRecord {

    public EmailRecord(String payload) {
        this((byte) 0x06, payload);
    }

    protected EmailRecord(byte type, String payload) {
        super(type,payload);
    }

}
