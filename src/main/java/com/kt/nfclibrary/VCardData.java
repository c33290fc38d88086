/*
 * Holds a contact card as vCard properties keyed by property name, each name holding a list of
 * records with a value, TYPE parameters and a language. Data comes in through VCardParser with a
 * VBuilder that is given this object, or through addData and addProperty. It goes out through
 * generateVCard, which builds on each record's toString and feeds generateNDEF and writeToParcel.
 * The records map is the one state every method shares. Parcelling writes the generated text and
 * reading parses it back, so anything generateVCard leaves out is lost on that trip.
 */
package com.kt.nfclibrary;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.kt.nfclibrary.vcard.QuotedPrintableCodec;
import com.kt.nfclibrary.vcard.VBuilder;
import com.kt.nfclibrary.vcard.VCardException;
import com.kt.nfclibrary.vcard.VCardParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * VCardData
 * VCardData class
 * </pre>
 *
 */
public class VCardData implements Parcelable
{
	/**
	 * Integer keys for addData and getData, which turn them into property names through the
	 * VCARD_PREFIX lookup; the numbers themselves are never written out.
	 */
	public static final int VCARD_NAME = 1;
	public static final int VCARD_ORG = 2;
	public static final int VCARD_ROLE = 3;
	public static final int VCARD_TEL = 4;
	public static final int VCARD_EMAIL = 5;
	public static final int VCARD_URL = 6;
	public static final int VCARD_ADR = 7;
	public static final int VCARD_XTWITTER = 8;
	public static final int VCARD_NICKNAME = 9;
	public static final int VCARD_TITLE = 10;
	public static final int VCARD_NOTE = 11;

	/**
	 * <pre>
	 * vcard record structure
	 * TEL;TYPE=CELL;TYPE=VOICE:&lt;number&gt;
	 * name = TEL, data = &lt;number&gt;, type = CELL, VOICE
	 * </pre>
	 */
	public static class VCardRecord
	{
		public String name;
		public String data;
		/**
		 * Holds each TYPE parameter in order; null means none, and hasType and toString both treat
		 * null as an empty list.
		 */
		public List<String> type;
		/**
		 * Null means no LANGUAGE parameter is written.
		 */
		public String language;
		
		public VCardRecord(String name, String data, List<String> type, String language)
		{
			this.name = name;
			this.data = data;
			this.type = type;
			this.language = language;
		}
		
		/**
		 * Exact, case-sensitive match, so "cell" does not match a stored "CELL".
		 */
		public boolean hasType(String typ)
		{
			if( this.type == null ) return false;

			for( String iter: this.type )
			{
				if( iter.equals(typ) )
				{
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Builds one content line: the name, then ";TYPE=" once per type, then LANGUAGE, then the
		 * value. Example: name TEL, types [CELL, VOICE] and data "0101234" give
		 * "TEL;TYPE=CELL;TYPE=VOICE:0101234". data must be non-null because getBytes is called on
		 * it; generateVCard passes only records with non-empty data.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			if( this.type != null )
			{
				for( String iter: this.type )
					sb.append(";TYPE=").append(iter);
			}
			if( this.language != null ) sb.append(";LANGUAGE=").append(this.language);
			
			try 
			{
				byte[] byte_utf8 = data.getBytes("UTF-8");
				
				// UTF-8 byte count equals char count only when every char is ASCII. For example,
				// "Kim" is 3 chars and 3 bytes and is written as is, while "é" is 1 char and 2
				// bytes and is quoted-printable encoded, as is a value with a line break.
				if( byte_utf8.length != data.length() || data.indexOf('\n') >= 0 || data.indexOf('\r') >= 0 )
				{
					// non-ASCII or multi-line data is written quoted-printable encoded
					sb.append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8").append(":").append(
						new String(QuotedPrintableCodec.encodeQuotedPrintable(null, byte_utf8), "US-ASCII")
					);
				}
				else
					sb.append(":").append(data);				
			} 
			catch (UnsupportedEncodingException e) 
			{
				// UTF-8 and US-ASCII are required charsets on the Java platform, so this branch
				// writes the raw value without encoding.
				sb.append(":").append(data);
			}
			
			return sb.toString();
		}
	}
	
	
	/**
	 * Maps a property name to its records in the order they were added; because it is a HashMap,
	 * the order of names in the generated text is not fixed.
	 */
	private Map<String, List<VCardRecord>> records = new HashMap<String, List<VCardRecord>>();
	private static final String CHECK_HEADER = "BEGIN:VCARD";

	/**
	 * constructor
	 */
	public VCardData() 
	{
	}

	/**
	 * constructor
	 * 
	 * @param vcard
	 * @throws VCardException
	 * @throws IOException
	 */
	protected VCardData(String vcard) throws VCardException, IOException
	{
		parse(vcard);
	}

