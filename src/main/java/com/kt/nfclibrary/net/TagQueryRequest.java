/*
 * A query request whose body carries the raw NDEF bytes, Base64-encoded, inside an NDEFTag
 * element.
 */
package com.kt.nfclibrary.net;

import android.util.Base64;

public class TagQueryRequest extends NHGPRequest {
    private byte ndef[];

    public TagQueryRequest(byte[] ndef) {
        this.ndef = ndef;
    }

    @Override
    protected void fillBody(StringBuilder sb) {
        // Base64.DEFAULT inserts line breaks into long output, and those breaks end up inside the
        // element text.
        sb.append("<TagQueryRequest><NDEFTag>")
                .append(new String(Base64.encode(ndef, Base64.DEFAULT)))
                .append("</NDEFTag></TagQueryRequest>");
    }

}
