package com.torroro.mqtt;

import com.wellevik.lib.mqtt.PushCData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the push service's MQTT client library, which is not served anywhere: a small
 * client written from its callers (IMqttClient, MqttSimpleCallback, MqttRegiResp, mqttManager).
 *
 * The packets follow MQTT 3 framing (header byte, remaining length, body; strings as 2-byte
 * length and UTF-8) with this service's variants:
 * CONNECT(1)   "MQIsdp", version 3, flags (0x02 clean start, 0x04 will), keep-alive, client id,
 *              [will topic, will message], then the PushCData fields in declaration order;
 * CONNACK(2)   reserved byte, return code, keep-alive maximum (short), the client's IP (string);
 * PUBLISH(3)   topic (the encrypted registration id), message id (short), push message id (string),
 *              payload (the rest), answered by PUBACK(4) with a status byte (MqttPuback);
 * PINGREQ(12)  the keep-alive in seconds (short); PINGRESP(13) the keep-alive maximum (short);
 * DISCONNECT(14);
 * REGISTER(15) client to server: CP id and package name; server to client: MqttRegiResp.
 */
public class MqttClient implements IMqttClient, MqttProcessor {

	private static final int CONNACK_TIMEOUT = 20000;

	private final String connection;
	private final String host;
	private final int port;
	private final MqttPersistence persistence;

	private Socket socket;
	private DataOutputStream out;
	private MqttSimpleCallback callback;
	private volatile boolean connected;
	private volatile boolean closing;

	private MqttClient(String connection, MqttPersistence persistence) throws MqttException {
		if (connection == null || !connection.startsWith(TCP_ID) || connection.indexOf('@') < 0) {
			throw new MqttException("unsupported connection " + connection);
		}
		String address = connection.substring(TCP_ID.length());
		int at = address.lastIndexOf('@');
		this.connection = connection;
		this.host = address.substring(0, at);
		this.port = Integer.parseInt(address.substring(at + 1));
		this.persistence = persistence;
	}

	/**
	 * @param connection "tcp://host@port"
	 */
	public static IMqttClient createMqttClient(String connection, MqttPersistence persistence) throws MqttException {
		return new MqttClient(connection, persistence);
	}

	@Override
	public void connect(String serverURI, boolean cleanStart, short keepAliveInterval, String clientId, PushCData pc) throws Exception {
		connect(serverURI, cleanStart, keepAliveInterval, clientId, pc, null, 0, null, false);
	}

	/**
	 * Opens the connection, sends CONNECT and waits for CONNACK; a refusal closes the connection and
	 * throws. Replies after that arrive on the client's reader thread.
	 */
	@Override
	public void connect(String serverURI, boolean cleanStart, short keepAliveInterval, String clientId, PushCData pc,
			String willTopic, int willQos, String willMessage, boolean willRetained) throws Exception {
		MqttUtils.printLog("connect " + host + ":" + port + " as " + clientId);
		closing = false;
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNACK_TIMEOUT);
		socket.setSoTimeout(CONNACK_TIMEOUT);
		out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		body.writeUTF("MQIsdp");
		body.writeByte(3);
		int flags = (cleanStart ? 0x02 : 0) | (willTopic != null ? 0x04 | (willQos & 3) << 3 | (willRetained ? 0x20 : 0) : 0);
		body.writeByte(flags);
		body.writeShort(keepAliveInterval);
		body.writeUTF(clientId);
		if (willTopic != null) {
			body.writeUTF(willTopic);
			body.writeUTF(willMessage == null ? "" : willMessage);
		}
		body.writeByte(pc.mIsFirstId);
		body.writeUTF(pc.mDeviceInfo);
		body.writeUTF(pc.mLastestMsgId);
		body.writeByte(pc.mIsKAMSupported);
		body.writeByte(pc.mPAType);
		body.writeByte(pc.mNetType);
		body.writeByte(pc.mDevIdType);
		send(1, bytes.toByteArray());

		try {
			int header = in.read();
			if (header < 0) {
				throw new EOFException(READ_EOF);
			}
			DataInputStream ack = new DataInputStream(new ByteArrayInputStream(readBody(in)));
			if ((header >> 4) != 2) {
				throw new MqttException(INVALID_PROTOCOL);
			}
			ack.readByte();
			int returnCode = ack.readUnsignedByte();
			short keepAliveMax = ack.readShort();
			String ip = ack.readUTF();
			if (callback != null) {
				callback.connectionReplied(returnCode, keepAliveMax, ip);
			}
			if (returnCode != 0) {
				throw new MqttBrokerUnavailableException("connection refused: " + returnCode);
			}
		} catch (Exception e) {
			terminate();
			throw e;
		}

