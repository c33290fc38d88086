/*
 * Wraps Android NFC tag handling and a network lookup behind one object whose public operations
 * first check that KTNFC_initNFC accepted an auth key. For tags, KTNFC_tagWrite arms a pending
 * NDEF message built from TagData, and the next KTNFC_setTag call writes it if the tag allows;
 * without a pending write, setTag parses the tag's cached NDEF records into a TagData delivered
 * through NFCCallback.tagInfo. For hub lookups, KTNFC_getDataFromHub builds an MCode and opens an
 * NHGPNetwork whose listener sends a tag query, then either reports a web URL directly or asks for
 * tag info and turns it into app or web data for HubCallback. Per-request state lives in fields
 * (pending write, callback, mCodeType, mcode, hubCallback), so a newer call replaces what an
 * earlier one stored.
 */
package com.kt.nfclibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kt.nfclibrary.data.AppData;
import com.kt.nfclibrary.data.MCodeData;
import com.kt.nfclibrary.data.TagData;
import com.kt.nfclibrary.data.UserData;
import com.kt.nfclibrary.data.WebData;
import com.kt.nfclibrary.net.CryptoService;
import com.kt.nfclibrary.net.HeaderInfo;
import com.kt.nfclibrary.net.MCode;
import com.kt.nfclibrary.net.NHGPMessage;
import com.kt.nfclibrary.net.NHGPNetwork;
import com.kt.nfclibrary.net.NHGPRequest;
import com.kt.nfclibrary.net.NHGPResponse;
import com.kt.nfclibrary.net.TagQueryRequest;
import com.kt.nfclibrary.net.TagQueryResponse;
import com.kt.nfclibrary.record.EmailRecord;
import com.kt.nfclibrary.record.McodeRecord;
import com.kt.nfclibrary.record.MimeRecord;
import com.kt.nfclibrary.record.SmartPosterRecord;
import com.kt.nfclibrary.record.TelRecord;
import com.kt.nfclibrary.record.TextRecord;
import com.kt.nfclibrary.record.UriRecord;
import com.kt.nfclibrary.record.UrlRecord;
import com.kt.nfclibrary.touchstar.TouchStarNetwork;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NFC library main class.
 * 
 * This class can be used for as agent for library.
 * Only NFCCallback generally receives library callback messages.
 * 
 */
public class NFCLibrary {
    /**
     * Set by KTNFC_initNFC, even when the key is rejected; used for the package name, the phone
     * number and the secure ID, so those paths need initNFC to have run first.
     */
    private Context context;
    /**
     * Armed by KTNFC_tagWrite and cleared by doWrite in its finally block, so one tagWrite call
     * covers exactly one write attempt.
     */
    private boolean isWrite = false;
    /**
     * The message waiting to be written; it stays null if generateNDEF failed, and then setTag
     * falls through to reading the tag instead of writing.
     */
    private NdefMessage ndefMessage;
    /**
     * Checked before any pending write in KTNFC_setTag, so a pending read-only request wins over a
     * pending write; doReadOnly resets it after one attempt.
     */
    private boolean setReadOnly;
    /**
     * Replaced on every KTNFC_setTag call; parseNDEF reports unknown external record types through
     * it, so it must be set before analyze runs.
     */
    private NFCCallback callback;
    /**
     * Gate for KTNFC_setTag, KTNFC_getDataFromHub and both star methods; each of them reports an
     * error code and returns when this is false.
     */
    private boolean isInit = false;
    /**
     * Type that an external NDEF record must match, with or without the "kt.com:" prefix, for
     * parseNDEF to accept it as an mcode record.
     */
    private String mCodeType;
    private Activity act;

    /**
     * Constructor.<br>
     * Activity must be sent. {@link HeaderInfo} requires Activity.
     * 
     * @param act touchstar activity
     */
    public NFCLibrary(Activity act) {
        // Kept only for HeaderInfo.getHeaderInfo when a hub request starts; every other Context
        // use goes through the field set by KTNFC_initNFC.
        this.act = act;
    }

