package jeus.servlet.connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jeus.server.Server;
import jeus.transport.unification.UnifiedTransportServer;

/** Starts the server through Server.start with a copy of config/ whose server.xml the test edits; every listen port becomes 0. */
public final class ProtoServer implements AutoCloseable {
	private final Runnable shutdown;

	private ProtoServer(Runnable shutdown) {
		this.shutdown = shutdown;
	}

	public static ProtoServer start(UnaryOperator<String> edit, Path... modules) throws Exception {
		Path from = Paths.get("config"), config = Files.createTempDirectory("protoconfig");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = config.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
		Path serverXml = config.resolve("server.xml");
		Files.writeString(serverXml, edit.apply(Files.readString(serverXml)).replaceAll("<listen-port>\\d+</listen-port>", "<listen-port>0</listen-port>"));
		List<String> paths = Stream.of(modules).map(Path::toString).collect(Collectors.toList());
		return new ProtoServer(Server.start(serverXml.toFile(), paths));
	}

	public int port(String listener) {
		return UnifiedTransportServer.getUnifiedTransportServer(listener).getLocalPort();
	}

	@Override
	public void close() {
		shutdown.run();
	}
}
