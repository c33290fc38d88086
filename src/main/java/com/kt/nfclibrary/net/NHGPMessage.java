/*
 * Models a protocol message as a fixed 32-byte binary header plus XML body text. Setters write at
 * fixed offsets, big-endian: bytes 0–7 hold the version text, 8–9 the session id, 10–11 the
 * keep-alive timeout and 12–15 the transaction id. Bytes 16–31 are not written here.
 */
package com.kt.nfclibrary.net;

public class NHGPMessage
{
	public final static int NHGP_HEADER_SIZE = 32;
	
	protected byte[] header;
	protected int length;
	protected String xmlString;
	
	public byte[] getHeader() { return header; }
	public int getLength() { return length; }
	public String getXmlString() { return xmlString; }
	
	public NHGPMessage() {
		header = new byte[NHGP_HEADER_SIZE];
		header[0] = 'N';
		header[1] = 'H';
		header[2] = 'G';
		header[3] = 'P';
		header[4] = '/';
		header[5] = '1';
		header[6] = '.';
		header[7] = '0';
		// With header[11] left at 0, the default keep-alive field reads 0x0100, which is 256.
		header[10] = 0x01;
	}
	
	/**
	 * Decodes the 8 bytes with the platform default charset.
	 */
	public	String getVersion() { return new String(header, 0, 8); }
	
	public void	setVersion(String version) {
		// Ignored unless the encoded text is exactly 8 bytes: "NHGP/2.0" is written, "NHGP/10.0"
		// is dropped silently.
		byte[] versionData = version.getBytes();
		if (versionData.length == 8)
			System.arraycopy(versionData, 0, header, 0, 8);
	}
	
	/**
	 * Masking stops sign extension, so bytes 0x12 and 0x34 read as 4660; setSessionId keeps only
	 * the low 16 bits of larger ids.
	 */
	public int getSessionId() { return (header[8] & 0xFF) << 8 | (header[9] & 0xFF); }
	
	public void setSessionId(int id) {
		header[8] = (byte)((id >> 8) & 0xFF);
		header[9] = (byte)(id & 0xFF);
	}

	public void setKeepAliveTimeout(char time) {
		header[10] = (byte)((time >> 8) & 0xFF);
		header[11] = (byte)(time & 0xFF);
	}
	
	public void setTransactionId(int id) {
		header[12] = (byte)((id >> 24) & 0xFF);
		header[13] = (byte)((id >> 16) & 0xFF);
		header[14] = (byte)((id >> 8) & 0xFF);
		header[15] = (byte)(id & 0xFF);
	}
	
	/**
	 * Null gives "". The five XML special characters are escaped, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	protected String toXMLString(String str)
	{
		if (str == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		int len = str.length();
		
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		
		return sb.toString();
	}
}
