package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient): a protocol or
 * connection failure.
 */
public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;

	public MqttException() {
		super("invalid protocol exception");
	}

	public MqttException(String reason) {
		super(reason);
	}
}
