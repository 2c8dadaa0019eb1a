/*
 * Stand-in for the feed's host, which can't be had here: a small HTTP server on a loopback port
 * over one folder. A path ending in "/" gets the folder's feed, rss.xml; any other path gets the
 * file of that name, or 404. Runs reach it through the JVM's proxy settings, so the app keeps its
 * own feed and image URLs.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {
	private final HttpServer server;

	public FeedServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.endsWith("/") ? "rss.xml" : new File(path).getName());
			send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		});
		server.start();
	}

	/** Points the JVM's http proxy at this server, so every http URL is fetched from it. */
	public FeedServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
