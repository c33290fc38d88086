/*
 * Lifecycle and message entry points that RequestManager drives on the MQTT component.
 */
package com.wellevik.lib.ipc;

public interface IMQTTManager{
	public int Stop();
	public int Start();
	public int OnMessage(RequestData d);
}