    /**
     * Get the version of library.
     * @return version information
     */
    public String KTNFC_getVersion() {
        return NFCConst.NFC_LIB_VERSION;
    }

    /**
     * Initializes the NFC process.<br><br>
     * 
     * At the time of Library initialization, it is need to make sure the identity of the application.
     * This method checks the authenticity of the application.
     * 
     * @param context The package name of the client application's Context
     * @param authkey authentication type appKey
     * @return 0 : initialize success<br>
     * 1 : initialize fail
     */
    public long KTNFC_initNFC(Context context, String authkey) {
        // Stored before validation, so a rejected key still leaves a usable Context behind even
        // though isInit stays false.
        this.context = context;
        AuthKeyGenerator gen = new AuthKeyGenerator();

        // The key is checked against this app's own package name, so a key valid for one package
        // fails in another.
        isInit = gen.KTNFC_isValidAuthkey(context.getPackageName(), authkey);

        return isInit ? 0L : 1L;
    }

    /**
     * Tag Writes a TagData to this tag. Tag writes through the callback onSuccess() will be called.<br>
     * Note)
     * <ul>
     * <li>Without this method succeeding call KTNFC_setTag.</li>
     * </ul>
     * 
     * @param tagData content to write (TagData).
     */
    public void KTNFC_tagWrite(TagData tagData) {
        // Nothing touches the tag here; the write happens on the next KTNFC_setTag call that
        // carries a writable NDEF tag.
        isWrite = true;
        this.ndefMessage = generateNDEF(tagData);
    }

