/*
 * Encrypts and decrypts byte arrays with AES, hashes phone numbers with SHA-256 into uppercase
 * hex, and converts between bytes and hex text. encrypt and decrypt both go through crypt, which
 * builds a 16-byte key from the optional extra key and hands it to createCipher. A round trip
 * therefore succeeds only when both sides pass the same first 16 extra-key bytes. getHash and
 * getSHA256Hash rewrite a leading "+82" or "82" as "0" before hashing, so "+82123" and "0123" give
 * the same digest.
 */
package com.kt.nfclibrary.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoService {
	public static final String CHARS = "0123456789ABCDEF";

	private Cipher createCipher(int mode, byte[] key) throws UnsupportedEncodingException, InvalidKeyException,
															 InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, 
															 InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		// PKCS5 padding always adds at least one byte, so output is rounded up to the next
		// multiple of 16: 20 input bytes give 32, and 16 bytes also give 32.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		c.init(mode, keySpec);
		
		return c;
	}
	
	private byte[] crypt(int mode, byte[] extraKey, byte[] src) throws UnsupportedEncodingException, InvalidKeyException,
															   InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
															   InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		// The key is always 16 bytes, which makes this AES-128 whatever the extra key's length.
		byte[] key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
								  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		// mix the optional extra key into the base key
		if (extraKey != null)
			for (int i = 0; i < extraKey.length && i < key.length; i++)
				key[i] = (byte)(key[i] ^ extraKey[i]);
		
		Cipher c = createCipher(mode, key);
		
		// When decrypting with a different extra key or altered data, the failure usually shows up
		// here as BadPaddingException.
		byte[] ret = c.doFinal(src);
		
		return ret;
	}
	
	public byte[] encrypt(byte[] data, byte[] extraKey) throws UnsupportedEncodingException, InvalidKeyException,
															   InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
															   InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, extraKey, data);
		return encrypted;
	}
	
	public byte[] decrypt(byte[] encrypted, byte[] extraKey) throws UnsupportedEncodingException, InvalidKeyException, 
																	InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, 
																	InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		byte[] decrypted = crypt(Cipher.DECRYPT_MODE, extraKey, encrypted);
		return decrypted;
	}
	
	/**
	 * A null number hashes a fixed default string instead. Only the two prefixes are rewritten;
	 * any other text, including spaces or dashes, is hashed as given.
	 */
	public String getHash(String cn) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		String phoneNum;
		
		if (cn == null) {
			phoneNum = "01000000000";
		} else {
			if (cn.startsWith("+82"))
				phoneNum = "0" + cn.substring(3);
			else if (cn.startsWith("82"))
				phoneNum = "0" + cn.substring(2);
			else
				phoneNum = cn;
		}
		
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.reset();
		byte[] data = sha.digest(phoneNum.getBytes("UTF-8"));
		
		// SHA-256 gives 32 bytes, so the result is always 64 hex characters.
		return toHex(data);
	}
	
	/**
	 * Uses the device's own line number and normalizes it the same way as getHash, but returns
	 * null instead of a default when the number is unavailable.
	 */
	public String getSHA256Hash(Context c) throws NoSuchAlgorithmException, UnsupportedEncodingException
 	{
		TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = tm.getLine1Number();
		if (phoneNum == null)
			return null;
		String nativePhone;
		if (phoneNum.startsWith("+82"))
			nativePhone = "0" + phoneNum.substring(3);
		else if (phoneNum.startsWith("82"))
			nativePhone = "0" + phoneNum.substring(2);
		else
			nativePhone = phoneNum;
		
    	MessageDigest sha = MessageDigest.getInstance("SHA-256");
    	sha.reset();
    	byte[] data = sha.digest(nativePhone.getBytes("UTF-8"));
		
		return toHex(data);
	}
	
	/**
	 * Sign extension of a negative byte does no harm because both nibbles are masked: (byte)0xA5
	 * becomes v = -91, (v >> 4) & 0x0F = 0xA and v & 0x0F = 5, giving "A5".
	 */
	public static String toHex(byte val) {
		int v = val;
		return "" + CHARS.charAt((v >> 4) & 0x0F) + CHARS.charAt(v & 0x0F);
	}

	/**
	 * An empty array gives "".
	 */
	public static String toHex(byte[] vals) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < vals.length; i++)
			sb.append(toHex(vals[i]));
		return sb.toString();
	}

	/**
	 * Lowercase input is accepted because it is upper-cased first: "0a1F" gives {0x0A, 0x1F}. An
	 * empty string gives an empty array; odd length or any non-hex character throws
	 * IllegalStateException.
	 */
	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalStateException("The length of hex should be even number");

		String s = hex.toUpperCase();
		byte[] ret = new byte[s.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			char ch = s.charAt(i * 2);
			char cl = s.charAt(i * 2 + 1);
			ret[i] = (byte)((hexVal(ch) << 4) | hexVal(cl));
		}

		return ret;
	}

	/**
	 * Only uppercase letters are checked, which is enough because fromHex upper-cases before
	 * calling this.
	 */
	private static int hexVal(char c) {
		if (c >= '0' && c <= '9')
			return (int)(c - '0');
		if (c >= 'A' && c <= 'F')
			return (int)(c - 'A' + 10);
		throw new IllegalStateException("Invalid hex value");
	}		
}
