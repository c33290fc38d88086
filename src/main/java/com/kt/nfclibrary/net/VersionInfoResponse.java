/*
 * Gathers all text inside the VersionInfoResponse element, starting from where parseMessage left
 * the parser, and stores it trimmed as the version. getVersion returns null if the closing tag
 * never arrives.
 */
package com.kt.nfclibrary.net;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionInfoResponse extends NHGPResponse {
    private String version;

    @Override
    public String getVersion() {
        return version;
    }

    public VersionInfoResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        parse(xpp);
    }

    private void parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType;
        boolean done = false;
        String tname;
        StringBuilder text = new StringBuilder();

        while ( !done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT ) {
            tname = xpp.getName();
            switch ( eventType ) {
                case XmlPullParser.TEXT:
                    // Text from nested elements is joined as well; for example, " 1." and "2 "
                    // combine to "1.2" after trimming.
                    if (text != null)   text.append(xpp.getText());
                    break;
                case XmlPullParser.END_TAG:
                    if ( "VersionInfoResponse".equals(tname) ) {
                        version = text.toString().trim();
                        text = null;
                        done = true;
                    }
                    break;
                default:
            }
        }
    }
}
