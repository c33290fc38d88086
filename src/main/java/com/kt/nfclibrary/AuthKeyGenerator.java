/*
 * Issues and checks authkeys bound to the last dot-separated segment of a package name, using
 * Triple DES keyed from a fixed string. KTNFC_encrypt hex-encodes that segment, or for test keys
 * an "FF" marker, its first byte, a yyyyMMddHHmm timestamp and a day count. It then pads or cuts
 * the text to 30 hex digits, encrypts it and returns hex. KTNFC_isValidAuthkey decrypts a key and
 * accepts it when it starts with the segment's hex, or when it is an unexpired test key for that
 * segment. Each encrypt or decrypt call builds a new cipher through createCipher, and all
 * conversion between bytes and text goes through toHex and fromHex.
 */
package com.kt.nfclibrary;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class AuthKeyGenerator
{
	/**
	 * TRANSFORM names the Cipher transformation and ALGORITHM the key factory algorithm; both are
	 * bare "DESede", so the provider's default mode and padding apply.
	 */
	private static final String TRANSFORM = "DESede";
	private static final String MASTERKEY = "MASTER_KEY_PLACEHOLDER__";
	private static final String CHARS = "0123456789ABCDEF";
	/**
	 * Thirty F's, enough to fill any shorter plaintext up to the fixed 30 hex digits.
	 */
	private static final String PADDING = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	private static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyyMMddHHmm");
	/**
	 * Day count appended to test keys; fromHex turns "30" into the byte 0x30, which
	 * bytesToStringValue reads back as 30 days.
	 */
	private static final String EXPIRY_DATE = "30";
    private static final String ALGORITHM = "DESede";  
  
    /**
     * DESedeKeySpec takes the first 24 bytes of the UTF-8 key text and throws InvalidKeyException
     * if there are fewer.
     */
    private Cipher createCipher(int mode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORM);
		// create a key
    	byte[] keyValue = MASTERKEY.getBytes("UTF-8");
 
    	DESedeKeySpec keySpec = new DESedeKeySpec(keyValue);
    	SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
 
    	cipher.init(mode, key);
	
		return cipher;
	}
	
    public String KTNFC_encrypt(String packageName, boolean isEncoding) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException
    {
    	Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
    	
    	String plain = transformPackage(packageName);
    	
    	// testAuthkeyIssue throws StringIndexOutOfBoundsException when the caller hex has fewer
    	// than two digits, which happens when the name ends with a dot.
    	if (!isEncoding)
    	{
    		// issue a time-limited test authkey instead of a real one
    		plain = testAuthkeyIssue(plain);
    	}
    	
    	// Example: "com.example.app" gives "617070", six digits, padded with 24 F's to 30; longer
    	// hex is cut to 30, so every plaintext is 15 bytes.
    	if (plain.length() < 30)
    		plain = (plain + PADDING).substring(0, 30);
    	if (plain.length() > 30)
    		plain = plain.substring(0, 30);

    	byte[] plainValue = fromHex(plain);
    	
    	// perform encryption
        byte[] encrypted = cipher.doFinal(plainValue);
 
        return toHex(encrypted);
    }
    
    /**
     * Without a dot, lastIndexOf gives -1 and the whole name is used; getBytes uses the platform
     * default charset.
     */
    private String transformPackage(String packageName)
    {
		int pos = packageName.lastIndexOf(".");
		return toHex( packageName.substring(pos + 1, packageName.length()).getBytes() );
    }
    
    /**
     * Reverses the encryption step, taking hex in and returning the plaintext as hex; any decoding
     * or decryption failure surfaces as an exception that KTNFC_isValidAuthkey catches.
     */
    private String decrypt(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException
    {
    	Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
    	
    	byte[] encryptedValue = fromHex(encrypted);
 
    	// perform decryption
        byte[] decrypted = cipher.doFinal(encryptedValue);
 
        return toHex(decrypted);
    }    
	
	// Test authkey: "FF" + first caller id byte + registration time + expiry days
	private String testAuthkeyIssue(String callerId) throws StringIndexOutOfBoundsException
	{   
		// Layout: "FF", the caller's first byte as two digits, twelve timestamp digits and two day
		// digits, 18 digits before padding.
		return "FF" + callerId.substring(0, 2) + PARSER.format(new Date()) + EXPIRY_DATE;
	}
	
    public boolean KTNFC_isValidAuthkey(String packageName, String encrypted)
    {
    	boolean result = false;
		String plain_caller, plain_data;
    	
		if ((packageName == null) || (encrypted == null)) return false;
		
    	// Any exception from decoding, decryption or the substring checks counts as an invalid key
    	// and yields false.
    	try
    	{
    		plain_caller = transformPackage(packageName);
			plain_data = decrypt(encrypted);
			
			// Caller hex of up to 30 digits must prefix the padded plaintext; a longer caller was
			// cut to 30 at issue, so then the plaintext must prefix the caller. Case is ignored.
			if (plain_caller.length() <= 30) {
				if (plain_data.toUpperCase().startsWith(plain_caller.toUpperCase()))
					result = true;
			}
			else {
				if (plain_caller.toUpperCase().startsWith(plain_data.toUpperCase()))
					result = true;
			}
			
	    	if (result)
	    		return true;
	    	
	    	// test authkey that has not expired yet
	    	if (isExpiredId(plain_data, plain_caller))
	    		return true;
		} catch (Exception e)
		{
			// invalid authkey
		}
    	
		return false;
    }
    
    // Test authkey check: "FF" prefix and matching caller id byte
    private boolean isExpiredId(String plain_data, String plain_caller)
    {
    	// Digits 2 to 4 of the plaintext hold the caller byte stored at issue; true here means the
    	// test key is still valid.
    	if ((plain_data.toUpperCase().startsWith("FF")) && 
    			(plain_caller.toUpperCase().startsWith(plain_data.substring(2, 4).toUpperCase())))
    	{
    		return isExpiredCheck(plain_data);
    	}else
    	{
    		return false;
    	}
    }
    
    private boolean isExpiredCheck(String plain_data)
    {
    	// Timestamp digits decode as BCD: the pair "24" becomes byte 0x24, later read back as 24.
    	byte[] encryptedValue = this.fromHex(plain_data);
    	int pos = 0;
    	
    	// -1 is the byte 0xFF, the test-key marker.
    	if (encryptedValue[pos++] == -1) {
    		// skip caller id byte
    		pos++;
    		int year = bytesToStringValue(encryptedValue[pos++]) *100 +bytesToStringValue(encryptedValue[pos++]);
    		int month = bytesToStringValue(encryptedValue[pos++]);
    		int day = bytesToStringValue(encryptedValue[pos++]);
    		
    		int hour = bytesToStringValue(encryptedValue[pos++]);
    		int minute = bytesToStringValue(encryptedValue[pos++]);
    		long expire_Days = bytesToStringValue(encryptedValue[pos++]);
    		
    		// Both dates use the same Date constructor with zero-based months (month-1 here,
    		// Calendar.MONTH below), so they compare on the same basis.
    		Date RegDate = new Date(year, month-1, day, hour, minute);
    		
    		// 86,400,000 ms fits in an int; the multiplication with expire_Days is done in long.
    		long oneDay = 1000 * 60 * 60 * 24;
    		long Days = RegDate.getTime() + (expire_Days * oneDay);
    		
    		Date dDay = new Date(Days);
    		
    		Calendar calendar = Calendar.getInstance();
    		
    		Date curr = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    		
    		// The key stays valid up to the registration minute plus the day count, e.g. 30 days
    		// later at that same minute.
    		if (curr.after(dDay)) return false;
    		
    		return true;
    	}
		return false;
    }
    
    // reads a BCD-coded byte as its decimal value
    private int bytesToStringValue(byte bytes)
    {
    	// %x prints a BCD byte's hex digits, which are its decimal digits, so parseLong reads them
    	// in base 10; a letter digit throws NumberFormatException.
    	String v = String.format("%x", bytes);
    	return (int)Long.parseLong(v);
    }
	  
  
	private static String toHex(byte val)
	{
		int v = val;
		// Masking the sign-extended int to one nibble makes -1 give "FF".
		return "" +  CHARS.charAt((v >> 4) & 0x000000F) + CHARS.charAt(v & 0x000000F);
	}
	
	private static String toHex(byte[] vals)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<vals.length; i++) {
		  sb.append(toHex(vals[i]));
		}
		return sb.toString();
	}  
	
	private static byte[] fromHex(String hex)
	{
		if (hex.length()%2 != 0) throw new IllegalStateException("The length of hex should be even number");
		// Uppercasing first lets hexVal accept lowercase digits.
		String s = hex.toUpperCase();
		byte[] ret = new byte[s.length()/2];
		for (int i=0; i<ret.length; i++) {
			  char ch = s.charAt(i*2);
			  char cl = s.charAt(i*2+1);
			  ret[i] = (byte)( (hexVal(ch)<<4) | (hexVal(cl)) );
		}
		return ret;
	}
	
	private static int hexVal(char c)
	{
		if (c>='0' && c<='9') return c-'0';
		if (c>='A' && c<='F') return c-'A'+10;
			
		throw new IllegalStateException("Invalid hex value");
	}
}
