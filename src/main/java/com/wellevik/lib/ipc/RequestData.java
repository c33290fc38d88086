/*
 * A JSONObject that carries IPC requests and state, with shared key names and accessors for ID and
 * MSG_DATA. The getters print the exception and return an empty string when the key is missing.
 * The setters print put failures and otherwise ignore them. The RequestData(String) constructor
 * throws JSONException on bad input, and callers use that to reject malformed packets.
 */
package com.wellevik.lib.ipc;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestData extends JSONObject{
	public static final String STATE_INFO = "STATE_INFO";
	public static final String LAST_MSGID = "LAST_MSGID";
	public static final String SERVER_PKG = "SERVER_PKG_NAME";
	public static final String PUSH_IP = "PUSH_IP";
	public static final String PUSH_PORT = "PUSH_PORT";
	public static final String MODELNAME = "MODELNAME";
	public static final String MANUFACT = "MANUFACT";
	public static final String OSVERSION = "OSVERSION";
	public static final String PHONENUMBER = "PHONENUMBER";
	public static final String KeepAliveTime = "KEEP_ALIVE_TIME";
	public static final String IS_CHANGED_NET = "IS_CHANGED_NET";
	public static final String TIMERANGE = "TIMERANGE";
	public static final String CP_ID = "CP_ID";
	public static final String THIS_DEVICEID = "THIS_DEVICEID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String terminate = "terminate";
	public static final String LIB_VERSION = "LIB_VERSION";
	
	public RequestData() {
		super();
	}
	public RequestData(String str) throws JSONException {
		super(str);
	}
	
	public void SetID(String sId){
		try {
			put("ID",sId);
		} catch (JSONException e) {e.printStackTrace();}
	}
	public String GetID(){
		String sRet = "";
		try {
			// A present ID that is not a string throws ClassCastException, which is not caught
			// here.
			sRet = (String)get("ID");
		} catch (JSONException e) {e.printStackTrace();}
		return sRet;
	}
	
	public void SetMessage(String sId){
		try {
			put("MSG_DATA",sId);
		} catch (JSONException e) {e.printStackTrace();}
	}
	public String GetMessage(){
		String sRet = "";
		try {
			sRet = (String)get("MSG_DATA");
		} catch (JSONException e) {e.printStackTrace();}
		return sRet;
	}
}
