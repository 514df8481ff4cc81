package jeus.servlet.webtob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jeus.server.TestServer;
import frontserver.FrontWebServer;

/**
 * Two webtob-connectors of the server configuration, one on WJP v1 and one on v2, register with a
 * front web server replacement each; HTTP/1.1 requests sent to a front server reach the servlet
 * through the engine's WJP reader and come back through its WJP writer, on one kept-alive client
 * connection.
 */
class WebtoBConnectorTest {
	private static final FrontWebServer[] fronts = new FrontWebServer[3];
	/** The front server of a composite-listener's connector (the default connection pool), played by the test itself. */
	private static ServerSocket peer;
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		fronts[1] = new FrontWebServer(0, 0);
		fronts[2] = new FrontWebServer(0, 0);
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(20000);
		server = TestServer.start(xml -> xml.replace("</listeners>", "<listener><name>composite</name><listen-address>127.0.0.1"
				+ "</listen-address><listen-port>0</listen-port></listener></listeners>").replace("</web-connections>", connector(1)
				+ connector(2) + "<composite-listener><name>composite1</name><server-listener-ref>composite</server-listener-ref>"
				+ "<webtob-connector><registration-id>composite</registration-id><network-address><ip-address>127.0.0.1</ip-address><port>"
				+ peer.getLocalPort() + "</port></network-address></webtob-connector>"
				+ "</composite-listener></web-connections>"), TestServer.module("wjp"));
	}

	private static String connector(int version) {
		return "<webtob-connector><name>wjp" + version + "</name><registration-id>group:server" + version
				+ "</registration-id><wjp-version>" + version + "</wjp-version><max-querystring-size>12</max-querystring-size><network-address><ip-address>127.0.0.1</ip-address><port>"
				+ fronts[version].getWjpPort() + "</port></network-address><thread-pool><number>2</number></thread-pool></webtob-connector>";
	}

	@AfterAll
	static void stop() {
		if (server != null) {
			server.close();
		}
		try {
			peer.close();
		} catch (IOException e) {
			// closing
		}
		for (FrontWebServer front : fronts) {
			if (front != null) {
				front.close();
			}
		}
	}

	@ParameterizedTest(name = "WJP v{0}")
	@ValueSource(ints = { 1, 2 })
	void requestsAreRelayedThroughTheConnector(int version) throws Exception {
		try (Socket client = new Socket("127.0.0.1", fronts[version].getHttpPort())) {
			client.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			String remote = " 127.0.0.1:" + client.getLocalPort() + " ";
			assertEquals("200 GET /wjp/echo a=1&b=%20 t1" + remote + "0 []",
					exchange(client, in, "GET /wjp/echo?a=1&b=%20 HTTP/1.1\r\nX-Test: t1\r\n\r\n"));
			assertEquals("200 POST /wjp/echo null null" + remote + "5 [hello]",
					exchange(client, in, "POST /wjp/echo HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello"));
			assertEquals("200 PUT /wjp/echo null null" + remote + "5 [abcde]",
					exchange(client, in, "PUT /wjp/echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"));
			// a body written in flushed pieces goes out in several WJP packets, chunked to the client
			assertEquals("200 GET /wjp/echo size=12000 null" + remote + "0 []" + "x".repeat(12000),
					exchange(client, in, "GET /wjp/echo?size=12000 HTTP/1.1\r\n\r\n"));
			assertEquals("200 ", exchange(client, in, "HEAD /wjp/echo HTTP/1.1\r\n\r\n"));
			assertTrue(exchange(client, in, "GET /wjp/missing HTTP/1.1\r\n\r\n").startsWith("404 "));
			// an HTTP/1.0 body of unknown length ends where the engine has the front server close the client
			assertEquals("200 GET /wjp/echo size=12000 null" + remote + "0 []" + "x".repeat(12000),
					exchange(client, in, "GET /wjp/echo?size=12000 HTTP/1.0\r\nConnection: keep-alive\r\n\r\n"));
		}
	}

	/** A query of 12 bytes, some of them above 0x7F, is within the connector's limit of 12. */
	@ParameterizedTest(name = "WJP v{0}")
	@ValueSource(ints = { 1, 2 })
	void queryWithinTheSizeLimitIsServed(int version) throws Exception {
		try (Socket client = new Socket("127.0.0.1", fronts[version].getHttpPort())) {
			client.setSoTimeout(20000);
			assertTrue(exchange(client, new BufferedInputStream(client.getInputStream()),
					"GET /wjp/echo?q=" + "\u00c3\u00a9".repeat(5) + " HTTP/1.1\r\n\r\n").startsWith("200 "));
		}
	}

	/**
	 * The composite-listener's connector reads the front server's frames from a selector: a request
	 * sent right behind the registration reply is not lost in the hand-over from the registration's
	 * reader, and a frame whose 12-byte header comes in two pieces waits for the rest instead of
	 * going to a request processor half read.
	 */
	@Test
	void compositeConnectorWaitsForAFrameThatArrivesInPieces() throws Exception {
		try (Socket engine = peer.accept()) {
			engine.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(engine.getInputStream());
			OutputStream out = engine.getOutputStream();
			byte[] header = new byte[12];
			in.readFully(header);
			in.readFully(new byte[ByteBuffer.wrap(header).getInt(4)]);
			// the registration reply: type 1 with the svri attribute (5, an int)
			byte[] reply = ByteBuffer.allocate(20).putShort((short) 5678).put((byte) 2).put((byte) 1).putInt(8).putInt(0)
					.putShort((short) 1).put((byte) 5).put((byte) 3).putInt(1).array();
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(part);
			data.write(0);
			data.writeUTF("GET");
			data.write(0);
			data.writeUTF("HTTP/1.1");
			data.writeUTF("/wjp/echo");
			data.writeShort(1);
			data.write(new byte[] { 2, 3 }); // the sequence number
			data.writeInt(1);
			data.writeShort(0);
			byte[] request = ByteBuffer.allocate(16 + part.size()).putShort((short) 5678).put((byte) 2).put((byte) 0x84)
					.putInt(4 + part.size()).putInt(0).putInt(part.size()).put(part.toByteArray()).array();
			// the first request comes with the reply, the second with its header in two pieces
			out.write(ByteBuffer.allocate(20 + request.length).put(reply).put(request).array());
			for (int i = 0; i < 2; i++) {
				if (i == 1) {
					out.write(request, 0, 6);
					out.flush();
					Thread.sleep(300);
					out.write(request, 6, request.length - 6);
				}
				in.readFully(header);
				byte[] answer = new byte[ByteBuffer.wrap(header).getInt(4)];
				in.readFully(answer);
				assertEquals(0x88, header[3] & 0xff, "the last packet of an answer (type 8)");
				String http = new String(answer, StandardCharsets.ISO_8859_1);
				assertTrue(http.contains("HTTP/1.1 200 OK\r\n") && http.endsWith("\r\n\r\nGET /wjp/echo null null 127.0.0.1:-1 -1 []"), http);
			}
		}
	}

	/** Sends a request (a Host header added) and reads one answer: its status code and its body. */
	private static String exchange(Socket client, InputStream in, String request) throws IOException {
		client.getOutputStream().write(request.replaceFirst("\r\n", "\r\nHost: localhost\r\n").getBytes(StandardCharsets.ISO_8859_1));
		String status = line(in).split(" ")[1];
		long length = -1;
		boolean chunked = false;
		for (String header; !(header = line(in).toLowerCase(Locale.ROOT)).isEmpty();) {
			if (header.startsWith("content-length:")) {
				length = Long.parseLong(header.substring(15).trim());
			}
			chunked |= header.equals("transfer-encoding: chunked");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (request.startsWith("HEAD")) {
			return status + " ";
		} else if (chunked) {
			for (int size; (size = Integer.parseInt(line(in).trim(), 16)) > 0; line(in)) {
				body.write(in.readNBytes(size));
			}
			line(in);
		} else {
			body.write(length < 0 ? in.readAllBytes() : in.readNBytes((int) length));
		}
		return status + " " + body.toString(StandardCharsets.UTF_8);
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				throw new IOException("closed after " + line);
			}
			line.append((char) b);
		}
		return line.toString().trim();
	}
}
