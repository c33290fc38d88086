package com.torroro.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in (part of the MQTT client written for this project; see MqttClient): one packet. On the
 * wire a packet is its header byte (type in the high nibble), the remaining length in MQTT's
 * variable-length form, then its body.
 */
public abstract class MqttPacket {
	/** A received packet's body, or the bytes being built by toBytes. */
	protected byte[] message;
	private short msgType;

	protected MqttPacket() {
	}

	protected MqttPacket(byte[] data) {
		message = data;
	}

	public void setMsgType(short type) {
		msgType = type;
	}

	public short getMsgType() {
		return msgType;
	}

	/** The body after the remaining length; none by default. */
	protected byte[] body() {
		return new byte[0];
	}

	public byte[] toBytes() {
		byte[] body = body();
		message = new byte[body.length + 1];
		message[0] = (byte) (msgType << 4);
		System.arraycopy(body, 0, message, 1, body.length);
		createMsgLength();
		return message;
	}

	/**
	 * Inserts the remaining length (everything after the header byte) behind the header byte.
	 */
	protected void createMsgLength() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(message[0]);
		int length = message.length - 1;
		do {
			int digit = length % 128;
			length /= 128;
			out.write(length > 0 ? digit | 0x80 : digit);
		} while (length > 0);
		out.write(message, 1, message.length - 1);
		message = out.toByteArray();
	}

	public abstract void process(MqttProcessor processor);
}