	/**
	 * check vcard data
	 * 
	 * @param input
	 * @return
	 */
	protected static boolean check(String input)
	{
		// Case-sensitive prefix test, so "begin:vcard" or text with leading whitespace returns
		// false, and null input throws.
		if( input.startsWith(CHECK_HEADER) )
			return true;

		return false;
	}

	/**
	 * parse vcard data
	 * 
	 * @param vcard
	 * @throws VCardException
	 * @throws IOException
	 */
	protected void parse(String vcard) throws VCardException, IOException
	{
	    VCardParser vcardParser = new VCardParser();
	    // The builder is handed this instance, so the parse results land in this object's records
	    // rather than in a new object.
	    VBuilder builder = new VBuilder(this);
	    vcardParser.parse(vcard, builder);
	}
	
	/**
	 * empty check
	 * 
	 * @return
	 */
	protected boolean isEmpty()
	{
		// A name mapped to an empty list still makes this return false.
		return records.isEmpty();
	}

	/**
	 * add record property for parser
	 * 
	 * @param key
	 * @param vcardRecord
	 */
	protected void addProperty(String key, List<VCardRecord> vcardRecord)
	{
		// Replaces any list already under key, unlike the single-record overload, which appends;
		// the list is stored as given.
		records.put(key, vcardRecord);
	}
	public void addData(int VCARD_KEY, String dat)
	{
		// Adds a plain record with no type or language under the name the constant maps to;
		// repeated calls append further records under that name.
		addProperty(Util.VCARD_PREFIX.get(VCARD_KEY), dat);
	}
	/**
	 * add simple property
	 * 
	 * @param key
	 * @param val
	 */
	protected void addProperty(String key, String val)
	{
		addProperty(key, new VCardRecord(key, val, null, null));
	}

	/**
	 * add vcard record
	 * 
	 * @param key
	 * @param rec
	 */
	public void addProperty(String key, VCardRecord rec)
	{
		// Creates the list the first time key is used; duplicates are kept, so adding the same
		// value twice gives two records and two output lines.
		List<VCardRecord> recs = records.get(key);
		
		if( recs == null )
		{
			recs = new ArrayList<VCardRecord>();
			records.put(key, recs);
		}
		
		recs.add(rec);
	}

	public String getData(int VCARD_KEY)
	{
		// Returns the first record's value for the mapped name, whatever its TYPE, or null if
		// there is none.
		return getFirstProperty(Util.VCARD_PREFIX.get(VCARD_KEY));
	}
	
	/**
	 * get record property
	 * 
	 * @param key
	 * @return
	 */
	protected List<VCardRecord> getProperty(String key)
	{
		// Returns the stored list itself, or null when key is absent.
		return records.get(key);
	}

	/**
	 * get string property
	 * 
	 * @param key
	 * @return
	 */
	protected List<String> getPropertys(String key)
	{
		// Always returns a new list, empty when key is absent; values keep insertion order and can
		// include nulls.
		List<String> ret = new ArrayList<String>();
		
		List<VCardRecord> recs = records.get(key);
		
		if( recs == null || recs.size() <= 0 ) return ret;
		
		for( VCardRecord iter: recs )
			ret.add(iter.data);
		
		return ret;
	}

	/**
	 * get first string property
	 * 
	 * @param key
	 * @return
	 */
	protected String getFirstProperty(String key)
	{
		return getFirstProperty(key, null);
	}

	/**
	 * get first matched string property
	 * 
	 * @param key
	 * @param typ
	 * @return
	 */
	protected String getFirstProperty(String key, String typ)
	{
		// With typ null the first record wins; otherwise it is the first record whose TYPE list
		// contains typ. Example: TEL records HOME "111" and CELL "222" give "222" for "CELL",
		// "111" for null, and null for "WORK".
		List<VCardRecord> recs = records.get(key);
		
		if( recs == null || recs.size() <= 0 ) return null;
		
		for( VCardRecord iter: recs )
		{
			if( typ == null || iter.hasType(typ) )
				return iter.data;
		}
		
		return null;
	}

	/**
	 * get property names
	 * 
	 * @return
	 */
	protected Iterator<String> getPropertyNames()
	{
		return records.keySet().iterator();
	}

