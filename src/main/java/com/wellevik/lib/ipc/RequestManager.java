/*
 * Connects local-socket IPC clients to the MQTT manager. The constructor seeds a state JSON from
 * defaults, overridden by fields of the given string. StartServer then builds the mqttManager from
 * that state, and run accepts connections on a local socket, giving each one a ConnectionThread
 * whose requests reach SendToMQTT. Callbacks from the MQTT side update the state or are sent on as
 * Intents. StopServer stops MQTT, clears the run flag, then connects once to wake accept, so the
 * loop closes and broadcasts CLOSED.
 */
package com.wellevik.lib.ipc;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;

import com.wellevik.lib.mqtt.mqttManager;
import com.wellevik.lib.util.PLog;
import com.wellevik.lib.util.Util;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Push Library - MQTT Wrapper & IPC Class
 */
public class RequestManager implements Runnable,IMQTTEventReciever 
{	
	public static final String LOCAL_SOCKET_NAME = "psw.local.ipc.desc";
	FileInputStream fis;
	IMQTTManager m_MQQT = null;
	boolean m_IsRun = true;
	
	RequestData mInfo = new RequestData();
	/**
	 * 2940 is stored as a decimal string and used as the keep-alive unless the input JSON supplies
	 * one.
	 */
	final String DEFAULT_KEEPALIVE = Short.toString((short)2940);
	Handler m_Handler;
	boolean m_bUseTR;
	
