package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient).
 */
public class MqttNotConnectedException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttNotConnectedException(String reason) {
		super(reason);
	}
}
