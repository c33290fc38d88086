package com.kt.nfclibrary.net;

/**
 * A hub reply that reports an error or cannot be read.
 */
public class NHGPException extends Exception {
	private static final long serialVersionUID = 1L;

	public NHGPException(String msg) {
		super(msg);
	}
}
