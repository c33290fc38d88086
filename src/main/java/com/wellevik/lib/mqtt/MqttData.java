/*
 * Plain record for one queued item, tagged as a registration or a message.
 */
package com.wellevik.lib.mqtt;

public class MqttData {
	public final static int TYPE_REGISTRATION = 0;
	public final static int TYPE_MESSAGE      = 1;
	
	public int    type;
	public int    result;
	public String pkgname;
	public byte[] payload;
	public String id;
}
