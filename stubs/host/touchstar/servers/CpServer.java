package touchstar.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the CP server, which cannot be had: takes the member push setting
 * (POST /rest/customer/myset). Request and reply bodies are JSON, DES/ECB encrypted with the CP key
 * (PKCS#7 padding, which for DES's 8-byte blocks is PKCS#5), Base64 and URL encoded. It knows the
 * members by mcode: a request with the TOUCHSTAR-AUTH header, a token and secure id and a Y/N
 * setting for a known mcode gets G000; an unknown mcode G301; anything else G399.
 *
 * Run: java -cp target/test-classes touchstar.servers.CpServer HEX_KEY [MCODE]... (port 18092)
 */
public class CpServer implements HttpHandler {
	public static final int PORT = 18092;

	private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final SecretKey key;
	private final List<String> members;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private HttpServer server;

	public CpServer(String hexKey, List<String> members) throws Exception {
		byte[] bytes = new byte[hexKey.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
		}
		this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(bytes));
		this.members = members;
	}

	public static void main(String[] args) throws Exception {
		List<String> members = Arrays.asList(args).subList(1, args.length);
		new CpServer(args[0], members).start();
		System.out.println("CP stand-in on " + PORT + " for members " + members);
	}

	public CpServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/rest/customer/myset", this);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The decoded JSON fields of the requests received so far. */
	public List<Map<String, String>> requests() {
		return requests;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String result;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		try {
			String json = crypt(Cipher.DECRYPT_MODE, OpgServer.read(exchange.getRequestBody()));
			Matcher pair = PAIR.matcher(json);
			while (pair.find()) {
				fields.put(pair.group(1), pair.group(2).replaceAll("\\\\(.)", "$1"));
			}
			requests.add(fields);
			String push = fields.get("push_set_yn");
			if (exchange.getRequestHeaders().getFirst("TOUCHSTAR-AUTH") == null || !("Y".equals(push) || "N".equals(push))
					|| empty(fields.get("token_id")) || empty(fields.get("secure_id"))) {
				result = "G399";
			} else {
				result = members.contains(fields.get("mcode")) ? "G000" : "G301";
			}
		} catch (Exception e) {
			result = "G399";
		}
		System.out.println("[CP stand-in] myset " + fields + ": " + result);

		String json = "{\"Result\":\"" + result + "\",\"Reason_err\":\"" + ("G000".equals(result) ? "" : "refused") + "\"}";
		byte[] reply;
		try {
			reply = crypt(Cipher.ENCRYPT_MODE, json).getBytes("UTF-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	/** Decrypts a URL-encoded Base64 body to its text, or encrypts a text to such a body. */
	private String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		if (mode == Cipher.DECRYPT_MODE) {
			byte[] data = Base64.getMimeDecoder().decode(URLDecoder.decode(text, "UTF-8"));
			return new String(cipher.doFinal(data), "UTF-8");
		}
		return URLEncoder.encode(Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8"))), "UTF-8");
	}
}
