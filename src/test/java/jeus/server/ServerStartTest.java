package jeus.server;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ServerStartTest {
	@Test
	void startsServesTheExampleAndStops() throws Exception {
		TestServer server = TestServer.start(TestServer.module("hello"));
		int port = server.port("http-server");
		try {
			String hello = server.get("/hello/hello?name=x");
			assertTrue(hello.startsWith("HTTP/1.1 200"), hello);
			assertTrue(hello.contains("X-Hello-Filter: on"), hello);
			assertTrue(hello.endsWith("Hello, x\n") || hello.endsWith("Hello, x\r\n"), hello);

			String index = server.get("/hello/");
			assertTrue(index.startsWith("HTTP/1.1 200") && index.contains("Hello from index.html"), index);

			assertTrue(server.get("/hello/missing").startsWith("HTTP/1.1 404"));
		} finally {
			server.close();
		}
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
	}
}
