/*
 * Holds one packet exchanged by SPLBRequest: the request side (agent type, version, device id) is
 * filled by SPLBRequest and serialized by _SPStreamOut, while the response side (result, server
 * address, time range, latest versions) is parsed by _SPStreamIn. Both sides share the packet
 * length and type fields.
 */
package com.wellevik.lib.lb;

import com.wellevik.lib.util.PLog;

public class SPLBData {
	
	public final static byte PKT_TYPE_REQ_PUSH_INFO = 0x00;
	public final static byte PKT_TYPE_RES_PUSH_INFO = 0x01;
	
	public final static byte AGENT_TYPE_LIBRARY     = 0x00;
	public final static byte AGENT_TYPE_APPLICATION = 0x01;
	
	public final static byte RESULT_TYPE_SUCCESS = 0x00;
	public final static byte RESULT_TYPE_FAIL    = 0x01;
	
	/**
	 * Two-byte length plus five single-byte fields (type, agent type, major, minor, id length);
	 * the whole request is this plus the device id bytes.
	 */
	public final static int REQPKT_HEADER_LENGTH = 7;
	/**
	 * Matches the sixteen bytes _SPStreamIn.sread parses: short, two bytes, int, two shorts and
	 * four version bytes.
	 */
	public final static int RESPKT_LENGTH = 16;
	
	public short mPacketLength;
	public byte mPacketType;
	
	// REQUEST DATA
	public byte mAgentType;
	public byte mMajorVersion;
	public byte mMinorVersion;
	public byte mDeviceIdLength;
	public String mDeviceId;
	
	// RESPONSE DATA
	public byte mResult;
	public int mServerIp;
	public short mServerPort;
	public short mTimeRange;
	public byte mLatestAntVerMajor;
	public byte mLatestAntVerMinor;
	public byte mLatestLibVerMajor;
	public byte mLatestLibVerMinor;
	
	protected SPLBData() {
		this(0);
	}
	
	/**
	 * Packet length starts at zero; every other field keeps its Java default until set.
	 */
	protected SPLBData(int dataLenth) {
		mPacketLength = 0;
	}
	
	/**
	 * Copies the shared and response fields but none of the request fields; a null packet is
	 * logged and leaves all fields at their defaults.
	 */
	protected SPLBData(SPLBData packet) {
		PLog.d("SPLBData::SPLBData("+packet+")");
		
		if(packet == null) {
			PLog.e("packet is null");
			return;
		}
		
		mPacketLength = packet.mPacketLength;
		mPacketType = packet.mPacketType;
		
		mResult = packet.mResult;
		mServerIp = packet.mServerIp;
		mServerPort = packet.mServerPort;
		mTimeRange = packet.mTimeRange;
		mLatestAntVerMajor = packet.mLatestAntVerMajor;
		mLatestAntVerMinor = packet.mLatestAntVerMinor;
		mLatestLibVerMajor = packet.mLatestLibVerMajor;
		mLatestLibVerMinor = packet.mLatestLibVerMinor;
	}
}
