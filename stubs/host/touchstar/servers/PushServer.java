package touchstar.servers;

import com.wellevik.lib.util.NativeUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the push service's load balancer and push server, which cannot be had: one small
 * server for the push library (com.wellevik.lib) and its MQTT client (stubs/java/com/torroro/mqtt).
 *
 * Load balancer (TCP 15000): reads the library's request (framed and encrypted with NativeUtil's
 * fixed key, as lb/_SPStreamOut writes it) and answers the 16-byte reply lb/_SPStreamIn reads:
 * this machine's push server, or a failure when it has none.
 * Push server: CONNECT is answered with CONNACK (keep-alive maximum, the client's IP); REGISTER
 * with the registration reply, a registration id (the NativeUtil encryption of "cp:device:package"
 * under the device's key, in Base64) for a CP id it serves, else code 4 and the package name;
 * PINGREQ with PINGRESP; DISCONNECT ends the connection. push() sends a PUBLISH with the
 * registration id as topic, a message id and key/value pairs, and notes the status of its PUBACK.
 *
 * Run: java -Djava.library.path=target/native -cp target/classes:target/test-classes
 *      touchstar.servers.PushServer [--cpid ID]... [--push key=value]...
 * With --push, every registration gets one message with those pairs.
 */
public class PushServer {
	public static final int LB_PORT = 15000;
	public static final int PUSH_PORT = 15001;
	public static final short KEEP_ALIVE_MAX = 600;
	public static final short TIME_RANGE = 1;

	private final int pushPort;
	private final List<String> cpIds;
	private final Map<String, String> welcome;
	private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
	private final BlockingQueue<Integer> acks = new LinkedBlockingQueue<Integer>();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private int messages;

	/**
	 * @param pushPort the push server's port; 0 runs the load balancer alone, which then answers
	 *                 every request with a failure
	 * @param cpIds    the CP ids registrations are accepted for
	 * @param welcome  pairs pushed once to each new registration; empty for none
	 */
	public PushServer(int pushPort, List<String> cpIds, Map<String, String> welcome) {
		this.pushPort = pushPort;
		this.cpIds = cpIds;
		this.welcome = welcome;
	}

	public static void main(String[] args) throws Exception {
		List<String> cpIds = new ArrayList<String>();
		Map<String, String> welcome = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--cpid".equals(args[i])) {
				cpIds.add(args[i + 1]);
			} else if ("--push".equals(args[i])) {
				String[] pair = args[i + 1].split("=", 2);
				welcome.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
		}
		new PushServer(PUSH_PORT, cpIds, welcome).start();
		System.out.println("push stand-in: load balancer on " + LB_PORT + ", push server on " + PUSH_PORT + ", CP ids " + cpIds);
		Thread.currentThread().join(); // serves until stopped
	}

	public PushServer start() throws IOException {
		listen(LB_PORT, true);
		if (pushPort != 0) {
			listen(pushPort, false);
		}
		return this;
	}

	public void stop() {
		synchronized (listeners) {
			for (ServerSocket listener : listeners) {
				close(listener);
			}
		}
		for (Client client : clients.values()) {
			close(client.socket);
		}
	}

	private void listen(int port, final boolean balancer) throws IOException {
		final ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", port));
		synchronized (listeners) {
			listeners.add(listener);
		}
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket socket = listener.accept();
						Thread serve = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (balancer) {
										balance(socket);
									} else {
										new Client(socket).serve();
									}
								} catch (Exception e) {
									log("connection ended: " + e);
								} finally {
									close(socket);
								}
							}
						}, "push-stand-in-connection");
						serve.setDaemon(true);
						serve.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "push-stand-in-" + port);
		accept.setDaemon(true);
		accept.start();
	}

	// ---- load balancer ------------------------------------------------------------------

	private void balance(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[6];
		in.readFully(header);
		int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (length < 2 || length > 4096) {
			throw new IOException("bad frame length " + length);
		}
		byte[] frame = Arrays.copyOf(header, length + 4);
		in.readFully(frame, 6, length - 2);
		byte[] request = NativeUtil.decrypt(NativeUtil.getFixedKey(), frame, frame.length);
		if (request == null || request.length < 7) {
			throw new IOException("not a load balancer request");
		}
		ByteBuffer req = ByteBuffer.wrap(request);
		short packetLength = req.getShort();
		byte type = req.get();
		req.get(); // agent type
		req.get(); // library version
		req.get();
		int idLength = req.get();
		boolean valid = type == 0 && packetLength == request.length && idLength == request.length - 7 && idLength > 0;
		String deviceId = valid ? new String(request, 7, idLength, "EUC-KR") : "";
		boolean offer = valid && pushPort != 0;
		log("load balancer: device " + deviceId + (offer ? " -> 127.0.0.1:" + pushPort : " refused"));

		ByteBuffer reply = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		reply.putShort((short) 16);
		reply.put((byte) 1);
		reply.put((byte) (offer ? 0 : 1));
		reply.putInt(offer ? 0x7F000001 : 0);
		reply.putShort((short) (offer ? pushPort : 0));
		reply.putShort(offer ? TIME_RANGE : 0);
		reply.put(new byte[] { 1, 5, 1, 5 });
		byte[] out = NativeUtil.encrypt(NativeUtil.getFixedKey(), reply.array(), 16);
		socket.getOutputStream().write(out);
		socket.getOutputStream().flush();
	}

	// ---- push server ----------------------------------------------------------------------

	/**
	 * Sends one message to the package on the connected device; the PUBACK status arrives in
	 * awaitAck. False when the device is not connected.
	 */
	public boolean push(String deviceId, String cpId, String packageName, Map<String, String> pairs) throws Exception {
		Client client = clients.get(deviceId);
		if (client == null) {
			return false;
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		ByteBuffer sizes = ByteBuffer.allocate(2 + 4 * pairs.size()).order(ByteOrder.LITTLE_ENDIAN);
		sizes.putShort((short) pairs.size());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			byte[] key = pair.getKey().getBytes("UTF-8");
			byte[] value = pair.getValue().getBytes("UTF-8");
			sizes.putShort((short) key.length).putShort((short) value.length);
			data.write(key);
			data.write(value);
		}
		payload.write(sizes.array());
		payload.write(data.toByteArray());

		int msgId;
		synchronized (this) {
			msgId = ++messages;
		}
		String text = String.format("M%05d", msgId) + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "000";
		byte[] topic = registrationId(cpId, deviceId, packageName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		body.writeShort(topic.length);
		body.write(topic);
		body.writeShort(msgId);
		body.writeUTF(text);
		body.write(payload.toByteArray());
		log("push " + text + " to " + packageName + " on " + deviceId + ": " + pairs);
		client.send(3, bytes.toByteArray());
		return true;
	}

	/** The status of the next PUBACK, or null when none arrives in time. */
	public Integer awaitAck(long millis) throws InterruptedException {
		return acks.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Asks the device to disconnect (DISCONNECT). */
	public boolean disconnect(String deviceId) throws IOException {
		Client client = clients.get(deviceId);
		if (client == null) {
			return false;
		}
		client.send(14, new byte[0]);
		return true;
	}

	public boolean isConnected(String deviceId) {
		return clients.containsKey(deviceId);
	}

	private static byte[] registrationId(String cpId, String deviceId, String packageName) throws Exception {
		byte[] seed = deviceId.getBytes();
		byte[] key = NativeUtil.genKey(seed, seed.length, 3);
		byte[] plain = (cpId + ":" + deviceId + ":" + packageName).getBytes("UTF-8");
		byte[] encrypted = NativeUtil.encrypt(key, plain, plain.length);
		return Base64.getEncoder().encodeToString(encrypted).getBytes("US-ASCII");
	}

	private final class Client {
		private final Socket socket;
		private final DataOutputStream out;
		private String deviceId;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void send(int type, byte[] body) throws IOException {
			out.write(type << 4);
			int length = body.length;
			do {
				int digit = length % 128;
				length /= 128;
				out.write(length > 0 ? digit | 0x80 : digit);
			} while (length > 0);
			out.write(body);
			out.flush();
		}

		void serve() throws Exception {
			InputStream raw = socket.getInputStream();
			try {
				while (true) {
					int header = raw.read();
					if (header < 0) {
						return;
					}
					int length = 0;
					int multiplier = 1;
					int digit;
					do {
						digit = raw.read();
						if (digit < 0) {
							throw new EOFException();
						}
						length += (digit & 0x7f) * multiplier;
						multiplier *= 128;
					} while ((digit & 0x80) != 0);
					byte[] packet = new byte[length];
					new DataInputStream(raw).readFully(packet);
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
					switch (header >> 4) {
					case 1:
						connect(in);
						break;
					case 4:
						int msgId = in.readUnsignedShort();
						int status = in.readUnsignedByte();
						log("puback " + msgId + " status " + status);
						acks.add(status);
						break;
					case 12:
						send(13, new byte[] { (byte) (KEEP_ALIVE_MAX >> 8), (byte) KEEP_ALIVE_MAX });
						break;
					case 14:
						return;
					case 15:
						register(in.readUTF(), in.readUTF());
						break;
					default:
						throw new IOException("unexpected packet type " + (header >> 4));
					}
				}
			} finally {
				if (deviceId != null) {
					clients.remove(deviceId, this);
					log("device " + deviceId + " disconnected");
				}
			}
		}

		private void connect(DataInputStream in) throws IOException {
			if (!"MQIsdp".equals(in.readUTF())) {
				throw new IOException("not an MQTT connection");
			}
			in.readByte(); // version
			int flags = in.readUnsignedByte();
			short keepAlive = in.readShort();
			deviceId = in.readUTF();
			if ((flags & 0x04) != 0) {
				in.readUTF();
				in.readUTF();
			}
			in.readByte(); // first id
			String deviceInfo = in.readUTF();
			clients.put(deviceId, this);
			log("device " + deviceId + " connected (keep-alive " + keepAlive + ", " + deviceInfo + ")");

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream ack = new DataOutputStream(bytes);
			ack.writeByte(0);
			ack.writeByte(0);
			ack.writeShort(KEEP_ALIVE_MAX);
			ack.writeUTF(socket.getInetAddress().getHostAddress());
			send(2, bytes.toByteArray());
		}

		private void register(String cpId, String packageName) throws Exception {
			boolean served = cpIds.contains(cpId);
			byte[] id = served ? registrationId(cpId, deviceId, packageName) : packageName.getBytes("UTF-8");
			log("register " + packageName + " for CP " + cpId + (served ? "" : ": CP id is not served"));
			ByteBuffer reply = ByteBuffer.allocate(5 + id.length).order(ByteOrder.LITTLE_ENDIAN);
			reply.putShort((short) 0);
			reply.put((byte) (served ? 0 : 4));
			reply.putShort((short) id.length);
			reply.put(id);
			send(15, reply.array());
			if (served && !welcome.isEmpty()) {
				push(deviceId, cpId, packageName, welcome);
			}
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void log(String message) {
		System.out.println("[push stand-in] " + message);
	}
}
