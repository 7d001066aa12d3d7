/*
 * Stand-in for the notifications server, on loopback. Started with a port and a folder of pending
 * events, each file one pending resource event (a JSON object). A POST to the events path answers 303
 * with a Location on this server; a GET there answers {"resourceevents":[...]} with the pending events
 * in file-name order and removes the files it delivered. Other paths answer 404.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NotificationServer {
	static final String EVENTS = "/notifications/v1.0/customers/customer-id-via-net/resource-events.json";
	static final String PENDING = "/notifications/v1.0/customers/customer-id-via-net/pending-resource-events.json";

	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		if (request.equals("POST " + EVENTS)) {
			InetSocketAddress self = exchange.getLocalAddress();
			exchange.getResponseHeaders().set("Location", "http://" + self.getHostString() + ":" + self.getPort() + PENDING);
			exchange.sendResponseHeaders(303, -1);
		} else if (request.equals("GET " + PENDING)) {
			File[] files = folder.listFiles(File::isFile);
			files = files == null ? new File[0] : files;
			Arrays.sort(files);
			StringJoiner events = new StringJoiner(",", "{\"resourceevents\":[", "]}");
			for (File file : files)
				events.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
			byte[] body = events.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			for (File file : files)
				Files.delete(file.toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
