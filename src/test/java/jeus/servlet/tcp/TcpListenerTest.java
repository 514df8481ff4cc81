/*
 * Tests a tcp-listener that has its own loopback server listener on port 0 and frames messages
 * with FramedConfig. Three frames go out in one write on one persistent socket, and three answers
 * are read back in order. message writes the frame FramedConfig reads: a 4-byte body length, then
 * the path info padded to 8 ASCII bytes, then the body. answer reads a 4-byte length and then that
 * many bytes.
 */
package jeus.servlet.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** A tcp-listener on a server listener of its own, framing messages with the user's TCPDispatcherConfig (FramedConfig). */
class TcpListenerTest {
	@Test
	void framedMessagesAreServedOnAPersistentConnection() throws Exception {
		// The listener and the tcp-listener are added with plain string replacement at the closing
		// tags. The dispatcher class is given by its full class name.
		try (TestServer server = TestServer.start(xml -> xml
				.replace("</listeners>", "<listener><name>tcp-server</name><listen-address>127.0.0.1</listen-address><listen-port>0</listen-port></listener></listeners>")
				.replace("</web-connections>", "<tcp-listener><name>tcp1</name><server-listener-ref>tcp-server</server-listener-ref>"
						+ "<dispatcher-config-class>" + FramedConfig.class.getName() + "</dispatcher-config-class>"
						+ "<thread-pool><min>1</min><max>4</max></thread-pool></tcp-listener></web-connections>"), TestServer.module("proto"));
				Socket socket = new Socket("127.0.0.1", server.port("tcp-server"))) {
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// three messages in one write: a body larger than a read buffer, no body, a small body
			ByteArrayOutputStream messages = new ByteArrayOutputStream();
			// The 20000-byte body spans more than one read, and the empty body tests a zero
			// length.
			message(messages, "big", "x".repeat(20000));
			message(messages, "empty", "");
			message(messages, "small", "hello");
			socket.getOutputStream().write(messages.toByteArray());
			// Each answer holds the path info, the header length 12 and the body length. An empty
			// body shows as -.
			assertEquals("/big 12 20000 xxxxx", answer(in));
			assertEquals("/empty 12 -", answer(in));
			assertEquals("/small 12 5 hello", answer(in));
		}
	}

	private static void message(ByteArrayOutputStream out, String pathInfo, String body) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(body.length());
		// %-8s pads the name with spaces on the right. A name longer than 8 bytes would lengthen
		// the header and shift every later frame.
		data.write(String.format("%-8s", pathInfo).getBytes(StandardCharsets.US_ASCII));
		data.write(body.getBytes(StandardCharsets.US_ASCII));
	}

	private static String answer(DataInputStream in) throws IOException {
		// readInt and readFully block until all the bytes arrive, so a short answer ends in the
		// 10-second timeout.
		byte[] answer = new byte[in.readInt()];
		in.readFully(answer);
		return new String(answer, StandardCharsets.ISO_8859_1);
	}
}