	public RequestManager(String sData)
	{
		PLog.d("RequestManager::RequestManager(" + sData + ")");

		try {
			// If sData is not valid JSON, mInfo stays empty, so GetLastMSGID and
			// GetLastKeepAliveTime return empty strings.
			RequestData d = new RequestData(sData);
			
			mInfo.put(RequestData.STATE_INFO, "-1");
			mInfo.put(RequestData.LAST_MSGID, "-1");
			mInfo.put(RequestData.KeepAliveTime, DEFAULT_KEEPALIVE);
			mInfo.put(RequestData.SERVER_PKG, Util.THIS_APK_ID);
			
			// isNull is true for a missing key and for JSON null, so only real values override the
			// defaults, and each override keeps its JSON type.
			if(d.isNull(RequestData.STATE_INFO) == false)
				mInfo.put(RequestData.STATE_INFO,d.get(RequestData.STATE_INFO));
			if(d.isNull(RequestData.LAST_MSGID) == false)
				mInfo.put(RequestData.LAST_MSGID,d.get(RequestData.LAST_MSGID));
			if(d.isNull(RequestData.SERVER_PKG) == false)
				mInfo.put(RequestData.SERVER_PKG,d.get(RequestData.SERVER_PKG));
			if(d.isNull(RequestData.KeepAliveTime) == false)
				mInfo.put(RequestData.KeepAliveTime,d.get(RequestData.KeepAliveTime));
			mInfo.put(RequestData.LIB_VERSION,"1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String GetInfo()
	{
		return mInfo.toString();
	}
	
	private String GetLastMSGID()
	{
		String sRet = "";
		try {
			sRet = (String)mInfo.get(RequestData.LAST_MSGID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sRet;
	}
	private String GetLastKeepAliveTime()
	{
		String sRet = "";
		try {
			sRet = (String)mInfo.get(RequestData.KeepAliveTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sRet;
	}
	
	synchronized public void SetRunState(boolean b){
		m_IsRun = b;
	}
	

	
	public void StartServer()
	{
		PLog.d("RequestManager::StartServer()");
		// When the client is running and this package is the named one, MQTT is not started;
		// ServerLoop repeats the same check.
		if (Util.IsClientRunning() == true && Util.THIS_APK_ID.equals("com.wellevik.pa")) 
		{
			return;
		}
		
		// Both arguments come from mInfo, so the constructor's defaults and overrides decide the
		// last message ID and the keep-alive.
		m_MQQT = new mqttManager(this,GetLastMSGID(), GetLastKeepAliveTime());
		if(m_MQQT.Start()==0) {
		}
	}
	
	private void TouchForKill()
	{
		SetRunState(false);

		// Connecting once wakes the blocking accept in ServerLoop, and because m_IsRun is already
		// false, the loop closes that socket and exits.
		LocalSocket sender = new LocalSocket();
		try {
		    sender.connect(new LocalSocketAddress(LOCAL_SOCKET_NAME));
		    sender.getOutputStream().close();
			} catch (IOException e){e.printStackTrace();} 
	}
	public void StopServer()
	{
		PLog.d("RequestManager::StopServer()");
		if(m_MQQT != null)
			m_MQQT.Stop();
		TouchForKill();
	}

	private int ServerLoop()
	{
		if (Util.IsClientRunning() == true && Util.THIS_APK_ID.equals("com.wellevik.pa")) 
		{
			return -1;
		}

		LocalServerSocket serverSocket = null;
		try {
		    serverSocket = new LocalServerSocket(LOCAL_SOCKET_NAME);
		} catch (IOException e) {
			PLog.d("ServerLoop: Server Socket Create Error");
		    return -1;
		}

		PLog.d("ServerLoop: Server Running...");
		
		while (m_IsRun) 
		{
			try {
		        LocalSocket clientSocket = serverSocket.accept();
		        if (m_IsRun == false) {
					clientSocket.close();
					break;
				}
		        // The thread starts itself in its constructor, so no reference to it is kept.
		        new ConnectionThread(clientSocket, this);
		    } catch (IOException e) {
				// A failed accept also ends the loop and falls through to cleanup.
				break;
		    }
		}
		
		try 
		{
			if(serverSocket != null)
				serverSocket.close();
			PLog.d("ServerLoop: LOCAL Closed");
		} catch (IOException e) {e.printStackTrace();}
		
		// Every exit from the loop reaches this flag reset and the CLOSED broadcast; the early
		// returns above skip them.
		SetRunState(false);
		OnDisConected();
		return 0;
	}
	public void run() {
		ServerLoop();
	}
	synchronized public void SendToMQTT(RequestData d)
	{
		 // Synchronized so requests from several ConnectionThreads reach the MQTT manager one at a
		 // time; it needs StartServer to have created m_MQQT first.
		 m_MQQT.OnMessage(d);
	}
	
	@Override
	public int OnSetState(boolean b, boolean bUseTR) {
		// The MQTT side can clear m_IsRun this way, and the server loop reads it after each
		// accept.
		SetRunState(b);
		m_bUseTR = bUseTR;
		return 0;
	}
	
	@Override 
	public int OnMessage(String sPackageName,Bundle bundle)
	{
		// 서버에서 Message가 내려오면 Message Receiver APK로 메시지 전달

		String sName;
		String sTargetPackage = null;
		// There are three routes: a package that passes checkPermission gets a fixed action with
		// no target, one named package gets a shared action, and any other package gets its own
		// action, for example com.example.app gets IPC.PUSH.BR.REC_com.example.app, limited to
		// that package.
		if(Util.checkPermission(sPackageName))
			sName = "IPC.PUSH.BR.REC_com.wellevik.pa";
		else if("com.kt.ollehtalk".equals(sPackageName)) {
			sName = "IPC.PUSH.PSW.BROADCAST.REC";
			sTargetPackage = sPackageName;
		}
		else {
			sName = "IPC.PUSH.BR.REC_" + sPackageName;
			sTargetPackage = sPackageName;
		}
		PLog.d("RequestManager::onMessage() " + sName);
		
		Intent intent = new Intent(sName);
		if(sTargetPackage != null && sTargetPackage.length() > 0)
			intent.setPackage(sTargetPackage);
		// ID is set before the bundle extras, so an ID key inside the bundle replaces it.
		intent.putExtra("ID", sPackageName);
		intent.putExtras(bundle);
		// without a target package, only apps holding the push permission may receive the message
		Util.GetContextObject().sendBroadcast(intent, intent.getPackage() == null ? "com.kt.pns.permission.RECEIVE" : null);
		return 0;
	}
	
	public int OnConnectMessage()
	{
		// 연결되면 Message Receiver APK로 메시지 전달
		Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.CONNECT");
		Util.GetContextObject().sendBroadcast(intent);

		return 0;
	}
	
	public int OnDisConected()
	{
		Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.CLOSED");
		intent.putExtra("use_tr", m_bUseTR);
		intent.putExtra("ID", Util.THIS_APK_ID);
		Util.GetContextObject().sendBroadcast(intent);
		return 0;
	}
	@Override
	public void OnSetInfo(String sKey, String sValue) {
		try {
			mInfo.put(sKey,sValue);
			// CONNECT stored under any key also triggers the connect broadcast; put failures are
			// ignored.
			if(sValue != null && sValue.equals("CONNECT"))
				OnConnectMessage();
		} catch (JSONException e) {

		}
		
		
	}
	@Override
	public int OnWantCloseTimeSendMessage(int nTime) 
	{
		Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.CLOSETIME");
		intent.putExtra("nTime", nTime);
		Util.GetContextObject().sendBroadcast(intent);
		
		return 0;
	}
	@Override
	public void OnSaveDeviceId() {
		Intent intent = new Intent("IPC.PUSH.PSW.BROADCAST.SAVE_DEVICEID");
		Util.GetContextObject().sendBroadcast(intent);
	}

}
