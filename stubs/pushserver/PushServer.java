/*
 * Stand-in for the push server that Constants.SERVER_URL names, which can't be reached from here.
 * It takes POST /register and POST /unregister with a form field regId, records them, and
 * answers 200, or 400 for a request it can't take. Requests reach it through Java's standard
 * http proxy settings (http.proxyHost, http.proxyPort) pointed at this machine.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushServer {

	private final HttpServer server;
	private final Set<String> registered = new LinkedHashSet<String>();
	private final List<String> unregistered = new ArrayList<String>();

	/** Listens on this machine's loopback address; port 0 takes a free one. */
	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", exchange -> answer(exchange, true));
		server.createContext("/unregister", exchange -> answer(exchange, false));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized Set<String> getRegistered() {
		return new LinkedHashSet<String>(registered);
	}

	public synchronized List<String> getUnregistered() {
		return new ArrayList<String>(unregistered);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean register) throws IOException {
		String regId = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			regId = formField(exchange.getRequestBody(), "regId");
		}
		int status = 400;
		if (regId != null && !regId.isEmpty()) {
			synchronized (this) {
				if (register) {
					registered.add(regId);
				} else {
					registered.remove(regId);
					unregistered.add(regId);
				}
			}
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static String formField(InputStream body, String name) throws IOException {
		String form = new String(body.readAllBytes(), "UTF-8");
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
				return decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	private static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	/** Runs the server until stopped: java pushserver.PushServer PORT */
	public static void main(String[] args) throws IOException {
		PushServer pushServer = new PushServer(Integer.parseInt(args[0]));
		System.out.println("Push server listening on " + pushServer.getPort());
	}
}
