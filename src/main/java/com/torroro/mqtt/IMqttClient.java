/*
 * Declares the contract for an MQTT client: connecting to a server URI with a clean-start flag,
 * keep-alive interval, client id and optional will message, then subscribing, unsubscribing,
 * publishing, pinging and disconnecting. Subscribe, unsubscribe and publish may throw
 * MqttNotConnectedException, so callers must connect first.
 */
package com.torroro.mqtt;

import com.wellevik.lib.mqtt.PushCData;

import java.io.IOException;

public interface IMqttClient {
	/**
	 * Shared message texts that implementations and callers can use when reporting failures.
	 */
	public final String INVALID_PROTOCOL = "invalid protocol exception";
	public final String READ_EOF = "DataInputStream.read returned -1";
	/**
	 * Scheme prefixes that a serverURI passed to connect can start with.
	 */
	public final String TCP_ID = "tcp://";
	public final String LOCAL_ID = "local://";

	public void connect(String serverURI, boolean cleanStart, short KeepAliveInterval, String clientId, PushCData pc) throws Exception;
	
	public void connect(String serverURI, boolean cleanStart, short KeepAliveInterval, String clientId, PushCData pc, String willTopic, int willQos, String willMessage, boolean willRetained) throws Exception;
	
	public MqttPersistence getPersistence();
	
	public boolean isConnected();
	
	public String getConnection();
	
	public int subscribe(String[] topicName, int[] qos) throws MqttNotConnectedException, MqttException, IllegalArgumentException;

	public int unsubscribe(String[] topicName) throws MqttNotConnectedException, MqttException, IllegalArgumentException;
	
	public int publish(String topicName, byte[] payload, int qos, boolean retained) throws MqttNotConnectedException, MqttPersistenceException, MqttException, IllegalArgumentException;
	
	public void ping(short delayInSeconds) throws MqttException, IOException;
	
	public void ping() throws MqttException;

	public void terminate();
	
	public void disconnect() throws MqttPersistenceException;
	
	/**
	 * An advanced handler extends the simple one, so registering it also receives the simple
	 * callbacks.
	 */
	public void registerSimpleHandler(MqttSimpleCallback callback);
	
	public void registerAdvancedHandler(MqttAdvancedCallback callback);

	public void register(String clientId, String eventUrl) throws MqttException, MqttPersistenceException, MqttBrokerUnavailableException, MqttNotConnectedException;
}
