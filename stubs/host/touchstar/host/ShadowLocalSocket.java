/*
 * Each socket end holds two in-memory byte pipes, crossed by link so one end's output is the
 * other's input; reads block until data arrives, the writer closes, or the setSoTimeout limit
 * passes.
 */
package touchstar.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: the client and accepted ends of an in-memory local socket (see
 * ShadowLocalServerSocket). Streams may be taken before connect, as on a device.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private Pipe in;
	private Pipe out;
	private volatile int timeout;

	static void link(ShadowLocalSocket a, ShadowLocalSocket b) {
		Pipe ab = new Pipe();
		Pipe ba = new Pipe();
		a.out = ab;
		b.in = ab;
		b.out = ba;
		a.in = ba;
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		ShadowLocalServerSocket.connect(this, endpoint.getName());
	}

	/**
	 * The timeout is ignored and the connect goes ahead; Android's LocalSocket throws
	 * UnsupportedOperationException from this overload.
	 */
	@Implementation
	protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
		connect(endpoint);
	}

	@Implementation
	protected boolean isConnected() {
		return in != null;
	}

	@Implementation
	protected void setSoTimeout(int n) {
		timeout = n;
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (in == null) {
					throw new IOException("not connected");
				}
				return in.read(b, off, len, timeout);
			}

			@Override
			public void close() {
				shutdownInput();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (out == null) {
					throw new IOException("not connected");
				}
				out.write(b, off, len);
			}

			@Override
			public void close() {
				shutdownOutput();
			}
		};
	}

	@Implementation
	protected void shutdownInput() {
		if (in != null) in.close();
	}

	@Implementation
	protected void shutdownOutput() {
		if (out != null) out.close();
	}

	@Implementation
	protected void close() {
		shutdownInput();
		shutdownOutput();
	}

	/** One direction of a connection. */
	static final class Pipe {
		private byte[] buffer = new byte[256];
		private int count;
		private boolean closed;

		synchronized void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException("Broken pipe");
			}
			if (count + len > buffer.length) {
				byte[] bigger = new byte[Math.max(buffer.length * 2, count + len)];
				System.arraycopy(buffer, 0, bigger, 0, count);
				buffer = bigger;
			}
			System.arraycopy(b, off, buffer, count, len);
			count += len;
			notifyAll();
		}

		synchronized int read(byte[] b, int off, int len, int timeout) throws IOException {
			long deadline = System.currentTimeMillis() + timeout;
			while (count == 0 && !closed) {
				long wait = timeout > 0 ? deadline - System.currentTimeMillis() : 0;
				if (timeout > 0 && wait <= 0) {
					throw new InterruptedIOException("Read timed out");
				}
				try {
					wait(wait);
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			if (count == 0) {
				return -1;
			}
			int n = Math.min(len, count);
			System.arraycopy(buffer, 0, b, off, n);
			System.arraycopy(buffer, n, buffer, 0, count - n);
			count -= n;
			return n;
		}

		synchronized void close() {
			closed = true;
			notifyAll();
		}
	}
}
