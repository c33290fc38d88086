/*
 * Reads the body of a tag query reply from the parser that NHGPResponse.parseMessage left
 * positioned. It collects each NDEFTagResult element and the NDEFTagRecord elements under it, and
 * stops at the closing TagQueryResponse tag. The two getters then search only the first result's
 * records, in document order, for a matching service and return that record's value.
 */
package com.kt.nfclibrary.net;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TagQueryResponse extends NHGPResponse {
    public ArrayList<NDEFTagResult> results = new ArrayList<>();

    /**
     * Holds one record's attributes. order and preference become 0 when missing or not numeric,
     * and the string fields stay null when absent.
     */
    public static class NDEFTagRecord {
        public int order;
        public int preference;
        public String flag;
        public String service;
        public String value;
    }

    public static class NDEFTagResult {
        public String code;
        public ArrayList<NDEFTagRecord> records = new ArrayList<>();
    }

    public TagQueryResponse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        parse(xpp);
    }

    private void parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType;
        boolean done = false;
        String tname;
        NDEFTagResult result = null;

        // Stops at the closing TagQueryResponse tag or at the end of the document, whichever comes
        // first.
        while ( !done && (eventType = xpp.next()) != XmlPullParser.END_DOCUMENT ) {
            tname = xpp.getName();
            switch ( eventType ) {
                case XmlPullParser.START_TAG:
                    if ( "NDEFTagResult".equals(tname) ) {
                        result = new NDEFTagResult();
                        results.add(result);
                    } else if ( "NDEFTagRecord".equals(tname) && result != null ) {
                        NDEFTagRecord rec = new NDEFTagRecord();
                        rec.order = parseInt(xpp.getAttributeValue(null, "order"));
                        rec.preference  = parseInt(xpp.getAttributeValue(null, "preference"));
                        rec.flag = xpp.getAttributeValue(null, "flag");
                        rec.service = xpp.getAttributeValue(null, "service");
                        rec.value = xpp.getAttributeValue(null, "value");

                        result.records.add(rec);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ( "TagQueryResponse".equals(tname) ) {
                        done = true;
                    }
                    break;
                default:
            }
        }
    }

    public String getFirstKtmCSUrl() {
        // Returns null when no result was parsed, or when no record in the first result has
        // exactly this service.
        if ( results.size() <= 0 )	return null;

        NDEFTagResult res = results.get(0);
        for ( NDEFTagRecord rec : res.records ) {
            if ( "C2U+ktmcs:pb".equals(rec.service) ) {
                return rec.value;
            }
        }

        return null;
    }

    public String getFirstWebUrl() {
        if (results.size() <= 0) return null;

        NDEFTagResult res = results.get(0);
        for (NDEFTagRecord rec : res.records) {
            // Matches any service ending in ":web", such as "abc:web". Records whose service is
            // null are skipped.
            if (rec.service != null && rec.service.endsWith(":web")) {
                return rec.value;
            }
        }

        return null;
    }
}
