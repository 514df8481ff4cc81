package jeus.servlet.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.servlet.tcp.TmaxConfig;
import txmonitor.TransactionMonitor;

/**
 * A tmax-connector registers with the monitor stand-in, connects its one CLH connection and serves
 * on it, one after another, the service calls a client sends through the monitor.
 */
class TmaxConnectorTest {
	@Test
	void serviceCallsAreRelayedToTheServletAndAnswered() throws Exception {
		try (TransactionMonitor monitor = new TransactionMonitor(1, 0, 0, 0);
				TestServer server = TestServer.start(xml -> xml.replace("</web-connections>", "<tmax-connector><name>tmax1</name>"
						+ "<tmax-address>127.0.0.1</tmax-address><port>" + monitor.getMonitorPort() + "</port><server-group-name>svg1</server-group-name>"
						+ "<dispatcher-config-class>" + TmaxConfig.class.getName() + "</dispatcher-config-class>"
						+ "<thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector></web-connections>"), TestServer.module("proto"));
				Socket client = new Socket("127.0.0.1", monitor.getClientPort())) {
			client.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			assertEquals("/upper 64 5 hello", call(in, out, "upper", "hello"));
			assertEquals("/none 64 -", call(in, out, "none", ""));
			assertEquals("/third 64 1 x", call(in, out, "third", "x"));
		}
	}

	/** Sends a service message (type 1, the service name in SUBTYPE) and reads the reply, checking its header. */
	private static String call(DataInputStream in, DataOutputStream out, String service, String body) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(64).putInt(0, 0x544D4158).putInt(8, 1).putInt(36, body.length());
		header.position(44);
		header.put(service.getBytes(StandardCharsets.US_ASCII));
		out.write(header.array());
		out.write(body.getBytes(StandardCharsets.US_ASCII));
		out.flush();
		byte[] reply = new byte[64];
		in.readFully(reply);
		ByteBuffer replyHeader = ByteBuffer.wrap(reply);
		assertEquals(0x544D4158, replyHeader.getInt(0));
		assertEquals(service, new String(reply, 44, service.length(), StandardCharsets.US_ASCII));
		int length = in.readInt();
		assertEquals(length + 4, replyHeader.getInt(36), "SVCILEN is the reply body's length");
		byte[] answer = new byte[length];
		in.readFully(answer);
		return new String(answer, StandardCharsets.ISO_8859_1);
	}
}
