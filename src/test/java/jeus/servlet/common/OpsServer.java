package jeus.servlet.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jeus.server.Server;
import jeus.server.TestServer;
import jeus.transport.unification.UnifiedTransportServer;

/**
 * Starts the server through Server.start with a copy of config/ whose server.xml is edited by the
 * test (every listen port then set to 0), and talks to it over raw sockets.
 */
public final class OpsServer implements AutoCloseable {
	public final Path config;
	private final Runnable shutdown;

	private OpsServer(Path config, Runnable shutdown) {
		this.config = config;
		this.shutdown = shutdown;
	}

	public static OpsServer start(UnaryOperator<String> edit, Path... modules) throws Exception {
		Path config = Files.createTempDirectory("opsconfig");
		try (Stream<Path> files = Files.walk(Paths.get("config"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = config.resolve(Paths.get("config").relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		Path serverXml = config.resolve("server.xml");
		String xml = edit.apply(Files.readString(serverXml));
		Files.writeString(serverXml, xml.replaceAll("<listen-port>\\d+</listen-port>", "<listen-port>0</listen-port>"));
		List<String> paths = Stream.of(modules).map(Path::toString).collect(Collectors.toList());
		return new OpsServer(config, Server.start(serverXml.toFile(), paths));
	}

	/** A copy of src/test/modules/ops deployed as id, with the given files (path, text, path, text...) written into it. */
	public static Path module(String id, String... files) throws IOException {
		Path module = Files.move(TestServer.module("ops"), Files.createTempDirectory("opsmodule").resolve(id));
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(module.resolve(files[i]), files[i + 1]);
		}
		return module;
	}

	/** Inserts text right before the first occurrence of marker. */
	public static String before(String xml, String marker, String text) {
		int i = xml.indexOf(marker);
		return xml.substring(0, i) + text + xml.substring(i);
	}

	public static int port(String listener) {
		return UnifiedTransportServer.getUnifiedTransportServer(listener).getLocalPort();
	}

	/** Sends a raw request and reads the whole answer (the request should close the connection). */
	public static String http(int port, String request) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** A GET on the HTTP listener; a first header "Host: ..." replaces the default host. */
	public static String get(String path, String... headers) throws IOException {
		String lines = Stream.of(headers).map(h -> h + "\r\n").collect(Collectors.joining());
		return http(port("http-server"), "GET " + path + " HTTP/1.1\r\n" + (lines.startsWith("Host:") ? "" : "Host: localhost\r\n")
				+ lines + "Connection: close\r\n\r\n");
	}

	@Override
	public void close() {
		shutdown.run();
	}
}
