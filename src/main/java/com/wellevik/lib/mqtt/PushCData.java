/*
 * Plain holder for a set of client fields: a first-id flag, device info, latest message id, a
 * KAM-supported flag, a client flag, network type and device-id type. Boolean setters store 1 or 0
 * as bytes, string setters map null to empty, and all fields start at 0 or empty, which reads as
 * mobile network and IMEI.
 */
package com.wellevik.lib.mqtt;

public class PushCData 
{
	public static final byte DEVID_TYPE_IMEI = 0;
	public static final byte DEVID_TYPE_MEID = 1;
	public static final byte DEVID_TYPE_WiFiMAC = 2;
	
	public static final byte NET_TYPE_MOBILE = 0;
	public static final byte NET_TYPE_WIFI = 1;
	public static final byte NET_TYPE_WIBRO = 2;
	
	public byte mIsFirstId;
	public String mDeviceInfo;
	public String mLastestMsgId;// 최신 메시지 아이디
	public byte mIsKAMSupported;
	public byte mPAType;
	public byte mNetType;       // Mobile : 0, WiFi : 1, WiBro : 2 
	public byte mDevIdType;     // IMEI:0, MEID:1, WiFi MAC:2
	
	public PushCData()
	{
		mIsFirstId      = 0;
		mDeviceInfo     = "";
		mLastestMsgId   = "";
		mIsKAMSupported = 0;
		mPAType         = 0;
		mNetType        = 0;
		mDevIdType      = 0;
	}
	
	public void setIsFirstId(boolean isFirstId)
	{
		mIsFirstId = (isFirstId ? (byte)1:(byte)0);
	}
	
	public void setDeviceInfo(String info)
	{
		mDeviceInfo = ((info == null) ? "":info);
	}
	
	public void setLastestMsgId(String msgId)
	{
		mLastestMsgId = ((msgId == null) ? "":msgId);
	}
	
	public void setIsKAMSupported(boolean isSupported)
	{
		mIsKAMSupported = (isSupported ? (byte)1:(byte)0);
	}
	
	public void setPAType(boolean isClient)
	{
		mPAType = (isClient ? (byte)1:(byte)0);
	}
	
	/**
	 * Stores the raw byte without checking it against the NET_TYPE constants.
	 */
	public void setNetType(byte netType)
	{
		mNetType = netType;
	}
	
	public void setDeviceIdType(byte devIdType)
	{
		mDevIdType = devIdType;
	}
}
