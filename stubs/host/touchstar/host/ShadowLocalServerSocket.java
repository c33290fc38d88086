package touchstar.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in: Robolectric has no local (Unix domain) sockets, so server sockets live in memory,
 * by name. Binding a name that is bound fails, as it does on a device, which is what the push
 * library's single-instance locks rely on.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	private static final Map<String, ShadowLocalServerSocket> BOUND = new HashMap<String, ShadowLocalServerSocket>();

	private final LinkedBlockingQueue<LocalSocket> pending = new LinkedBlockingQueue<LocalSocket>();
	private String name;
	private volatile boolean closed;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		synchronized (BOUND) {
			if (BOUND.containsKey(name)) {
				throw new IOException("Address already in use: " + name);
			}
			BOUND.put(name, this);
		}
		this.name = name;
	}

	@Implementation
	protected LocalSocketAddress getLocalSocketAddress() {
		return new LocalSocketAddress(name);
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		while (!closed) {
			try {
				LocalSocket socket = pending.poll(100, TimeUnit.MILLISECONDS);
				if (socket != null) {
					return socket;
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		throw new IOException("socket closed");
	}

	@Implementation
	protected void close() {
		closed = true;
		synchronized (BOUND) {
			if (BOUND.get(name) == this) {
				BOUND.remove(name);
			}
		}
	}

	/**
	 * Connects a client to the server bound to the name; the server's accept returns the peer.
	 */
	static void connect(ShadowLocalSocket client, String name) throws IOException {
		ShadowLocalServerSocket server;
		synchronized (BOUND) {
			server = BOUND.get(name);
		}
		if (server == null || server.closed) {
			throw new IOException("Connection refused: " + name);
		}
		LocalSocket peer = new LocalSocket();
		ShadowLocalSocket peerShadow = Shadow.extract(peer);
		ShadowLocalSocket.link(client, peerShadow);
		server.pending.add(peer);
	}

	@Resetter
	public static void reset() {
		synchronized (BOUND) {
			for (ShadowLocalServerSocket server : BOUND.values()) {
				server.closed = true;
			}
			BOUND.clear();
		}
	}
}
