package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient): the store a client
 * may keep unacknowledged messages in. This client keeps none; callers pass null.
 */
public interface MqttPersistence {
}
