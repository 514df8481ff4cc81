/*
 * Starts a test server with the hello module and a module whose web.xml is malformed, checks over
 * HTTP the servlet reply, its filter header, the welcome file and two 404s, then closes the server
 * and checks that its port is gone.
 */
package jeus.server;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ServerStartTest {
	@Test
	void startsServesTheExampleAndStops() throws Exception {
		// a module the engine refuses (its web.xml is malformed) is left out; the others serve
		Path broken = Files.createDirectories(Files.createTempDirectory("modules").resolve("broken/WEB-INF"));
		// An unclosed root element makes the descriptor malformed.
		Files.writeString(broken.resolve("web.xml"), "<web-app>");
		TestServer server = TestServer.start(TestServer.module("hello"), broken.getParent());
		int port = server.port("http-server");
		try {
			String hello = server.get("/hello/hello?name=x");
			assertTrue(hello.startsWith("HTTP/1.1 200"), hello);
			assertTrue(hello.contains("X-Hello-Filter: on"), hello);
			// The body may end with either line ending.
			assertTrue(hello.endsWith("Hello, x\n") || hello.endsWith("Hello, x\r\n"), hello);

			String index = server.get("/hello/");
			assertTrue(index.startsWith("HTTP/1.1 200") && index.contains("Hello from index.html"), index);

			assertTrue(server.get("/hello/missing").startsWith("HTTP/1.1 404"));
			assertTrue(server.get("/broken/").startsWith("HTTP/1.1 404"));
		} finally {
			server.close();
		}
		// Once closed, nothing listens on the port, so connecting throws.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
	}
}
