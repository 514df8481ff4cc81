/*
 * Checks that a request carrying Upgrade: echo gets a 101 answer, and that the socket then echoes
 * what is sent, whether one line or several at once, until the server closes it. Each read stops
 * at a terminator, so each write starts only after the echo before it has arrived.
 */
package jeus.servlet.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** request.upgrade() of the module src/test/modules/async: an echo over the upgraded socket. */
class UpgradeTest {
	/**
	 * Reads byte by byte so nothing past the terminator is consumed. End of stream before the
	 * terminator fails the test and reports the text read so far.
	 */
	private static String read(InputStream in, String until) throws Exception {
		StringBuilder text = new StringBuilder();
		while (!text.toString().endsWith(until)) {
			int c = in.read();
			assertTrue(c >= 0, "closed after " + text);
			text.append((char) c);
		}
		return text.toString();
	}

	@Test
	void upgradedConnectionEchoesUntilTheHandlerClosesIt() throws Exception {
		try (TestServer server = TestServer.start(TestServer.module("async"));
				Socket socket = new Socket("127.0.0.1", server.port("http-server"))) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write("GET /async/upgrade HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade\r\nUpgrade: echo\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			String head = read(in, "\r\n\r\n");
			assertTrue(head.startsWith("HTTP/1.1 101") && head.contains("Upgrade: echo"), head);
			out.write("hello\n".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("hello\n", read(in, "\n"));
			out.write("again\nbye\n".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("again\nbye\n", read(in, "bye\n"));
			// End of stream here shows the handler closed the connection after echoing bye.
			assertEquals(-1, in.read());
		}
	}
}
