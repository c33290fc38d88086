package touchstar.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OPG server, which cannot be had: takes the app-install report, a form POST, and
 * answers in lines "RESULT=..." and "MSG=...". It serves one CP: the report must carry that CP id
 * and auth key, the AndroidAppInstall service bean and a non-empty app, user, device and push type;
 * then RESULT=0, else RESULT=1 with the reason.
 *
 * Run: java -cp target/test-classes touchstar.servers.OpgServer CP_ID AUTH_KEY (port 18091, path
 *      /opg/request, as strings.xml says)
 */
public class OpgServer implements HttpHandler {
	public static final int PORT = 18091;
	public static final String PATH = "/opg/request";

	private final String cpId;
	private final String authKey;
	private final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
	private HttpServer server;

	public OpgServer(String cpId, String authKey) {
		this.cpId = cpId;
		this.authKey = authKey;
	}

	public static void main(String[] args) throws IOException {
		new OpgServer(args[0], args[1]).start();
		System.out.println("OPG stand-in on " + PORT + PATH + " for CP " + args[0]);
	}

	public OpgServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext(PATH, this);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The forms received so far. */
	public List<Map<String, String>> reports() {
		return reports;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String field : read(exchange.getRequestBody()).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair[0].length() > 0) {
				form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
		}
		reports.add(form);

		String problem = null;
		if (!"POST".equals(exchange.getRequestMethod())) {
			problem = "POST only";
		} else if (!cpId.equals(form.get("CP_ID")) || !authKey.equals(form.get("AUTH_KEY"))) {
			problem = "unknown CP or auth key";
		} else if (!"AndroidAppInstall".equals(form.get("SVCBEAN"))) {
			problem = "unknown service bean " + form.get("SVCBEAN");
		} else {
			for (String field : new String[] { "APP_ID", "USER_ID", "DEVICE_ID", "PUSH_TYPE" }) {
				if (form.get(field) == null || form.get(field).length() == 0) {
					problem = field + " is missing";
				}
			}
		}
		System.out.println("[OPG stand-in] install report " + form.get("DEVICE_ID") + ": " + (problem == null ? "accepted" : problem));

		byte[] reply = (problem == null ? "RESULT=0\r\nMSG=success\r\n" : "RESULT=1\r\nMSG=" + problem + "\r\n").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
