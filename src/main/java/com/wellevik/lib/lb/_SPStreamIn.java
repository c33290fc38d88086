/*
 * Reads one encrypted response frame and turns it into an SPLBData. A six-byte header gives a
 * little-endian payload length and a two-byte marker, the rest of the payload is read, and the
 * full frame is decrypted with NativeUtil using its fixed key. The decrypted bytes are parsed
 * little-endian into the response fields and logged.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.PLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class _SPStreamIn extends SPUtil {

	private DataInputStream mInStream = null;
	
	public _SPStreamIn(InputStream in) {
		PLog.d("_SPStreamIn::_SPStreamIn()");
		mInStream = new DataInputStream(in);
	}
	
	public SPLBData sread() throws IOException {
		PLog.d("####### _SPStreamIn::sread() ######################");

		// read header...
		byte[] header = new byte[6];
		// Returns 6, or -1 on end of stream or a socket error.
		int readCount = readBySize(mInStream, header, header.length);
		if (readCount < 0) throw new IOException("DataInputStream.read returned -1");
		PLog.d("*** read header.(" + readCount + ")");

		ByteBuffer headerBuffer = ByteBuffer.allocate(6);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
		headerBuffer.put(header);
		((Buffer) headerBuffer).position(0);
		
		// 헤더의 암호화된 데이터 길이값을 읽었다.
		int length = headerBuffer.getInt();
		PLog.d("recv encrypt data length : " + length);
		// The lower bound keeps length-2 non-negative and the upper bound keeps length+4 from
		// overflowing.
		if (length < 2 || length > Integer.MAX_VALUE - 4)
			throw new IOException("invalid lb data length : " + length);
		
		// 헤더의 시작 2바이트는 '<'와 '^'로 구성되어 있어야 한다.
		byte id1 = headerBuffer.get();
		byte id2 = headerBuffer.get();
		if (id1 != 0x3C || id2 != 0x5E) 
			throw new IOException("packet is not a lb data");
		
		// 구조체 사이즈로 버퍼를 할당하여 읽어온다.
		PLog.d("Read data...");
		// Reads in chunks, so memory grows with the bytes actually received rather than the
		// claimed length.
		byte[] remainder = readRemainder(mInStream, length-2); // 이미 읽은 2byte제외
		PLog.d("Read data completed.");
		
		// 읽은 데이터 전체 길이 = 길이값 + 4byte(길이 필드).
		ByteBuffer totalBuffer = ByteBuffer.allocate(length+4);
		totalBuffer.order(ByteOrder.LITTLE_ENDIAN);
		totalBuffer.put(headerBuffer.array());
		totalBuffer.put(remainder);
		
		byte[] result = totalBuffer.array();
		
		try {
			// The whole frame, header included, goes to decryption.
			result = NativeUtil.decrypt(NativeUtil.getFixedKey(), result, result.length);
			if(result == null || result.length <= 0) {
				throw new IOException("native decrypt function.");
			}
			PLog.d("packet decryption success. total length >> " + result.length);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, a null or empty result included, becomes an IOException; the original
			// cause is only printed.
			throw new IOException("packet decryption fail.");
		}
		
		SPLBData packet = new SPLBData();
		
		// 복호화가 끝났다. 이제 실제 데이타가 필요하다. 
		ByteBuffer recvBuffer = ByteBuffer.allocate(result.length);
		recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
		recvBuffer.put(result);
		((Buffer) recvBuffer).position(0);

		packet.mPacketLength = recvBuffer.getShort();
		packet.mPacketType = recvBuffer.get();

		packet.mResult = recvBuffer.get();
		packet.mServerIp = recvBuffer.getInt();
		packet.mServerPort = recvBuffer.getShort();
		packet.mTimeRange = recvBuffer.getShort();
		packet.mLatestAntVerMajor = recvBuffer.get();
		packet.mLatestAntVerMinor = recvBuffer.get();
		packet.mLatestLibVerMajor = recvBuffer.get();
		packet.mLatestLibVerMinor = recvBuffer.get();

		packetLog(packet);

		return packet;
	}
	
	/**
	 * Throws EOFException if the stream ends before size bytes arrive; a size of zero returns an
	 * empty array.
	 */
	private byte[] readRemainder(InputStream in, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[4096];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Loops until size bytes are read; returns -1 on end of stream or SocketException.
	 * SocketTimeoutException is not a SocketException, so a timeout propagates.
	 */
	private int readBySize(InputStream in, byte[] data, int size)
			throws IOException {
		
		PLog.d("_SPStreamIn::readBySize() size > " + size);
		int totalCnt = 0;
		try {
			int readCnt = in.read(data, 0, size);
			if (readCnt != -1) {
				totalCnt += readCnt;
			} else {
				return -1;
			}

			while (totalCnt != size) {
				readCnt = in.read(data, totalCnt, size - totalCnt);
				if (readCnt != -1) {
					totalCnt += readCnt;
				} else {
					return -1;
				}
			}
		} catch (SocketException e) {
			return -1;
		} catch (IOException e) {
			throw e;
		}
		return totalCnt;
	}
	
	/**
	 * Closing the data stream also closes the underlying socket stream.
	 */
	public void close() throws IOException {
		PLog.d("_SPStreamIn::close");
		mInStream.close();
	}

}
