package com.kt.nfclibrary.data;

import com.kt.nfclibrary.VCardData;
import com.kt.nfclibrary.record.EmailRecord;
import com.kt.nfclibrary.record.McodeRecord;
import com.kt.nfclibrary.record.MimeRecord;
import com.kt.nfclibrary.record.SmartPosterRecord;
import com.kt.nfclibrary.record.TelRecord;
import com.kt.nfclibrary.record.TextRecord;
import com.kt.nfclibrary.record.UriRecord;
import com.kt.nfclibrary.record.UrlRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * TagData
 * </pre>
 * */
public class TagData 
{
	/**
	 * Fields are public and may be written directly, bypassing the add methods.
	 */
	public String tagUid;
	public int tagMaxSize;
	public boolean isWritable;
    /**
     * Each list stays null until its first add, so getters may return null.
     */
    public List<TextRecord> texts;
    public List<UrlRecord> urls;
    public List<TelRecord> tels;
    public List<EmailRecord> emails;
    public List<SmartPosterRecord> posters;
    public List<UriRecord> uris;
    public List<MimeRecord> mimes;
    public McodeRecord mcode;
    /**
     * urls, tels, emails and vcards have no getters and are read as fields.
     */
    public List<VCardData> vcards;

    /**
     * @return mcode
     */
    public McodeRecord getMcode() {
		return mcode;
	}

    /**
     * @return uri
     */
    public List<UriRecord> getTypeUri() {
		return uris;
	}

    /**
     * @return mimes
     */
    public List<MimeRecord> getMimes() {
		return mimes;
	}

    /**
     * @return smartposter
     */
    public List<SmartPosterRecord> getPosters() {
		return posters;
	}

    /**
     * @return tagMaxSize
     */
    public int getTagSize() {
		return tagMaxSize;
	}

    /**
     * @return isWritable
     */
    public boolean isWritable() {
		return isWritable;
	}

    /**
     * @return tagUid
     */
    public String getTagUid() {
		return tagUid;
	}

    /**
     * @return texts
     */
    public List<TextRecord> getTexts() {
		return texts;
	}

	/**
	 * constructor
	 */
	public TagData() 
	{
	}

	/**
	 * constructor
	 * 
	 * @param uris
	 */
	public TagData(List<UriRecord> uris) 
	{
		// Keeps the caller's list, so addUri appends to it.
		this.uris = uris;
	}
	
	/**
	 * add text record
	 * @param text
	 */
	public void addText(TextRecord text)
	{
		if( texts == null ) texts = new ArrayList<TextRecord>();
		texts.add(text);
	}
	
	/**
	 * add url record
	 * @param url
	 */
	public void addUrl(UrlRecord url)
	{
		if( urls == null ) urls = new ArrayList<UrlRecord>();
		urls.add(url);
	}
	
	/**
	 * add tel record
	 * @param tel
	 */
	public void addTel(TelRecord tel)
	{
		if( tels == null ) tels = new ArrayList<TelRecord>();
		tels.add(tel);
	}
	
	/**
	 * add email record
	 * @param email
	 */
	public void addMail(EmailRecord email)
	{
		if( emails == null ) emails = new ArrayList<EmailRecord>();
		emails.add(email);
	}
	
	/**
	 * add smartposter tag record
	 * @param poster
	 */
	public void addSmartPoster(SmartPosterRecord poster)
	{
		if( posters == null ) posters = new ArrayList<SmartPosterRecord>();
		posters.add(poster);
	}
	
	/**
	 * add mime type tag record
	 * @param mime
	 */
	public void addMime(MimeRecord mime)
	{
		if( mimes == null ) mimes = new ArrayList<MimeRecord>();
		mimes.add(mime);
	}
	
	/**
	 * add NFC Forum Type uri record
	 * @param uri
	 */
	public void addUri(UriRecord uri)
	{
		if( uris == null ) uris = new ArrayList<UriRecord>();
		uris.add(uri);
	}
	
	/**
	 * add MCODE data record
	 * 
	 * @param mcode
	 */
	public void addMcode(McodeRecord mcode)
	{
		// A tag holds one mcode, and a later call replaces it.
		this.mcode = mcode;
	}
	
	/**
	 * add VCARD data record
	 * 
	 * @param vcard
	 */
	public void addVcard(VCardData vcard)
	{
		if( vcards == null ) vcards = new ArrayList<VCardData>();
		vcards.add(vcard);
	}
}
