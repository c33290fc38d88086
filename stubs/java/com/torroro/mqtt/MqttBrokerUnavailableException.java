package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient).
 */
public class MqttBrokerUnavailableException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttBrokerUnavailableException(String reason) {
		super(reason);
	}
}
