package com.wellevik.lib.ipc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request or reply on the library's local IPC socket: a keyword naming the command and its
 * data, each sent as a length-prefixed UTF-8 string.
 */
public class Packet {
	public String m_keyword = "";
	public String m_data = "";

	/**
	 * Writes keyword and data and flushes, so a buffered stream sends at once.
	 */
	public void Send(OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeUTF(m_keyword);
		dos.writeUTF(m_data);
		dos.flush();
	}

	/**
	 * Reads one packet into this object; -1 when the peer closed the stream first.
	 */
	public int Receive(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		try {
			m_keyword = dis.readUTF();
			m_data = dis.readUTF();
		} catch (EOFException e) {
			return -1;
		}
		return 0;
	}
}
