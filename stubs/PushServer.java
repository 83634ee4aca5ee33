/*
 * Stand-in for the push server that the app names (http://chat-server.example:5228/push/message),
 * which can't be had here. A small working replacement, on loopback:
 *   POST    headers id (recipient) and from (sender), multipart/form-data with the PNG part
 *           "bitmap": stores the PNG; answers "success" when the recipient is waiting in a GET
 *           right then, else "success delayed".
 *   GET     ?id=X: long poll; answers with header "from: <sender>" as soon as X has a message not
 *           yet announced (each is announced once), or without it when none comes in time.
 *   DELETE  ?id=X: answers the oldest stored PNG for X and removes it; 404 when none.
 * Run it by itself: java stubs/PushServer.java [port] (default 5228), or start(port, pollMillis).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PushServer {
	private static class Message {
		final String from;
		final byte[] png;
		boolean announced;

		Message(String from, byte[] png) {
			this.from = from;
			this.png = png;
		}
	}

	private final Map<String, List<Message>> messages = new HashMap<>();
	private final Map<String, Integer> waiting = new HashMap<>();
	private final long pollMillis;
	private final HttpServer server;

	private PushServer(int port, long pollMillis) throws IOException {
		this.pollMillis = pollMillis;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/push/message", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static PushServer start(int port, long pollMillis) throws IOException {
		return new PushServer(port, pollMillis);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5228;
		start(port, 30000);
		System.out.println("Push server replacement on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			if (method.equals("POST"))
				post(ex);
			else if (method.equals("GET"))
				poll(ex, query(ex, "id"));
			else if (method.equals("DELETE"))
				fetch(ex, query(ex, "id"));
			else
				reply(ex, 405, new byte[0]);
		} catch (InterruptedException e) {
			reply(ex, 503, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private void post(HttpExchange ex) throws IOException {
		String to = ex.getRequestHeaders().getFirst("id");
		String from = ex.getRequestHeaders().getFirst("from");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] png = type == null || !type.contains("boundary=") ? null
				: part(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), "bitmap");
		if (to == null || from == null || png == null) {
			reply(ex, 400, "bad request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean online;
		synchronized (this) {
			messages.computeIfAbsent(to, k -> new ArrayList<>()).add(new Message(from, png));
			online = waiting.getOrDefault(to, 0) > 0;
			notifyAll();
		}
		reply(ex, 200, (online ? "success" : "success delayed").getBytes(StandardCharsets.UTF_8));
	}

	private void poll(HttpExchange ex, String id) throws IOException, InterruptedException {
		String from = null;
		synchronized (this) {
			waiting.merge(id, 1, Integer::sum);
			try {
				long end = System.currentTimeMillis() + pollMillis;
				for (long left = pollMillis; left > 0; left = end - System.currentTimeMillis()) {
					Message m = messages.getOrDefault(id, List.of()).stream()
							.filter(x -> !x.announced).findFirst().orElse(null);
					if (m != null) {
						m.announced = true;
						from = m.from;
						break;
					}
					wait(left);
				}
			} finally {
				waiting.merge(id, -1, Integer::sum);
			}
		}
		if (from != null)
			ex.getResponseHeaders().add("from", from);
		reply(ex, 200, new byte[0]);
	}

	private void fetch(HttpExchange ex, String id) throws IOException {
		Message m = null;
		synchronized (this) {
			List<Message> list = messages.get(id);
			if (list != null && !list.isEmpty())
				m = list.remove(0);
		}
		if (m == null) {
			reply(ex, 404, new byte[0]);
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "image/png");
		reply(ex, 200, m.png);
	}

	private static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getQuery();
		if (q != null)
			for (String pair : q.split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return null;
	}

	/** The body of the multipart part with the given name, or null. */
	private static byte[] part(byte[] body, String boundary, String name) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
			if (headersEnd < 0 || next < 0 || next < headersEnd)
				return null;
			String headers = new String(body, at, headersEnd - at, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + name + "\""))
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			at = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