    /**
     * Processes an NFC Intent. Originates from the client Activity of onNewIntent.<br>
     * If you have initialized the library at this time come listener response is sent.
     * Note) As long as this method is called, each time, current CallBack connected with Activity is changed.<br>
     * 
     * @param mCodeType authentication type to use Appcode.
     * @param intent The intent to process (like onNewIntent).
     * @param callback library callback message receive impl. (NFCCallback).
     */
    public void KTNFC_setTag(String mCodeType, Intent intent, NFCCallback callback) {
        // Fails early without storing callback or mCodeType, so the fields keep whatever an
        // earlier successful call put there.
        if (!isInit) {
            callback.onFail(16L);
            return;
        }
        if (intent != null) {
            // Stored before dispatch because parseNDEF reads these fields rather than parameters
            // when it meets an external record.
            this.callback = callback;
            this.mCodeType = mCodeType;

            String ac = intent.getAction();

            // Any other action is ignored with no callback at all, so the caller hears nothing for
            // non-NFC intents.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(ac) ||
                    NfcAdapter.ACTION_TECH_DISCOVERED.equals(ac) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(ac)
            ) {
                try {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    // A null tag extra also ends without a callback.
                    if (tag != null) {
                        Ndef n = Ndef.get(tag);

                        // Checks run in a fixed order: a missing Ndef first, then a tag that is
                        // also NdefFormatable, then a pending read-only request, then a pending
                        // write, and only then a plain read.
                        if (n == null) {
                            callback.onFail(NFCConst.NFC_ERR_NDEF_TAG);
                        } else {
                            NdefFormatable ndefFormatable = NdefFormatable.get(tag);
                            if (ndefFormatable != null) {
                                callback.onFail(NFCConst.NFC_ERR_FORMTABLE);
                            } else {
                                // Read Only
                                if (setReadOnly) {
                                    doReadOnly(n, callback);
                                } else {
                                    // A write with a null message (for example after generateNDEF
                                    // caught an exception) is treated as no write, so the tag is
                                    // read and reported through tagInfo instead.
                                    if (isWrite && ndefMessage != null) {
                                        if (tagIsWritable(n)) {
                                            doWrite(n, callback);
                                        } else {
                                            callback.onFail(NFCConst.NFC_ERR_READONLY);
                                        }
                                    } else {
                                        // Reads use the message Android cached at discovery, so
                                        // analyze does not connect to the tag.
                                        TagData td = analyze(tag);
                                        callback.tagInfo(td);
                                    }
                                }
                            }
                        }
                    }
                } catch (TagLostException e) {
                    // doWrite and doReadOnly rethrow TagLostException so that it is reported once
                    // here; every other exception below is only logged and the caller gets no
                    // callback.
                    callback.onFail(NFCConst.NFC_ERR_TAG_LOST);
                } catch (Exception e) {
                    Log.e("NFCLibrary", "", e);
                }
            }
        }
    }

    /**
     * Formats the tag with a message holding a single empty record.<br>
     * 
     * @param ndefFormatable (NdefFormatable object).
     * @param callback library callback message receive impl. (NFCCallback)
     */
    protected void doFormat(NdefFormatable ndefFormatable, NFCCallback callback) {
        try {
            // One TNF_EMPTY record with empty type, id and payload gives the formatted tag a valid
            // but empty NDEF message.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_EMPTY, new byte[] {}, new byte[] {}, new byte[] {});
            NdefMessage msg = new NdefMessage(new NdefRecord[] {record});

            ndefFormatable.connect();
            ndefFormatable.format(msg);
            // Only reached when connect and format both succeed; on any exception the error is
            // logged and no failure callback is sent.
            callback.onSuccess();
        } catch (Exception e) {
            Log.e("NFCLibrary", "", e);
        } finally {
            try {
                // Close runs whether or not formatting succeeded, and its own IOException is
                // dropped so it cannot hide the outcome.
                ndefFormatable.close();
            } catch (IOException e) {
            }
        }
    }

    private void doWrite(Ndef n, NFCCallback callback) throws TagLostException {
        try {
            // The serialized message must be strictly smaller than the tag capacity: with
            // getMaxSize() 137 and a 137-byte message, onFailSize(137, 137) is called and nothing
            // is written.
            if (n.getMaxSize() > ndefMessage.toByteArray().length) {
                n.connect();
                n.writeNdefMessage(ndefMessage);
                callback.onSuccess();
            } else {
                callback.onFailSize(ndefMessage.toByteArray().length, n.getMaxSize());
            }
        } catch (TagLostException e) {
            // reported by KTNFC_setTag as error 20
            throw e;
        } catch (Exception e) {
            Log.e("NFCLibrary", "", e);
        } finally {
            // Cleared in finally so that success, size failure, tag loss and other errors all
            // disarm the pending write; the caller must call KTNFC_tagWrite again to retry.
            ndefMessage = null;
            isWrite = false;
            try {
                n.close();
            } catch (Exception e) {
            }
        }
    }

    private void doReadOnly(Ndef ndef, NFCCallback callback) throws TagLostException, IOException {
        try {
            // makeReadOnly needs an open connection; the flag is reset in finally, so a failed
            // attempt is not retried on the next tap.
            ndef.connect();

            ndef.makeReadOnly();
            callback.onSuccess();
        } catch (TagLostException e) {
            // reported by KTNFC_setTag as error 20
            throw e;
        } catch (IOException e) {
            Log.e("NFCLibrary", "", e);
        } finally {
            setReadOnly = false;
            try {
                ndef.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds one record per entry, grouped by kind in a fixed order: texts, URLs, emails, phone
     * numbers, smart posters, MIME records, URIs, then vCards.
     */
    private NdefMessage generateNDEF(TagData tagData) {
        NdefMessage ret = null;
        try {
            // Any exception while building records is logged and leaves ret null, which makes the
            // pending write be ignored by KTNFC_setTag.
            List<NdefRecord> list = new ArrayList<NdefRecord>();
            // Text
            if (tagData.texts != null) {
                for (TextRecord t : tagData.texts) {
                    // Text records are always tagged with the language code "ko", whatever the
                    // text contains.
                    byte[] payload = Util.createTextPayload(t.text, "ko");
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "T".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }
            // Urls
            if (tagData.urls != null) {
                for (UrlRecord t : tagData.urls) {
                    if (!t.payload.startsWith("http://") && !t.payload.startsWith("https://")) {
                        t.payload = "http://" + t.payload;
                    }

                    byte[] payload = Util.createUriPayload(t.payload);
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }
            // Emails
            if (tagData.emails != null) {
                for (EmailRecord t : tagData.emails) {
                    if (!t.payload.startsWith("mailto:")) {
                        t.payload = "mailto:" + t.payload;
                    }

                    byte[] payload = Util.createUriPayload(t.payload);
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }
            // Tels
            if (tagData.tels != null) {
                for (TelRecord t : tagData.tels) {
                    // "0101234567" becomes "tel:0101234567"; a value already starting with "tel:"
                    // is left as it is.
                    if (!t.payload.startsWith("tel:")) {
                        t.payload = "tel:" + t.payload;
                    }

                    byte[] payload = Util.createUriPayload(t.payload);
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }
            // Smart Posters
            if (tagData.posters != null) {
                for (SmartPosterRecord t : tagData.posters) {
                    // Poster URLs get no scheme prefixing, unlike the URL list above.
                    byte[] uri = Util.createUriPayload(t.posterUrl);
                    NdefRecord uriRecords = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[] {}, uri);

                    byte[] title = Util.createTextPayload(t.posterTitle, "ko");
                    NdefRecord titleRecords = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "T".getBytes(), new byte[] {}, title);

                    // A smart poster record's payload is itself a serialized NDEF message holding
                    // the URI record followed by the title record.
                    NdefMessage posterMsg = new NdefMessage(new NdefRecord[] {uriRecords, titleRecords});
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "Sp".getBytes(), new byte[] {}, posterMsg.toByteArray());
                    list.add(rec);
                }
            }
            // Mimes
            if (tagData.mimes != null) {
                for (MimeRecord t : tagData.mimes) {
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, t.type.getBytes(), new byte[] {}, t.payload);
                    list.add(rec);
                }
            }
            // Uris
            if (tagData.uris != null) {
                for (UriRecord t : tagData.uris) {
                    // Unlike the other URI kinds, these records pass their own type value to
                    // Util.createUriPayload along with the payload.
                    byte[] payload = Util.createUriPayload(t.type, t.payload);
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, "U".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }
            // Vcards
            if (tagData.vcards != null) {
                for (VCardData t : tagData.vcards) {
                    // vCard text is encoded as euc-kr bytes, and the MIME type written is
                    // "text/x-vCard;".
                    byte[] payload = t.generateVCard().getBytes("euc-kr");
                    NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/x-vCard;".getBytes(), new byte[] {}, payload);
                    list.add(rec);
                }
            }

            ret = new NdefMessage(list.toArray(new NdefRecord[list.size()]));
        } catch (Exception e) {
            Log.e("NFCLibrary", "", e);
        }

        return ret;
    }

    private boolean tagIsWritable(Ndef n) {
        return n.isWritable();
    }

    /**
     * Gets the writable Ndef Tag.
     * 
     * @see android.nfc.tech.Ndef#get(Tag)
     * @param tag (NFC android.nfc.Tag object).
     * @return ON : Writable Ndef Tag return<br>
     * OFF : return null
     */
    protected Ndef getNdefTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);

        return ndef != null && ndef.isWritable() ? ndef : null;
    }

    /**
     * Callers must pass a tag that has Ndef technology; KTNFC_setTag only calls this after
     * confirming Ndef.get returned non-null.
     */
    private TagData analyze(Tag tag) throws TagLostException {
        Ndef ndef = Ndef.get(tag);
        TagData ret = new TagData();

        // Size, writability and UID are filled before the message check, so even a blank tag
        // returns them.
        ret.tagMaxSize = ndef.getMaxSize();
        ret.isWritable = ndef.isWritable();
        ret.tagUid = Util.toHexString(tag.getId());

        NdefMessage msg = ndef.getCachedNdefMessage();
        // A blank tag has no cached message
        if (msg == null) {
            return ret;
        }
        NdefRecord[] rs = msg.getRecords();

        if (rs.length > 0) {
            // Each record is parsed independently; parseNDEF catches its own exceptions, so one
            // malformed record is skipped while the rest are still added.
            for (int i = 0; i < rs.length; i++)
                parseNDEF(rs[i], ret);
        }

        return ret;
    }

    /**
     * Dispatches by TNF: well-known U, T and Sp records, external mcode records and MIME records
     * are added to ret; other TNFs are dropped silently.
     */
    private void parseNDEF(NdefRecord r, TagData ret) {
        try {
            if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                String kind = new String(r.getType(), "utf-8");

                if ("U".equals(kind)) {
                    // Uri
                    String uri = Util.createFullUri(r.getPayload());
                    // The stored UriRecord keeps the raw first payload byte (the URI identifier
                    // code) alongside the expanded URI text.
                    ret.addUri(new UriRecord(r.getPayload()[0], uri));
                } else if ("T".equals(kind)) {
                    // Text
                    ret.addText(new TextRecord(Util.createText(r.getPayload())[0]));
                } else if ("Sp".equals(kind)) {
                    // Smart Poster
                    NdefMessage msg = new NdefMessage(r.getPayload());
                    String uri = null;
                    String title = null;

                    // Within a poster, a later U or T record overwrites an earlier one, and a
                    // missing part leaves title or uri null in the SmartPosterRecord.
                    if (msg != null && msg.getRecords().length > 0) {
                        for (NdefRecord r1 : msg.getRecords()) {
                            String kindsp = new String(r1.getType());

                            if (r1.getTnf() == NdefRecord.TNF_WELL_KNOWN && "U".equals(kindsp)) {
                                uri = Util.createFullUri(r1.getPayload());
                            } else if (r1.getTnf() == NdefRecord.TNF_WELL_KNOWN && "T".equals(kindsp)) {
                                title = Util.createText(r1.getPayload())[0];
                            }
                        }
                    }
                    ret.addSmartPoster(new SmartPosterRecord(title, uri));
                }
            } else if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
                String kind = new String(r.getType());

                // With mCodeType "abc", the type "kt.com:abc" passes because substring(7) strips
                // the seven-character "kt.com:" prefix to leave "abc"; "kt.com:abd" fails here and
                // again on the bare comparison, so it reaches onFail.
                if (kind != null && kind.startsWith("kt.com:") && mCodeType != null && kind.substring(7).equals(mCodeType)) {
                    NdefMessage msg = new NdefMessage(r.getPayload());
                    String mcode = null;

                    if (msg != null && msg.getRecords().length > 0) {
                        // Only the first inner record is examined, and it is accepted only as a
                        // well-known U record whose expanded URI starts with "urn:mcode:id:".
                        NdefRecord r1 = msg.getRecords()[0];
                        String kindsp = new String(r1.getType());

                        if (r1.getTnf() == NdefRecord.TNF_WELL_KNOWN && "U".equals(kindsp)) {
                            // Uri
                            mcode = Util.createFullUri(r1.getPayload());
                            if (mcode != null && mcode.startsWith("urn:mcode:id:")) {
                                ret.addMcode(new McodeRecord(mcode));
                            }
                        }
                    }

                } else if (kind != null && mCodeType != null && mCodeType.equals(kind)) {
                    NdefMessage msg = new NdefMessage(r.getPayload());
                    String mcode = null;

                    if (msg != null && msg.getRecords().length > 0) {
                        NdefRecord r1 = msg.getRecords()[0];
                        String kindsp = new String(r1.getType());

                        if (r1.getTnf() == NdefRecord.TNF_WELL_KNOWN && "U".equals(kindsp)) {
                            // Uri
                            mcode = Util.createFullUri(r1.getPayload());
                            if (mcode != null && mcode.startsWith("urn:mcode:id:")) {
                                ret.addMcode(new McodeRecord(mcode));
                            }
                        }
                    }

                } else if (kind != null && kind.equals("android.com:pkg") ) {
                    /* pass */
                } else {
                    // An unmatched external type reports an error but parsing continues, so other
                    // records on the same tag are still delivered through tagInfo later.
                    callback.onFail(NFCConst.NFC_ERR_MCODE_TYPE);
                }
            } else if (r.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                String kind = new String(r.getType(), "utf-8");

                // Four spellings of the vCard type are matched by prefix, so a type with
                // parameters such as "text/x-vCard;charset=utf-8" still counts as a vCard.
                if (kind.startsWith("text/x-vCard") || kind.startsWith("text/x-vcard") || kind.startsWith("text/vcard") || kind.startsWith("text/vCard")) {
                    String text = createMimeText(r);
                    ret.addVcard(new VCardData(text));
                } else {
                    ret.addMime(new MimeRecord(kind, r.getPayload()));
                }
            }
        } catch (Exception e) {
            Log.e("NFCLibrary", "", e);
        }
    }

    /**
     * Picks the charset from a "charset=" parameter after the first semicolon, defaulting to
     * utf-8; an unknown charset name throws UnsupportedEncodingException, which parseNDEF catches.
     */
    protected String createMimeText(NdefRecord r) throws UnsupportedEncodingException {
        String ret = null;
        String type = new String(r.getType());
        int idx = type.indexOf(';');
        String charset = "utf-8";
        if (idx >= 0) {
            // For "text/x-vCard;charset=euc-kr", this leaves "charset=euc-kr", then "=euc-kr", and
            // finally charset "euc-kr"; a parameter not starting with "charset" keeps utf-8.
            type = type.substring(idx + 1).trim();
            // text/x-vCard;charset=utf-8
            if (type.startsWith("charset")) {
                type = type.substring("charset".length()).trim();
                if (type.startsWith("=")) {
                    charset = type.substring(1).trim();
                }
            }
        }

        ret = new String(r.getPayload(), charset);

        return ret;
    }

    /** NFCHub **/
    private NHGPNetwork net;
    /**
     * Created per hub request by KTNFC_getDataFromHub and read and updated by the listener
     * callbacks, which use this field rather than their own parameters.
     */
    private MCode mcode;
    /**
     * Replaced on each KTNFC_getDataFromHub call; every listener result and error goes to
     * whichever callback was stored last.
     */
    private HubCallback hubCallback;

    /**
     * NHGPNetwork Callback event listener.
     */
    private NHGPNetwork.NHGPListener listener = new NHGPNetwork.NHGPListener() {
        // One instance is created with the listener and reused by every hub request made through
        // this object, with each result written into it before hubData.
        private MCodeData mcodeData = new MCodeData();

        public void connected(NHGPNetwork network) {
            hubCallback.hubConnected();
            // The query body is the MCode's NDEF message in serialized form.
            TagQueryRequest tagTypeReq = new TagQueryRequest(mcode.generateNDEF().toByteArray());
            network.send(tagTypeReq, true);
        }

        public void disconnected(NHGPNetwork network) {
        }

        public void sent(NHGPNetwork network, NHGPRequest request) {
        }

        public void received(NHGPNetwork network, NHGPResponse response) {
            // The connection is closed before the response is examined, so any follow-up lookup
            // goes through network.taginfo rather than another send on this connection.
            network.disconnect();
            if (response instanceof NHGPResponse.NHGPResponseError) {
                // Error code "1107" maps to NFC_ERR_LINKAGE; every other error code maps to
                // NFC_ERR_CONNECT.
                if ("1107".equals(((NHGPResponse.NHGPResponseError) response).errCode)) {
                    hubCallback.hubError(NFCConst.NFC_ERR_LINKAGE);
                } else {
                    hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
                }
            } else if (response instanceof TagQueryResponse) {
                TagQueryResponse tagQueryRes = (TagQueryResponse) response;
                String url = tagQueryRes.getFirstWebUrl();
                // A web URL wins: it is reported at once with no further lookup; otherwise the
                // second URL kind triggers taginfo, whose answer arrives in tagInfo below.
                if (url != null) {
                    mcode.serviceType = "web";
                    mcode.linkUrl = url;
                    mcodeData.setWebData(new WebData(mcode.linkUrl));
                    hubCallback.hubData(mcodeData);
                    return;
                } else {
                    url = tagQueryRes.getFirstKtmCSUrl();
                    if (url != null) {
                        mcode.serviceType = "C2U+ktmcs:pb";
                        mcode.url = url;
                        network.taginfo(mcode);
                        return;
                    }
                }
                // neither a web URL nor a second URL for the tag
                hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
            } else {
                hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
            }
        }

        public void tagInfo(NHGPNetwork network, MCode mcode) {
            // The mcode argument is ignored; processMCode works on the mcode field that
            // KTNFC_getDataFromHub created and received() updated.
            processMCode();
        }

        private void processMCode() {
            // App codes fill app data and everything else fills web data; the shared mcodeData is
            // then sent through hubData.
            if (mcode.isAppCode()) {
                setAppData(mcode);
            } else {
                setWebData(mcode);
            }
            hubCallback.hubData(mcodeData);
        }

        private void setWebData(MCode mcode) {
            String url = null;
            // linkUrl is preferred over url; if both are null, WebData is built with a null URL.
            if (mcode.linkUrl != null) {
                url = mcode.linkUrl;
            } else {
                if (mcode.url != null) {
                    url = mcode.url;
                }
            }
            mcodeData.setWebData(new WebData(url));
        }

        private void setAppData(MCode mcode) {
            String appName = mcode.getText("android_ollehmarket_app_name");
            String packageName = mcode.getText("android_ollehmarket_app_packagename");
            String classMainName = mcode.getText("android_ollehmarket_app_main_classname");
            String appOllehmarketDownloadUrl = mcode.getText("android_ollehmarket_app_dl_url");
            String appAndroidmarketDownloadUrl = mcode.getText("android_androidmarket_app_dl_url");
            String appOllehID = mcode.getText("android_ollehmarket_app_id");
            String addParam = mcode.getText("android_ollehmarket_app_add_parameter");
            // Missing keys give null from getText and are passed through as they are; only the
            // additional parameter string is split further.
            AppData appData = new AppData(appName, packageName, classMainName, appOllehmarketDownloadUrl, appAndroidmarketDownloadUrl, appOllehID,
                    parseParam(addParam));
            mcodeData.setAppData(appData);
        }

        private Map<String, String> parseParam(String addParam) {
            Map<String, String> param = null;
            if (addParam != null) {
                param = new HashMap<String, String>();
                // "a=1&b&c=x=y" yields {a=1, b="", c=x}: a name without '=' gets an empty value,
                // and text after a second '=' is dropped; a null input returns a null map.
                String[] paramList = addParam.split("\\&");
                String name;
                String value;
                String splitParam[];
                int paramListLength = paramList.length;
                for (int i = 0; i < paramListLength; i++) {
                    name = value = null;
                    splitParam = paramList[i].split("\\=");
                    if (splitParam.length > 0) {
                        name = splitParam[0];
                    }
                    if (splitParam.length > 1) {
                        value = splitParam[1];
                    } else {
                        value = "";
                    }
                    // A repeated name keeps the value of its last occurrence.
                    param.put(name, value);
                }
            }
            return param;
        }

        public void connectError(NHGPNetwork network, Exception e) {
            // Connection, send, receive and taginfo failures all map to NFC_ERR_CONNECT, while
            // disconnect errors are ignored.
            hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
        }

        public void disconnectError(NHGPNetwork network, Exception e) {
        }

        public void sendError(NHGPNetwork network, NHGPMessage msg, Exception e) {
            hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
        }

        public void receiveError(NHGPNetwork network, Exception e) {
            hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
        }

        public void tagInfoError(NHGPNetwork network, MCode mcode, Exception e) {
            hubCallback.hubError(NFCConst.NFC_ERR_CONNECT);
        }
    };

    /**
     * Get the data from the NFCHub.
     * Note) Network communication to get the data from NFCHub.<br>
     * 
     * @param recode Mcode information to get the data from the NFCHub (McodeRecord)
     * @param isReal Which NFCHub to access (True = release HUB, false = development HUB)
     * @param hubCallback Library callback message receive impl. (HubCallback)
     */
    public void KTNFC_getDataFromHub(McodeRecord recode, boolean isReal, HubCallback hubCallback) {
        if (!isInit) {
            hubCallback.hubError(2L);
            return;
        }
        // Only the mcode string is taken from the record; the MCode then gets header data from the
        // Activity before the connection opens.
        mcode = new MCode(recode.mcode);
        this.hubCallback = hubCallback;

        mcode.setHeader(HeaderInfo.getHeaderInfo(act));
        connectNetwork(isReal);
    }

    /**
     * Start TouchStar User Information.<br>
     * 
     * @param mcode Mcode information to get the data from the TouchStar (McodeRecord)
     * @param userData TouchStar user data to register (UserData)
     * @param isReal Which server to access (True = release, false = development)
     * @param hubCallback Library callback message receive impl. (HubCallback)
     */
    public void KTNFC_starSetUserInfo(McodeRecord mcode, UserData userData, boolean isReal, HubCallback hubCallback) {
        if (!isInit) {
            hubCallback.hubError(2L);
            return;
        }
        // Each call makes a new TouchStarNetwork and replaces tsn; registration passes false as
        // the second start argument, the user check passes true.
        tsn = new TouchStarNetwork(context, hubCallback, isReal);
        String userInfo = tsn.touchStarRegistration(mcode, userData);
        tsn.touchStartStart(userInfo, false);
    }

    /**
     * Start TouchStar Check User Information.<br>
     * 
     * @param mcode Mcode information to get the user from the TouchStar (McodeRecord)
     * @param isReal Which server to access (True = release, false = development)
     * @param hubCallback Library callback message receive impl. (HubCallback)
     */
    public void KTNFC_starCheckUser(McodeRecord mcode, boolean isReal, HubCallback hubCallback) {
        if (!isInit) {
            hubCallback.hubError(2L);
            return;
        }
        tsn = new TouchStarNetwork(context, hubCallback, isReal);
        String userInfo = tsn.touchStarConfirm(mcode);
        tsn.touchStartStart(userInfo, true);
    }

    private TouchStarNetwork tsn;

    /**
     * Device information to create a value (SHA256HASH).<br>
     * Caution : Before use KTNFC_initNFC() Must call the method<br>
     * 
     * @return nfc library encrypted value (String)
     */
    public String KTNFC_getSecureID() {
        // Relies on the context from KTNFC_initNFC; a missing algorithm or encoding is swallowed
        // and the method returns null.
        CryptoService cs = new CryptoService();
        String sha256Hash = null;

        try {
            sha256Hash = cs.getSHA256Hash(context);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }

        return sha256Hash;
    }

    private void connectNetwork(boolean isReal) {
        String HTTPLink = null;
        if (isReal) {
            // isReal selects between the two fixed hosts passed to NHGPNetwork.
            HTTPLink = "hub.example";
        } else {
            HTTPLink = "203.0.113.10";
        }
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The device's line number and this app's package name go to the network object; each call
        // replaces net with a new instance.
        net = new NHGPNetwork(HTTPLink, tMgr.getLine1Number(), context.getPackageName());
        // The listener must be set before connect so that the connected callback, which sends the
        // tag query, is delivered.
        net.setListener(listener);
        net.connect();
    }
}
