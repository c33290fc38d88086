package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient): handles the
 * packets that arrive as objects.
 */
public interface MqttProcessor {
	void process(MqttRegiResp packet);
}
