/*
 * Builds a push-info request and opens its socket in the constructor, so a constructed object is
 * already connected. request() sends this object and blocks for one response, wrapping the parsed
 * data in a Response. If sending or receiving fails, the socket is closed and dropped before the
 * exception is rethrown; callers still use close() or shutdown() for the normal end.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.PreSettings;
import com.wellevik.lib.util.PLog;

import java.io.IOException;

public class SPLBRequest extends SPLBData {

	private _SPSock mSock;

	/**
	 * Inner class, so each Response is tied to the request that created it; it keeps only the
	 * copied shared and response fields.
	 */
	public class Response extends SPLBData {
		public Response(SPLBData recvPacket) {
			super(recvPacket);
			PLog.d("SPLBRequest::Response()");
		}
	}

	public SPLBRequest(String deviceId, byte agentType) throws Exception {
		PLog.d("SPLBRequest::SPLBRequest()");

		mPacketType = PKT_TYPE_REQ_PUSH_INFO;
		mAgentType = agentType;

		if (agentType == SPLBData.AGENT_TYPE_APPLICATION) {
			mMajorVersion = PreSettings.AGENT_VER_MAJOR;
			mMinorVersion = PreSettings.AGENT_VER_MINOR;
		} else {
			mMajorVersion = PreSettings.LIB_VER_MAJOR;
			mMinorVersion = PreSettings.LIB_VER_MINOR;
		}
		// Byte count in the platform default charset, while _SPStreamOut encodes as EUC-KR into
		// exactly this many bytes.
		mDeviceIdLength = (byte) deviceId.getBytes().length;
		mDeviceId = deviceId;
		// Example: a 10-byte id gives 7 + 10 = 17.
		mPacketLength = (short) (REQPKT_HEADER_LENGTH + mDeviceIdLength);

		// Connecting here means a refused or timed-out connection makes the constructor throw.
		mSock = new _SPSock(PreSettings.LB_SERVER_HOSTNAME, PreSettings.LB_SERVER_PORT);
	}

	public Response request() throws Exception {
		
		PLog.d("SPLBRequest::request()");
		try {
			mSock.write(this);
		} catch (Exception e) {
			onError();
			throw e;
		}
		SPLBData recvPacket;
		try {
			recvPacket = mSock.read();
		} catch (Exception e) {
			onError();
			throw e;
		}
		return new Response(recvPacket);
	}

	public void close() throws IOException {
		PLog.d("SPLBRequest::close()");
		if (mSock != null) mSock.close();
		mSock = null;
	}

	/**
	 * Half-closes both directions but leaves the socket open, so close() is still needed
	 * afterwards.
	 */
	public void shutdown() throws IOException {
		PLog.d("SPLBRequest::shutdown()");
		if (mSock != null) mSock.shutdownOutput();
		if (mSock != null) mSock.shutdownInput();
	}

	private void onError() {
		PLog.d("SPLBRequest::onError()");
		if (mSock != null && mSock.isClosed() == false) {
			try {
				mSock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSock = null;
		}
	}
}
