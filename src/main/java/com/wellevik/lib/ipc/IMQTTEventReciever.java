/*
 * Callbacks the MQTT side uses to report run state, incoming messages, info values, close time and
 * device-ID saves.
 */
package com.wellevik.lib.ipc;

import android.os.Bundle;

public interface IMQTTEventReciever {

	public int OnSetState(boolean b, boolean bUseTR);
	public int OnMessage(String sPackageName, Bundle bundle);
	public void OnSetInfo(String sKey,String sValue);
	public int OnWantCloseTimeSendMessage(int nTime);
	public void OnSaveDeviceId();
	
}
