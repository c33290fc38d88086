package com.wellevik.lib.util;

import android.util.Base64;

/**
 * Base64 (RFC 2045) decoding of character data.
 */
public class Base64Coder {

	/**
	 * @throws IllegalArgumentException if the characters are not valid Base64
	 */
	public static byte[] decode(char[] in) {
		return Base64.decode(new String(in), Base64.DEFAULT);
	}
}