	/**
	 * make string vcard data
	 * 
	 * @return
	 */
	protected String generateVCard()
	{
		StringBuffer vcard = new StringBuffer();

		// Lines end in CRLF; the closing END line has none.
		vcard.append("BEGIN:VCARD\r\n");

		for( Iterator<String> iter = records.keySet().iterator(); iter.hasNext(); )
		{
			String key = iter.next();
			
			// Because the check is equalsIgnoreCase, "version" is skipped too, so the output never
			// carries a VERSION line.
			if( "VERSION".equalsIgnoreCase(key) ) continue; // VERSION is not written
			
			List<VCardRecord> values = records.get(key);
			
			for( int i = 0; i < values.size(); i++)
			{
				VCardRecord val = values.get(i);
				
				// Records with null or empty data are left out, which also keeps toString from
				// reaching a null value.
				if( val.data != null && val.data.length() > 0)
					vcard.append(val.toString()).append("\r\n");
			}
		}
		vcard.append("END:VCARD");
		
		return vcard.toString();
	}
	
	/**
	 * get short summary
	 * 
	 * @return
	 */
	protected String getDesc()
	{
		String tel = this.getFirstProperty("TEL");
		String org = this.getFirstProperty("ORG");
		String email = this.getFirstProperty("EMAIL");
		
		StringBuilder sb = new StringBuilder();
		
		if( tel != null ) sb.append(tel).append(" ");
		if( org != null ) sb.append(org).append(" ");
		if( email != null ) sb.append(email);
		
		return sb.toString();
	}
	
	/**
	 * make NDEF format
	 * @return
	 */
	protected NdefMessage generateNDEF()
	{
		try 
		{
			// The whole text is turned into EUC-KR bytes; quoted-printable values are already
			// plain ASCII at this point.
			byte[] data = generateVCard().getBytes("euc-kr");
			
			// A MIME-media record with type "text/x-vCard" and an empty id; the message holds just
			// this one record.
			NdefRecord rec = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/x-vCard".getBytes(), new byte[0], data);
			 
			return new NdefMessage(new NdefRecord[] {rec});
		} 
		catch (UnsupportedEncodingException e) 
		{
			// When EUC-KR is not supported, the error is logged and null is returned, so callers
			// must handle null.
			Log.e("NFCLibrary", "", e);
		}
		return null;
	}
	
	/**
	 * equals
	 */
	public boolean equals(Object obj)
	{
		if( obj == null || !(obj instanceof VCardData)) return false;
		
		VCardData other = (VCardData) obj;
		
		// Only the first value of each of eleven properties is compared, whatever its TYPE or
		// language. Two cards that differ only in a second TEL record are equal.
		if( isNotEqual(this.getFirstProperty("FN"), other.getFirstProperty("FN")) ) return false;
		
		if( isNotEqual(this.getFirstProperty("ORG"), other.getFirstProperty("ORG")) ) return false;

		if( isNotEqual(this.getFirstProperty("ROLE"), other.getFirstProperty("ROLE")) ) return false;

		if( isNotEqual(this.getFirstProperty("TEL"), other.getFirstProperty("TEL")) ) return false;

		if( isNotEqual(this.getFirstProperty("EMAIL"), other.getFirstProperty("EMAIL")) ) return false;

		if( isNotEqual(this.getFirstProperty("URL"), other.getFirstProperty("URL")) ) return false;

		if( isNotEqual(this.getFirstProperty("ADR"), other.getFirstProperty("ADR")) ) return false;
		
		if( isNotEqual(this.getFirstProperty("X-TWITTER"), other.getFirstProperty("X-TWITTER")) ) return false;

		if( isNotEqual(this.getFirstProperty("NOTE"), other.getFirstProperty("NOTE")) ) return false;

		if( isNotEqual(this.getFirstProperty("NICKNAME"), other.getFirstProperty("NICKNAME")) ) return false;

		if( isNotEqual(this.getFirstProperty("TITLE"), other.getFirstProperty("TITLE")) ) return false;

		return true;
	}

	/**
	 * True when exactly one side is null, or when both are set and unequal. Example: (null, null)
	 * gives false, ("a", null) gives true, and ("a", "a") gives false.
	 */
	private boolean isNotEqual(Object obj1, Object obj2)
	{
		if( obj1 != null && !obj1.equals(obj2) ) return true;

		if( obj2 != null && !obj2.equals(obj1) ) return true;
		
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag)
	{
		// The card travels as generated vCard text, so VERSION, records with empty data and the
		// map order do not survive the parcel.
		dest.writeString(generateVCard());
	}

	public static final Parcelable.Creator<VCardData> CREATOR = new Parcelable.Creator<VCardData>() 
	{
		
		@Override
		public VCardData[] newArray(int size)
		{
			return new VCardData[size];
		}		
		@Override
		public VCardData createFromParcel(Parcel source)
		{
			String rawData = source.readString();
			VCardData vcd = null;
			
			try
			{
				// Parses the text back through the protected constructor; any exception is logged
				// and null is returned in place of the object.
				vcd = new VCardData(rawData);
			}
			catch (Exception e)
			{
				Log.e("NFCLibrary", "", e);
			}
			return vcd;
		}
	};
}
