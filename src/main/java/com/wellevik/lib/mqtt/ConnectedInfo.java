/*
 * Holds the current network's type, IP, SSID and extra info; each string setter logs the value and
 * maps null to an empty string, and the type stays -1 until setNetType is called.
 */
package com.wellevik.lib.mqtt;

import android.net.ConnectivityManager;

import com.wellevik.lib.util.PLog;

public class ConnectedInfo
{
	public int mNetType;
	/**
	 * The fields are public, so writes that bypass the setters can still leave null here.
	 */
	public String mIP;
	public String mSSID;
	public String mExtraInfo;
	
	//-1 : unknown
	public ConnectedInfo()
	{
		mNetType = -1;
		mIP = "";
		mSSID = "";
		mExtraInfo = "";
	}
	
	public void setNetType(int netType)
	{
		PLog.d("ConnectedInfo::" + "setNetType(" + netType + ")");	
		mNetType = netType;
	}
	
	/**
	 * Only ConnectivityManager.TYPE_MOBILE counts as mobile, so the unknown value -1 reads as not mobile.
	 */
	public boolean isMobileNet()
	{
		return (mNetType == ConnectivityManager.TYPE_MOBILE);
	}
	
	public void setIP(String ip)
	{
		PLog.d("ConnectedInfo::" + "setIP(" + ip + ")");	
		mIP = ((ip==null) ? "":ip);
	}
	
	public String getIP()
	{
		return mIP;
	}
	
	public void setSSID(String ssid)
	{
		PLog.d("ConnectedInfo::" + "setSSID(" + ssid + ")");
		mSSID = ((ssid==null) ? "":ssid);
	}
	
	public String getSSID()
	{
		return mSSID;
	}
	
	public void setExtraInfo(String info)
	{
		PLog.d("ConnectedInfo::" + "setExtraInfo(" + info + ")");
		mExtraInfo = ((info==null) ? "":info);
	}
	
	public String getExtraInfo()
	{
		return mExtraInfo;
	}
}