		socket.setSoTimeout(0);
		connected = true;
		final Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(in);
			}
		}, "MqttReader");
		reader.setDaemon(true);
		reader.start();
	}

	private static byte[] readBody(InputStream in) throws IOException {
		int length = 0;
		int multiplier = 1;
		int digit;
		do {
			digit = in.read();
			if (digit < 0) {
				throw new EOFException(READ_EOF);
			}
			length += (digit & 0x7f) * multiplier;
			multiplier *= 128;
		} while ((digit & 0x80) != 0);
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		return body;
	}

	private void readLoop(DataInputStream in) {
		String lost = null;
		try {
			while (lost == null) {
				int header = in.read();
				if (header < 0) {
					lost = READ_EOF;
					break;
				}
				byte[] body = readBody(in);
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
				switch (header >> 4) {
				case 3:
					byte[] topic = new byte[data.readUnsignedShort()];
					data.readFully(topic);
					MqttPuback ack = new MqttPuback(data.readUnsignedShort());
					String pushMsgId = data.readUTF();
					byte[] payload = new byte[data.available()];
					data.readFully(payload);
					try {
						callback.publishArrived(topic, pushMsgId, payload, ack);
					} catch (Exception e) {
						MqttUtils.printLog("message not accepted: " + e.getMessage());
						break;
					}
					try {
						write(ack.toBytes());
					} catch (IOException e) {
						callback.publishAckException();
					}
					break;
				case 13:
					callback.pingReplied(body.length >= 2 ? data.readShort() : (short) 0);
					break;
				case 14:
					connected = false;
					callback.disconnectRequested();
					return;
				case 15:
					try {
						new MqttRegiResp(body, body.length).process(this);
					} catch (MqttException | RuntimeException e) {
						lost = INVALID_PROTOCOL;
					}
					break;
				default:
					lost = INVALID_PROTOCOL;
					break;
				}
			}
		} catch (IOException e) {
			lost = (e instanceof EOFException) ? READ_EOF : e.getMessage();
		} catch (Exception e) {
			lost = e.getMessage();
		}
		connected = false;
		if (!closing) {
			try {
				callback.connectionLost(lost);
			} catch (Exception e) {
				MqttUtils.printLog("connectionLost handler failed: " + e);
			}
		}
	}

	@Override
	public void process(MqttRegiResp packet) {
		try {
			callback.registrationReplied(packet.returnCode, packet.regId);
		} catch (Exception e) {
			MqttUtils.printLog("registrationReplied handler failed: " + e);
		}
	}

	private void send(int type, byte[] body) throws IOException {
		write(new Outgoing(type, body).toBytes());
	}

	/** A packet this client sends: its type and body. */
	private static final class Outgoing extends MqttPacket {
		private final byte[] content;

		Outgoing(int type, byte[] content) {
			this.content = content;
			setMsgType((short) type);
		}

		@Override
		protected byte[] body() {
			return content;
		}

		@Override
		public void process(MqttProcessor processor) {
			// only ever sent
		}
	}

	private synchronized void write(byte[] packet) throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		out.write(packet);
		out.flush();
	}

	@Override
	public MqttPersistence getPersistence() {
		return persistence;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public String getConnection() {
		return connection;
	}

	@Override
	public int subscribe(String[] topicName, int[] qos) throws MqttException {
		throw new MqttException("subscribe is not used by the push service");
	}

	@Override
	public int unsubscribe(String[] topicName) throws MqttException {
		throw new MqttException("unsubscribe is not used by the push service");
	}

	@Override
	public int publish(String topicName, byte[] payload, int qos, boolean retained) throws MqttException {
		throw new MqttException("publish is not used by the push service");
	}

	@Override
	public void ping(short delayInSeconds) throws MqttException, IOException {
		checkConnected();
		send(12, new byte[] { (byte) (delayInSeconds >> 8), (byte) delayInSeconds });
	}

	@Override
	public void ping() throws MqttException {
		checkConnected();
		try {
			send(12, new byte[0]);
		} catch (IOException e) {
			throw new MqttException(e.getMessage());
		}
	}

	/**
	 * Closes the connection without a word to the server.
	 */
	@Override
	public void terminate() {
		closing = true;
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			MqttUtils.printLog("close: " + e);
		}
		out = null;
	}

	@Override
	public void disconnect() throws MqttPersistenceException {
		try {
			if (connected) {
				send(14, new byte[0]);
			}
		} catch (IOException e) {
			MqttUtils.printLog("disconnect: " + e);
		}
		terminate();
	}

	@Override
	public void registerSimpleHandler(MqttSimpleCallback callback) {
		this.callback = callback;
	}

	@Override
	public void registerAdvancedHandler(MqttAdvancedCallback callback) {
		this.callback = callback;
	}

	/**
	 * Asks the server to register the package for the CP id; the reply arrives as
	 * registrationReplied.
	 */
	@Override
	public void register(String clientId, String eventUrl) throws MqttException {
		checkConnected();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(bytes);
			body.writeUTF(clientId);
			body.writeUTF(eventUrl);
			send(15, bytes.toByteArray());
		} catch (IOException e) {
			throw new MqttException(e.getMessage());
		}
	}

	private void checkConnected() throws MqttNotConnectedException {
		if (!connected) {
			throw new MqttNotConnectedException("not connected");
		}
	}
}
