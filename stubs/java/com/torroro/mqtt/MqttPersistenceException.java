package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient).
 */
public class MqttPersistenceException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttPersistenceException(String reason) {
		super(reason);
	}
}
