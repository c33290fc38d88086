/*
 * Extends the simple callback with publish, subscribe and unsubscribe notices, each carrying a
 * message id.
 */
package com.torroro.mqtt;

public interface MqttAdvancedCallback extends MqttSimpleCallback {
	public void published(int msgId);
	public void subscribed(int msgId, byte[] grantedQos);
	public void unsubscribed(int msgId);
}
