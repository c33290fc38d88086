/*
 * Reader over an in-memory string that supports only line-by-line reading through readLine; close
 * does nothing and read(char[], int, int) always throws, so nothing that reads through that method
 * can use it.
 */
package com.kt.nfclibrary.vcard;

import java.io.IOException;
import java.io.Reader;

class CustomBufferedReader extends Reader {

	private String str;
	private int offset;
	private int len;

	/**
	 * @param str
	 */
	public CustomBufferedReader(String str) {
		this.str = str;
		if (this.str != null) {
			len = str.length();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Reader#close()
	 */
	@Override
	public void close() throws IOException {
	}

	/* Lines end at CR, CR+LF or LF. */
	public String readLine() throws IOException {
		// offset marks the start of the next unread line. For "a\r\nb\n\nc" calls return "a", "b",
		// "", "c", then null; a null string always gives null.
		String val = null;
		if (str != null) {
			int i;
			for (i = offset; i < len; i++) {
				char c = str.charAt(i);
				if (c == '\r' || c == '\n') {
					val = str.substring(offset, i);
					offset = i + 1;
					if (c == '\r' && offset < len && str.charAt(offset) == '\n') {
						offset++;
					}
					return val;
				}
			}
			// Text after the last line break is returned once as the final line.
			if (offset < len) {
				val = str.substring(offset);
				offset = len;
			}
		}
		return val;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Reader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		throw new IOException("Not implemented");
	}

}
