package jeus.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.management.ObjectName;
import javax.tools.ToolProvider;

import jeus.transport.unification.UnifiedTransportServer;

/**
 * Starts the server through its own start (Server.start) with a copy of the sample configuration,
 * its server.xml edited by the test and every listener moved to a free port, and the given web
 * modules; talks to it over raw sockets.
 */
public class TestServer implements AutoCloseable {
	/** The configuration folder the server runs with. */
	public final Path config;
	private final Runnable shutdown;

	private TestServer(Path config, Runnable shutdown) {
		this.config = config;
		this.shutdown = shutdown;
	}

	public static TestServer start(Path... modules) throws Exception {
		return start(xml -> xml, modules);
	}

	public static TestServer start(UnaryOperator<String> edit, Path... modules) throws Exception {
		Path config = Files.createTempDirectory("config");
		copy(Paths.get("config"), config);
		Path serverXml = config.resolve("server.xml");
		String xml = edit.apply(new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8));
		Files.write(serverXml, xml.replaceAll("<listen-port>\\d+</listen-port>", "<listen-port>0</listen-port>")
				.getBytes(StandardCharsets.UTF_8));
		List<String> paths = new ArrayList<>();
		for (Path module : modules) {
			paths.add(module.toString());
		}
		return new TestServer(config, Server.start(serverXml.toFile(), paths, false));
	}

	/**
	 * A copy of a web module (examples/NAME, else src/test/modules/NAME) with the sources of its
	 * src/ folder compiled into WEB-INF/classes.
	 */
	public static Path module(String example) throws IOException {
		Path source = Paths.get("examples", example);
		if (!Files.isDirectory(source)) {
			source = Paths.get("src", "test", "modules", example);
		}
		Path module = Files.createTempDirectory("modules").resolve(example);
		copy(source, module);
		List<String> args = new ArrayList<>(List.of("-d", module.resolve("WEB-INF/classes").toString(),
				"-cp", System.getProperty("java.class.path")));
		if (!Files.isDirectory(module.resolve("src"))) {
			return module;
		}
		try (Stream<Path> sources = Files.walk(module.resolve("src"))) {
			sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("cannot compile " + example);
		}
		return module;
	}

	/** Calls an operation of the deployment administrator's bean as a JMX client does (String, boolean and long parameters). */
	public static Object admin(String operation, Object... params) throws Exception {
		String[] signature = Stream.of(params).map(p -> p instanceof Boolean ? "boolean" : p instanceof Long ? "long" : "java.lang.String")
				.toArray(String[]::new);
		return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("DefaultDomain:type=DeploymentAdministrator"),
				operation, params, signature);
	}

	public static int port(String listener) {
		return UnifiedTransportServer.getUnifiedTransportServer(listener).getLocalPort();
	}

	/** Sends a raw request to the HTTP listener and reads the whole answer (the connection is closed after it). */
	public String http(String request) throws IOException {
		return http(port("http-server"), request);
	}

	/** Sends a raw request to a port and reads the whole answer (the request should close the connection). */
	public static String http(int port, String request) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public String get(String path) throws IOException {
		return http("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	}

	@Override
	public void close() {
		shutdown.run();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
	}
}
