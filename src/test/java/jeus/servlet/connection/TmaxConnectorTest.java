/*
 * Each connector dials its own TransactionMonitor on that monitor's port. A client socket on the
 * monitor's client port then sends framed service calls, and these reach the proto module's
 * servlet. The helper call writes a 64-byte header and a body, then reads back a 64-byte header
 * and a length-prefixed body, checking the header fields. Calls on one socket run strictly one
 * after another, since each waits for its reply before the next is sent.
 */
package jeus.servlet.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.servlet.tcp.TmaxConfig;
import txmonitor.TransactionMonitor;

/**
 * A tmax-connector registers with the monitor stand-in, connects its one CLH connection and serves
 * on it, one after another, the service calls a client sends through the monitor. One with an XA
 * resource class does the same after its recovery scan and notify.
 */
class TmaxConnectorTest {
	@Test
	void serviceCallsAreRelayedToTheServletAndAnswered() throws Exception {
		// tmax1 is plain and tmax2 uses NoXids as its XA resource; both have single-thread pools
		// and share server group svg1. The client sockets open only after the server has started.
		try (TransactionMonitor monitor = new TransactionMonitor(1, 0, 0, 0); TransactionMonitor monitor2 = new TransactionMonitor(1, 0, 0, 0);
				TestServer server = TestServer.start(xml -> xml.replace("</web-connections>", "<tmax-connector><name>tmax1</name>"
						+ "<tmax-address>127.0.0.1</tmax-address><port>" + monitor.getMonitorPort() + "</port><server-group-name>svg1</server-group-name>"
						+ "<dispatcher-config-class>" + TmaxConfig.class.getName() + "</dispatcher-config-class>"
						+ "<thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector><tmax-connector><name>tmax2</name>"
						+ "<tmax-address>127.0.0.1</tmax-address><port>" + monitor2.getMonitorPort() + "</port><server-group-name>svg1</server-group-name>"
						+ "<xaresource-class>" + NoXids.class.getName() + "</xaresource-class><dispatcher-config-class>" + TmaxConfig.class.getName()
						+ "</dispatcher-config-class><thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector></web-connections>"), TestServer.module("proto"));
				Socket client = new Socket("127.0.0.1", monitor.getClientPort()); Socket client2 = new Socket("127.0.0.1", monitor2.getClientPort())) {
			// A reply that never comes fails the test after 20 seconds instead of hanging it.
			client.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			assertEquals("/upper 64 5 hello", call(in, out, "upper", "hello"));
			// An empty body goes as a header alone, with length 0.
			assertEquals("/none 64 -", call(in, out, "none", ""));
			assertEquals("/third 64 1 x", call(in, out, "third", "x"));
			client2.setSoTimeout(20000);
			// The XA connector serves the same call once its recovery is done.
			assertEquals("/upper 64 5 hello", call(new DataInputStream(client2.getInputStream()), new DataOutputStream(client2.getOutputStream()), "upper", "hello"));
		}
	}

	/** Sends a service message (type 1, the service name in SUBTYPE) and reads the reply, checking its header. */
	private static String call(DataInputStream in, DataOutputStream out, String service, String body) throws IOException {
		// Absolute puts leave the position at 0. They write the magic value at offset 0, message
		// type 1 at 8, and the body length at 36 (5 for "hello"). body.length() equals the byte
		// count only because the text is US-ASCII.
		ByteBuffer header = ByteBuffer.allocate(64).putInt(0, 0x544D4158).putInt(8, 1).putInt(36, body.length());
		// The service name starts at offset 44, so at most 20 bytes fit; a longer name makes put
		// throw BufferOverflowException.
		header.position(44);
		header.put(service.getBytes(StandardCharsets.US_ASCII));
		out.write(header.array());
		out.write(body.getBytes(StandardCharsets.US_ASCII));
		out.flush();
		byte[] reply = new byte[64];
		// Blocks until all 64 header bytes arrive or the socket times out.
		in.readFully(reply);
		ByteBuffer replyHeader = ByteBuffer.wrap(reply);
		assertEquals(0x544D4158, replyHeader.getInt(0));
		// The reply carries the service name at the same offset.
		assertEquals(service, new String(reply, 44, service.length(), StandardCharsets.US_ASCII));
		int length = in.readInt();
		// The header's length also counts the 4-byte prefix: for "/upper 64 5 hello", 17 bytes, it
		// holds 21.
		assertEquals(length + 4, replyHeader.getInt(36), "SVCILEN is the reply body's length");
		byte[] answer = new byte[length];
		in.readFully(answer);
		return new String(answer, StandardCharsets.ISO_8859_1);
	}

	/** An XA resource with no in-doubt branches. */
	public static class NoXids implements XAResource {
		/**
		 * There are no branches to recover, so the connector's recovery scan has nothing to
		 * resolve.
		 */
		public Xid[] recover(int flag) { return new Xid[0]; }
		public void start(Xid xid, int flags) { }
		public void end(Xid xid, int flags) { }
		public int prepare(Xid xid) { return XA_OK; }
		public void commit(Xid xid, boolean onePhase) { }
		public void rollback(Xid xid) { }
		public void forget(Xid xid) { }
		/**
		 * Only the same instance counts as the same resource manager.
		 */
		public boolean isSameRM(XAResource other) { return other == this; }
		public int getTransactionTimeout() { return 0; }
		public boolean setTransactionTimeout(int seconds) { return false; }
	}
}
