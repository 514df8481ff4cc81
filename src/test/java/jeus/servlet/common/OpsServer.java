package jeus.servlet.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jeus.server.TestServer;

/** Requests, modules and configuration edits shared by the tests of the operational jobs. */
public final class OpsServer {
	private OpsServer() {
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

	/** A GET on the HTTP listener; a first header "Host: ..." replaces the default host. */
	public static String get(String path, String... headers) throws IOException {
		String lines = Stream.of(headers).map(h -> h + "\r\n").collect(Collectors.joining());
		return TestServer.http(TestServer.port("http-server"), "GET " + path + " HTTP/1.1\r\n" + (lines.startsWith("Host:") ? "" : "Host: localhost\r\n")
				+ lines + "Connection: close\r\n\r\n");
	}
}
