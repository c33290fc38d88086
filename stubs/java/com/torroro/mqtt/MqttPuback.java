package com.torroro.mqtt;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient): the
 * acknowledgement of a pushed message. The body is the message id and a status byte the receiver
 * sets (0: delivered); a message whose handler fails is not acknowledged.
 */
public class MqttPuback extends MqttPacket {
	private final int msgId;
	private byte status;

	public MqttPuback(int msgId) {
		this.msgId = msgId;
		setMsgType((short) 4);
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	@Override
	protected byte[] body() {
		return new byte[] { (byte) (msgId >> 8), (byte) msgId, status };
	}

	@Override
	public void process(MqttProcessor processor) {
		// only ever sent
	}
}
