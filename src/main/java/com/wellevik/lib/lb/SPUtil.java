/*
 * Converts strings to and from zero-padded fixed-size EUC-KR byte fields and logs packet contents.
 * _SPStreamIn and _SPStreamOut extend this class so they call these helpers without qualification.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.util.PLog;

import java.io.UnsupportedEncodingException;

/**
 * String을 byte배열로 바꾸거나, byte배열을 String으로 바꾸는 함수를 제공합니다.<br>
 */
public class SPUtil {

	/**
	 * String을 byte배열로 변환합니다.
	 * 
	 * @param arryByte
	 *            변환된 byte 데이터가 저장되는 배열
	 * @param value
	 *            배열에 저장할 String
	 */
	public static void toData(byte[] arryByte, String value) {
		byte[] b;
		try {
			// A null string is written as an all-zero field.
			if (value == null)
				value = "";
			b = value.getBytes("EUC_KR");
			if (b == null)
				return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int len = 0;
		// Copies the shorter of the two lengths: a longer string is truncated and a shorter one
		// zero-padded, e.g. "abc" into 5 bytes gives 61 62 63 00 00.
		if (arryByte.length >= b.length)
			len = b.length;
		else
			len = arryByte.length;

		for (int i = 0; i < len; i++) {
			arryByte[i] = b[i];
		}
		for (int i = len; i < arryByte.length; i++) {
			arryByte[i] = 0;
		}
	}

	/**
	 * Byte배열을 String으로 변환합니다.
	 * 
	 * @param arryByte
	 *            변환하고자 하는 Byte배열
	 * @return 변환된 String
	 */
	public static String toString(byte[] arryByte) {

		String result = "";

		if (arryByte == null || arryByte.length == 0) {
			return result;
		}

		try {
			int length = 0;

			// Stops at the first zero byte, so {0x41, 0x42, 0, 0x43} gives "AB"; without a zero
			// the whole array is decoded.
			while (length < arryByte.length && arryByte[length] != 0) {
				length++;
			}
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = arryByte[i];

			}
			result = new String(data, "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 패킷 정보를 로그로 출력합니다.
	 * 
	 * @param packet
	 *            출력 패킷
	 */
	public static void packetLog(SPLBData packet) {
		PLog.d("############ LB PACKET LOG #############");
		PLog.d("LB: PacketLength       : " + packet.mPacketLength);
		PLog.d("LB: PacketType         : " + packet.mPacketType);
		// Only the request type prints the request fields; any other type value, including unknown
		// ones, prints the response fields.
		if (packet.mPacketType == SPLBData.PKT_TYPE_REQ_PUSH_INFO) {
			PLog.d("LB: AgentType          : " + packet.mAgentType);
			PLog.d("LB: MajorVer           : " + packet.mMajorVersion);
			PLog.d("LB: MinorVer           : " + packet.mMinorVersion);
			PLog.d("LB: DeviceIdLength     : " + packet.mDeviceIdLength);
			PLog.d("LB: DeviceId           : " + packet.mDeviceId);
		} else {
			PLog.d("LB: Result             : " + packet.mResult);
			PLog.d("LB: Server IP          : " + packet.mServerIp);
			PLog.d("LB: Server PORT        : " + packet.mServerPort);
			PLog.d("LB: TimeRange          : " + packet.mTimeRange);
			PLog.d("LB: LatestAntVerMajor  : " + packet.mLatestAntVerMajor);
			PLog.d("LB: LatestAntVerMinor  : " + packet.mLatestAntVerMinor);
			PLog.d("LB: LatestLibVerMajor  : " + packet.mLatestLibVerMajor);
			PLog.d("LB: LatestLibVerMinor  : " + packet.mLatestLibVerMinor);
		}
		PLog.d("########################################");
	}
}
