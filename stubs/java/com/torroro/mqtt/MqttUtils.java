package com.torroro.mqtt;

import com.wellevik.lib.util.PLog;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient).
 */
public final class MqttUtils {
	private MqttUtils() {
	}

	public static void printLog(String msg) {
		PLog.d("[mqtt] " + msg);
	}
}
