package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the song server, which can't be reached here: serves the files below a folder by
 * their path, with their length, and answers 404 for a missing one.
 */
public class SongServer {
	private final HttpServer server;

	public SongServer(File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file.toPath(), body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
