package com.kt.nfclibrary.vcard;

/**
 * Stand-in: the library's quoted-printable codec is commons-codec's class of the same name; its
 * static encodeQuotedPrintable / decodeQuotedPrintable are used through this name.
 */
public class QuotedPrintableCodec extends org.apache.commons.codec.net.QuotedPrintableCodec {
}
