package com.kt.nfclibrary.vcard;

/**
 * Thrown when a vCARD cannot be parsed.
 *
 */
public class VCardException extends Exception {
	/**
	 * Serial Version
	 */
	private static final long serialVersionUID = -6928632327228288585L;
	public VCardException() {}
	public VCardException(String msg) {
		super(msg);
	}
}
