/*
 * Lets tests fetch fixed bytes over real HTTP on the local machine. The order of use is:
 * construct, register paths with serve, build addresses with url, then close to stop the server.
 */
package com.sylarel.airportsounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1, on a port of the system's choosing, that answers each path it was
 * given with its status, type and body, and 404 to any other.
 */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 asks the system for a free port, which is why url reads the bound port back
		// instead of storing one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	LocalServer serve(String path, int status, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// The array's length is sent as the response length, so the whole body is written in
			// one go before the stream closes.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	String url(String path) {
		// The path is appended as given, so it must start with a slash, as every caller's path
		// does.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for exchanges still open.
		server.stop(0);
	}
}
