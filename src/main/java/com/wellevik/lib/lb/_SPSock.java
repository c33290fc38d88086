/*
 * Wraps a TCP socket that connects in its constructor and then carries packets through a writer
 * and a reader built on its streams. write() and read() delegate to those wrappers, and close()
 * closes the socket before closing the wrappers.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.PreSettings;
import com.wellevik.lib.util.PLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class _SPSock extends Socket {

	private _SPStreamOut mOutStream = null;
	private _SPStreamIn mInStream = null;

	public _SPSock(String host, int port) throws Exception {
		PLog.d("_SPSock::_SPSock() : " + host + ", " + port);

		// The host name is resolved here; getAddress() is null when resolution fails, so the
		// constructor fails before any connect attempt.
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		String ip = socketAddress.getAddress().getHostAddress();

		PLog.d("_SPSock: remote ip address >> " + ip);
		super.connect(socketAddress, PreSettings.SOCKET_CONN_TIMEOUT);
		// Each blocking read waits at most this timeout and then throws SocketTimeoutException.
		super.setSoTimeout(PreSettings.SOCKET_READ_TIMEOUT);

		// The wrappers are built only after connecting, since a socket's streams are not available
		// until it is connected.
		newDataStream();
	}

	private void newDataStream() throws Exception {
		PLog.d("_SPSock::newDataStream()");
		mOutStream = new _SPStreamOut(super.getOutputStream());
		mInStream = new _SPStreamIn(super.getInputStream());
	}

	public void write(SPLBData packet) throws Exception {
		PLog.d("_SPSock::write("+packet+")");
		// The wrappers are cleared by close(), so writing or reading after close throws
		// IOException.
		if (mOutStream == null) {
			throw new IOException("DataOutputStream is null");
		}
		mOutStream.swrite(packet);
	}

	public SPLBData read() throws Exception {
		PLog.d("_SPSock::readLB()");
		if (mInStream == null) {
			throw new IOException("DataInputStream is null");
		}
		return mInStream.sread();
	}

	@Override
	public void close() throws IOException {
		PLog.d("_SPSock::close()");
		// Closing a socket stream closes its socket again; that second call has nothing to do.
		if (isClosed()) return;
		super.close();

		// Closing the wrappers closes the socket streams, which re-enter close() and return at the
		// isClosed check.
		closeDataStream();
	}

	private void closeDataStream() throws IOException {
		PLog.d("_SPSock::closeDataStream()");
		if (mOutStream != null) {
			mOutStream.close();
			mOutStream = null;
		}
		if (mInStream != null) {
			mInStream.close();
			mInStream = null;
		}
	}
}
