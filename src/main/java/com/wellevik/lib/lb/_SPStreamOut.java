/*
 * Serializes a request packet into a buffer of exactly its packet length, encrypts the whole
 * buffer with NativeUtil using its fixed key, and writes the encrypted bytes to the socket. The
 * first four encrypted bytes are logged as the length a reader would see.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.PLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class _SPStreamOut extends SPUtil {

	private DataOutputStream mOutputStream = null;
	
	public _SPStreamOut(OutputStream out) {
		PLog.d("_SPStreamOut::_SPStreamOut()");
		mOutputStream = new DataOutputStream(out);		
	}
	
	public void swrite(SPLBData packet) throws IOException {
		
		PLog.d("####### _SPStreamOut::swrite() ######################");
		packetLog(packet);
		
		// The device id field has exactly mDeviceIdLength bytes; toData truncates or zero-pads the
		// EUC-KR bytes to fit.
		byte[] pDeviceId = new byte[packet.mDeviceIdLength];
		
		// A packet length smaller than 7 plus the id length makes the puts below throw
		// BufferOverflowException.
		ByteBuffer sendBuffer = ByteBuffer.allocate(packet.mPacketLength);
		sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Reversing in a little-endian buffer writes the length big-endian, e.g. 17 becomes 00 11;
		// the remaining fields are single bytes, so order does not affect them.
		sendBuffer.putShort(Short.reverseBytes(packet.mPacketLength));
		sendBuffer.put(packet.mPacketType);
		sendBuffer.put(packet.mAgentType);
		sendBuffer.put(packet.mMajorVersion);
		sendBuffer.put(packet.mMinorVersion);
		sendBuffer.put(packet.mDeviceIdLength);
		toData(pDeviceId, packet.mDeviceId);
		sendBuffer.put(pDeviceId);
		
		byte[] result = sendBuffer.array();
		
		try {
			result = NativeUtil.encrypt(NativeUtil.getFixedKey(), result, result.length);
			if(result == null || result.length <= 0) {
				throw new IOException("native encrypt function.");
			}
			PLog.d("packet encryption success. total length >> " + result.length);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("packet encryption fail.");
		}
		
		ByteBuffer encryptLengthBuffer = ByteBuffer.allocate(6);
		encryptLengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Needs at least six encrypted bytes; only the first four are read back, as a
		// little-endian int.
		encryptLengthBuffer.put(result, 0, 6);
		((Buffer) encryptLengthBuffer).position(0);
		PLog.d("send encrypt data length : " + encryptLengthBuffer.getInt());
		
		mOutputStream.write(result, 0, result.length);
		// Flushing sends the bytes before the caller blocks waiting for the response.
		mOutputStream.flush();
	}
	
	public void close() throws IOException {
		PLog.d("_SPStreamOut::close");
		mOutputStream.close();
	}

}
