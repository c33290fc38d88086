/*
 * Turns a received byte buffer into a typed response. messageDone tells the reader when a full
 * frame has arrived: the header plus the body length stored big-endian at offset 28. parse then
 * rejects any nonzero header error code, requires the frame length to match exactly, decodes the
 * body as UTF-8 and hands it to parseMessage. parseMessage walks the XML with a pull parser and,
 * on the first recognised body element, passes that same parser to a subclass constructor that
 * keeps reading from there. Exceptions raised while walking the XML come back as NHGPResponseError
 * values rather than being thrown.
 */
package com.kt.nfclibrary.net;

import android.util.Log;

import com.kt.nfclibrary.Util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NHGPResponse extends NHGPMessage {
    /**
     * These are parser states: ST_HEADER is set after a Header start tag and ST_BODY after a Body
     * start tag. The values are only compared for equality.
     */
    public static final int ST_NONE = 0;
    public static final int ST_HEADER = 20;
    public static final int ST_BODY = 30;

    /**
     * Maps the 16-bit header error code to a message. errorCheckHeader falls back to "Unknown
     * Error (n)" for codes not listed here.
     */
    private static Map<Integer,String> ERROR_CODE = new HashMap<Integer, String>();
    static {
        ERROR_CODE.put(101,"Unexpected Error");				
        ERROR_CODE.put(201,"Version Not Supported");		
        ERROR_CODE.put(202,"Data Length Required");		
        ERROR_CODE.put(203,"Illegal Data Message");		
        ERROR_CODE.put(204,"Unknown Message Type");		
        ERROR_CODE.put(205,"Unknown Control Message Id");	
        ERROR_CODE.put(206,"KeepAliveTimeout Out of Range");
        ERROR_CODE.put(207,"Data Length Not Required");
    }

    /**
     * Carries a failure. errCode is the Result code attribute as text, or is empty when an
     * exception occurred while parsing.
     */
    public static class NHGPResponseError extends NHGPResponse{
        public String errCode;
        public String errMsg;

        public NHGPResponseError(String code, String message) {
            errCode = code;
            errMsg = message;
        }
    }

    // True once the 32-byte header plus the body length it announces has been received
    public static boolean messageDone(byte[] res, int pos, int length) {
        // The whole header must be present before the length field at pos+28 can be read. Example:
        // with 40 bytes received and a stored length of 8, 40 >= 32+8, so the frame is complete.
        if ( length - pos >= NHGP_HEADER_SIZE ) {
            int len = Util.readInt32BE(res, pos + 28);
            return (length - pos >= NHGP_HEADER_SIZE + len);
        }
        return false;
    }

    public static NHGPResponse parse(byte[] res, int pos, int length)
            throws Exception {
        if ( length - pos < NHGP_HEADER_SIZE ) {
            throw new Exception("NHGP header parsing error. Length is less than header size (" + (length-pos) + "/32)");
        }
        int len = Util.readInt32BE(res, pos + 28);

        // The header error is checked before the length, so a failed reply is reported by its code
        // even if its body length is wrong.
        errorCheckHeader(res, pos);

        // An exact match is required, so bytes trailing one frame are an error here, while
        // messageDone accepts extra data.
        if ( NHGP_HEADER_SIZE + len != (length - pos) ) {
            throw new Exception("NHGP message parsing error : wrong received data length(" + (length-pos) + "/" + (NHGP_HEADER_SIZE + len) + ")");
        }

        String xml = new String(res, pos + NHGP_HEADER_SIZE, len, "utf-8");
        return parseMessage(xml);
    }

    private static void errorCheckHeader(byte[] res, int pos)
            throws Exception {
        // The error code is big-endian across bytes 18 and 19, and masking with 0xFF stops sign
        // extension. Example: bytes 0x00 and 0xC9 give 201, "Version Not Supported".
        int errCode = (res[pos+18] & 0xFF) << 8;
        errCode |= res[pos+19] & 0xFF;
        if ( errCode == 0 ) return;
        String msg = ERROR_CODE.get(errCode);
        if ( msg == null ) {
            msg = "Unknown Error (" + errCode + ")";
        }
        throw new NHGPException(msg);
    }

    private static NHGPResponse parseMessage(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        int eventType;
        int status = ST_NONE;
        String tname;
        NHGPResponse response = null;

        try {
            while ( (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT ) {
                // getName is null for text events. The comparisons below still work because the
                // string literal is the receiver.
                tname = xpp.getName();
                switch ( eventType ) {
                    case XmlPullParser.START_TAG:
                        if ( "Header".equals(tname) ) {
                            status = ST_HEADER;
                        } else if ( status == ST_HEADER && "Result".equals(tname) ) {
                            String errCode = xpp.getAttributeValue(null, "code");
                            if ( ! "0".equals(errCode) ) {
                                return new NHGPResponseError(errCode, xpp.getAttributeValue(null,"desc"));
                            } else {
                                status = ST_NONE;
                            }
                        } else if ( "Body".equals(tname) ) {
                            status = ST_BODY;
                        } else if ( status == ST_BODY && "TagQueryResponse".equals(tname) ) {
                            // The subclass reads events from this parser until its own closing
                            // tag, so nothing after that tag is read here.
                            return new TagQueryResponse(xpp);
                        } else if ( status == ST_BODY && "VersionInfoResponse".equals(tname) ) {
                            return new VersionInfoResponse(xpp);
                        }
                        break;
                }
            }
        } catch ( Exception e ) {
            Log.e("NFCLibrary", "Error while parsing response xml", e);
            // A parse exception becomes an error response with an empty code instead of
            // propagating to the caller.
            return new NHGPResponseError("", e.getMessage());
        }
        // Stays null when neither a failing Result nor a TagQueryResponse or VersionInfoResponse
        // element appears.
        return response;
    }

    /**
     * Returns 0 for null, for a non-String or for non-numeric text; for example, "12a" gives 0.
     */
    protected int parseInt(Object obj) {
        try {
            if ( obj instanceof String )    return Integer.parseInt((String)obj);
        } catch ( NumberFormatException ignore ) {
        }
        return 0;
    }
}
