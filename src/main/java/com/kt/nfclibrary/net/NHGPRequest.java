/*
 * Builds an outgoing message as a UTF-8 XML document: a fixed Header that describes the device
 * endpoint, then a Body that each subclass writes through fillBody. createMessage must run before
 * getXmlBytes returns anything but null. It sets xmlString and xmlBytes, then writes the byte
 * length into the shared header so the header and the body always agree.
 */
package com.kt.nfclibrary.net;

import com.kt.nfclibrary.NFCConst;
import com.kt.nfclibrary.Util;

import java.io.UnsupportedEncodingException;

public abstract class NHGPRequest extends NHGPMessage {

    private byte xmlBytes[];

    public byte[] getXmlBytes() {
        return xmlBytes;
    }

    // Stores the body length big-endian in header bytes 28..31
    protected void calculateLength() {
        // A null body is recorded as length zero.
        int len = 0;
        if (xmlBytes != null)   len = xmlBytes.length;
        Util.writeInt32BE(header, 28, len);
    }

    public void createMessage(NHGPNetwork net)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<NHGPMSG version=\"1.0\">")
                .append("<Header>")
                .append("<Endpoint IN=\"").append(toXMLString(net.in)).append("\" ")
                .append(" model=\"").append(toXMLString(net.model)).append("\" ")
                .append("OS=\"Android\" netStat=\"").append(toXMLString(net.networkTypeStr))
                .append("\" ")
                .append(" pkg_name=\"").append(toXMLString(net.packageName)).append(
                        "\" ")
                .append(" pkg_version=\"").append(toXMLString(NFCConst.NFC_LIB_VERSION))
                .append("\" />")
                .append("</Header>")
                .append("<Body>");

        fillBody(sb);

        sb.append("</Body>")
                .append("</NHGPMSG>");

        xmlString = sb.toString();
        // The length is counted in encoded bytes, not characters, so each multi-byte UTF-8
        // character adds more than one.
        xmlBytes = xmlString.getBytes("utf-8");

        // Runs last so the header length matches the bytes just encoded.
        calculateLength();
    }

    protected abstract void fillBody(StringBuilder sb);
}
