/*
 * Tests non-blocking I/O of the "async" module over raw sockets, so the test controls how the
 * bytes are split and paced. exchange() writes a request in parts with pauses, so the server's
 * ReadListener sees the body across several reads. It then reads until the server closes, which
 * needs Connection: close. A second test reads a large response through a small receive buffer, so
 * the WriteListener must wait for the socket to drain.
 */
package jeus.servlet.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** ReadListener and WriteListener of the module src/test/modules/async, over raw sockets. */
class NonBlockingTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("async"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** Sends the request in parts, a pause between them so that the body comes in more than one read. */
	private static String exchange(String... parts) throws Exception {
		// The port is looked up by the listener name "http-server".
		try (Socket socket = new Socket("127.0.0.1", server.port("http-server"))) {
			// A 10 s read timeout makes a stalled server fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			for (String part : parts) {
				out.write(part.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(200);
			}
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void readListenerGetsTheWholeBodyInParts() throws Exception {
		String head = "POST /async/nb HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n";
		// 5 + 6 bytes give Content-Length 11. The listener must join both parts and see the end of
		// the body.
		assertEquals("read 11: hello world finished=true", AsyncTest.body(exchange(head + "Content-Length: 11\r\n\r\nhello", " world")));
		// The same body is sent in chunks of 5 and 6 bytes. The final zero-size chunk ends the
		// body.
		assertEquals("read 11: hello world finished=true", AsyncTest.body(exchange(head + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n",
				"6\r\n world\r\n", "0\r\n\r\n")));
	}

	@Test
	void writeListenerWritesMoreThanTheSocketTakesAtOnce() throws Exception {
		// 4,000,000 chars are far more than the 8192-byte receive buffer can hold at once.
		int total = 4_000_000;
		try (Socket socket = new Socket()) {
			socket.setReceiveBufferSize(8192); // before the connect, else TCP crawls
			socket.connect(new InetSocketAddress("127.0.0.1", server.port("http-server")));
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(("GET /async/nb?n=" + total + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			Thread.sleep(300); // the server fills the socket and waits for it to drain
			InputStream in = socket.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			String body = AsyncTest.body(answer);
			// The full length proves no write was lost. The loop checks that the alphabet begins
			// at every offset that is a multiple of 8192.
			assertEquals(total, body.length());
			for (int i = 0; i < total; i += 8192) {
				assertTrue(body.startsWith("abcdefghijklmnopqrstuvwxyz", i), "at " + i);
			}
		}
	}
}
