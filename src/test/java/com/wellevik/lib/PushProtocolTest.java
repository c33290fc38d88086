/*
 * Tests push client wire handling on byte arrays built in the tests: an encrypted load-balancer
 * reply read by _SPStreamIn, the mapping of socket errors to a longer retry period, and
 * registration replies parsed by MqttRegiResp. The little-endian layouts are laid out by two
 * helpers, and the tests compare the parsed fields with the values written.
 */
package com.wellevik.lib;

import com.torroro.mqtt.MqttException;
import com.torroro.mqtt.MqttRegiResp;
import com.wellevik.lib.lb.SPLBData;
import com.wellevik.lib.lb._SPStreamIn;
import com.wellevik.lib.util.NativeUtil;
import com.wellevik.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PushProtocolTest {

	/**
	 * A 16-byte little-endian reply: length 16, type 1, the given result byte, address 0x7F000001,
	 * port 15001, time range 3, then four version bytes. It is encrypted with the fixed key, as
	 * the stream reader expects to find it.
	 */
	private static byte[] lbReply(int result) throws Exception {
		ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		reply.putShort((short) 16).put((byte) 1).put((byte) result).putInt(0x7F000001)
				.putShort((short) 15001).putShort((short) 3).put(new byte[] { 1, 5, 1, 6 });
		return NativeUtil.encrypt(NativeUtil.getFixedKey(), reply.array(), 16);
	}

	@Test
	public void loadBalancerReplyIsDecryptedAndRead() throws Exception {
		SPLBData reply = new _SPStreamIn(new ByteArrayInputStream(lbReply(0))).sread();

		assertEquals(16, reply.mPacketLength);
		assertEquals(1, reply.mPacketType);
		assertEquals(0, reply.mResult);
		assertEquals(0x7F000001, reply.mServerIp);
		assertEquals(15001, reply.mServerPort);
		assertEquals(3, reply.mTimeRange);
		// The minor version read is the last of the four version bytes, 6.
		assertEquals(6, reply.mLatestLibVerMinor);
	}

	@Test
	public void loadBalancerFramesOtherThanItsOwnAreRefused() throws Exception {
		byte[] frame = lbReply(0);
		// Once one byte of the encrypted frame is overwritten, sread must refuse the frame with
		// the exact message checked below.
		frame[5] = 0x5F;
		try {
			new _SPStreamIn(new ByteArrayInputStream(frame)).sread();
			fail("not a load balancer frame");
		} catch (IOException expected) {
			assertEquals("packet is not a lb data", expected.getMessage());
		}

		try {
			// Only 12 of the 16 bytes are offered, so the read runs out of input inside the frame.
			new _SPStreamIn(new ByteArrayInputStream(java.util.Arrays.copyOf(lbReply(0), 12))).sread();
			fail("truncated frame");
		} catch (IOException expected) {
			// EOF inside the frame
		}
	}

	@Test
	public void hostErrorsRaiseTheRetryPeriod() {
		// Refused connections and unreachable hosts count as host errors. Any other
		// SocketException, such as a reset, gives -1.
		assertEquals(Util.HOST_ERROR, Util.mustIncConnectPeriod(new ConnectException("Connection refused")));
		assertEquals(Util.HOST_ERROR, Util.mustIncConnectPeriod(new NoRouteToHostException("No route to host")));
		assertEquals(-1, Util.mustIncConnectPeriod(new SocketException("Connection reset")));
	}

	/**
	 * Layout: two zero bytes, the return code byte, a little-endian two-byte id length, then the
	 * id bytes, so the total is 5 plus the id length.
	 */
	private static byte[] regiResp(int code, byte[] id) {
		ByteBuffer data = ByteBuffer.allocate(5 + id.length).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) 0).put((byte) code).putShort((short) id.length).put(id);
		return data.array();
	}

	@Test
	public void registrationReplyCarriesItsCodeAndId() throws Exception {
		// The 16-byte id makes a 21-byte array, which is the length passed.
		MqttRegiResp reply = new MqttRegiResp(regiResp(4, "kr.co.alrotor.ts".getBytes()), 21);
		assertEquals(4, reply.returnCode);
		assertArrayEquals("kr.co.alrotor.ts".getBytes(), reply.regId);

		// Code 9 with a one-byte id, and code 0 with an empty id, must each throw MqttException;
		// each is passed its full array length, 6 and 5.
		for (byte[] bad : new byte[][] { regiResp(9, "x".getBytes()), regiResp(0, new byte[0]) }) {
			try {
				new MqttRegiResp(bad, bad.length);
				fail("code above 8 or an empty id");
			} catch (MqttException expected) {
				// refused
			}
		}
	}
}
