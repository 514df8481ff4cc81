/*
 * Runs HTTP/2 against one server shared by all tests, started once with <http2/> added to the HTTP
 * listener and with the proto and async modules. Most tests write raw frames with frame and HPACK
 * header blocks with block. They read frames back with head and decode headers with a Decoder.
 * open does the preface and SETTINGS exchange, and answers reads frames until a given number of
 * streams have ended. Each connection needs its own Encoder and Decoder, used in frame order,
 * since their dynamic tables are connection state. Other tests use the JDK HttpClient or plain
 * HTTP/1.1 text for the h2c upgrade.
 */
package jeus.servlet.connection.unified.http2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;

import jeus.server.TestServer;

/** HTTP/2 on the HTTP listener with an http2 element: prior knowledge (raw frames), h2c upgrade (JDK client), push. */
class Http2Test {
	/**
	 * Set in start and cleared by stop, so every test talks to this one server on its http-server
	 * port.
	 */
	private static TestServer server;
	private static int port;
	/** A request body longer than the servlet's first read. */
	private static final String BODY = "x".repeat(9000);

	@BeforeAll
	static void start() throws Exception {
		// The edit relies on server.xml having an </http-listener> tag; without one, http2 is
		// never enabled.
		server = TestServer.start(xml -> xml.replace("</http-listener>", "<http2/></http-listener>"), TestServer.module("proto"), TestServer.module("async"));
		port = server.port("http-server");
	}

	@AfterAll
	static void stop() {
		// Runs the shutdown that the server's start returned.
		server.close();
	}

	@Test
	void priorKnowledgeServesTwoStreamsAndAPush() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			// Empty SETTINGS: type 4, flags 0, stream 0, which keeps every default.
			frame(out, 4, 0, 0, new byte[0]);
			// head returns {length, type, flags, stream}; flags and stream must both be 0.
			int[] first = head(in);
			assertEquals(4, first[1], "the server's preface is a SETTINGS frame");
			assertEquals(0, first[2] | first[3]);
			in.readFully(new byte[first[0]]);
			// ACK (flag 1) for the server's SETTINGS.
			frame(out, 4, 1, 0, new byte[0]);

			// One encoder for both requests: the second block may refer to dynamic-table entries
			// the first one added, so the frames must go in this order.
			Encoder encoder = new Encoder(4096);
			// HEADERS with flags 5, END_HEADERS (4) plus END_STREAM (1): a GET with no body.
			frame(out, 1, 5, 1, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/proto/echo?push=1", ":authority", "localhost", "x-test", "t1"));
			// a POST without length: its worker reads before the body comes (sent once stream 1 ended)
			frame(out, 1, 4, 3, block(encoder, ":method", "POST", ":scheme", "http", ":path", "/proto/echo", ":authority", "localhost"));

			// Header-list size limit 8192, table size 4096; one decoder reads every block on this
			// connection in order.
			Decoder decoder = new Decoder(8192, 4096);
			Map<Integer, Map<String, String>> headers = new TreeMap<>();
			Map<Integer, String> bodies = new HashMap<>();
			Map<String, String> promise = new HashMap<>();
			boolean acked = false;
			int ended = 0;
			// Three ends are awaited: stream 1, stream 3 and the pushed stream.
			while (ended < 3) {
				int[] h = head(in);
				byte[] payload = new byte[h[0]];
				in.readFully(payload);
				// With PADDED (0x8) set, the first byte is the pad length; a 20-byte payload with
				// pad 3 keeps bytes 1 to 16.
				int pad = (h[2] & 8) != 0 ? payload[0] & 0xFF : 0, from = pad > 0 ? 1 : 0;
				switch (h[1]) {
				case 4:
					// Only an ACK SETTINGS frame has flags exactly 1.
					acked |= h[2] == 1;
					break;
				case 1:
					// The PRIORITY flag 0x20 adds 4 dependency bytes and 1 weight byte before the
					// block.
					from += (h[2] & 0x20) != 0 ? 5 : 0;
					decode(decoder, Arrays.copyOfRange(payload, from, payload.length - pad), headers.computeIfAbsent(h[3], s -> new TreeMap<>()));
					break;
				case 5:
					assertEquals(1, h[3], "promised on the request's stream");
					// The promised stream id is 31 bits; 0x7F masks off the reserved bit.
					promise.put("id", String.valueOf(((payload[from] & 0x7F) << 24) | ((payload[from + 1] & 0xFF) << 16) | ((payload[from + 2] & 0xFF) << 8) | (payload[from + 3] & 0xFF)));
					decode(decoder, Arrays.copyOfRange(payload, from + 4, payload.length - pad), promise);
					break;
				case 0:
					// The DATA payload without padding, appended per stream in arrival order.
					bodies.merge(h[3], new String(payload, from, payload.length - pad - from, StandardCharsets.UTF_8), String::concat);
					break;
				case 3:
				case 7:
					throw new AssertionError("RST_STREAM or GOAWAY on stream " + h[3]);
				default:
				}
				// END_STREAM is bit 1 on DATA and on HEADERS, so a HEADERS frame that ends its
				// stream also counts.
				if ((h[1] == 0 || h[1] == 1) && (h[2] & 1) != 0) {
					ended++;
					if (h[3] == 1) {
						// Sent only now, so stream 3's worker is already waiting for the body.
						// 9000 bytes fit in one frame under the default 16384 limit and within the
						// 65535 windows.
						frame(out, 0, 1, 3, BODY.getBytes(StandardCharsets.ISO_8859_1)); // stream 1 ended: now stream 3's body
					}
				}
			}
			assertTrue(acked, "our SETTINGS acknowledged");
			assertEquals("200", headers.get(1).get(":status"));
			assertEquals("yes", headers.get(1).get("x-echo"));
			assertEquals("GET /proto/echo?push=1 t1  null", bodies.get(1));
			assertEquals("200", headers.get(3).get(":status"));
			// Each run of x is replaced by its length, so the 9000-byte body reads as 9000.
			assertEquals("POST /proto/echo?null null 9000 null", Pattern.compile("x+").matcher(bodies.get(3)).replaceAll(x -> "" + x.group().length()));
			// Server-initiated streams are even, so the first push is stream 2.
			assertEquals("2", promise.get("id"));
			assertEquals("GET /proto/pushed.txt", promise.get(":method") + " " + promise.get(":path"));
			assertEquals("200", headers.get(2).get(":status"));
			assertEquals("pushed text\n", bodies.get(2));
		}
	}

	@Test
	void h2cUpgradeThenRequestsOnTheSameConnection() throws Exception {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
		URI uri = URI.create("http://127.0.0.1:" + port + "/proto/echo?x=1");
		HttpResponse<String> get = client.send(HttpRequest.newBuilder(uri).header("X-Test", "t2").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(HttpClient.Version.HTTP_2, get.version());
		assertEquals(200, get.statusCode());
		assertEquals("GET /proto/echo?x=1 t2  null", get.body());
		// The POST must also come back as HTTP/2, on the upgraded connection.
		HttpResponse<String> post = client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("hi")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(HttpClient.Version.HTTP_2, post.version());
		assertEquals("POST /proto/echo?x=1 null hi null", post.body());
	}

	@Test
	void anUpgradeRequestWhoseBodyIsStillComingIsServedAsHttp11() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			// The headers are flushed before the 9000-byte body is sent, and the server must
			// answer in HTTP/1.1 instead of switching.
			out.write(("POST /proto/echo HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\n"
					+ "HTTP2-Settings: AAMAAABkAAQCAAAAAAIAAAAA\r\nContent-Length: 9000\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			out.write(BODY.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			byte[] answer = new byte[8192];
			// One read of up to 8192 bytes is enough to see the status line.
			String head = new String(answer, 0, new DataInputStream(socket.getInputStream()).read(answer), StandardCharsets.ISO_8859_1);
			assertTrue(head.startsWith("HTTP/1.1 200"), head);
		}
	}

	@Test
	void anUpgradeWithRejectedSettingsGetsOnlyTheErrorPage() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			// This HTTP2-Settings value differs from the one sent above. The answer, read to the
			// end of the connection, must be a 400 with no 101 anywhere in it.
			socket.getOutputStream().write(("GET /proto/echo HTTP/1.1\r\nHost: localhost\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\n"
					+ "HTTP2-Settings: AAMAAABkAAQC\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(answer.startsWith("HTTP/1.1 400") && !answer.contains(" 101 "), answer);
		}
	}

	@Test
	void aPriorityForAClosedStreamIsIgnored() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Empty client SETTINGS.
			DataInputStream in = open(socket, new byte[0]);
			Encoder encoder = new Encoder(4096);
			Decoder decoder = new Decoder(8192, 4096);
			frame(socket.getOutputStream(), 1, 5, 1, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/proto/echo", ":authority", "localhost"));
			assertEquals("200", answers(in, decoder, 1).get(1).get(":status"));
			// PRIORITY (type 2) for ended stream 1, with a 5-byte payload: dependency 0 and weight
			// byte 15. Stream 3 must still get its 200 afterwards.
			frame(socket.getOutputStream(), 2, 0, 1, new byte[] {0, 0, 0, 0, 15}); // stream 1 has ended
			frame(socket.getOutputStream(), 1, 5, 3, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/proto/echo", ":authority", "localhost"));
			assertEquals("200", answers(in, decoder, 1).get(3).get(":status"));
		}
	}

	@Test
	void aClientWithNoHeaderTableGetsAnswersToIndexedRequests() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataInputStream in = open(socket, new byte[] {0, 1, 0, 0, 0, 0}); // SETTINGS_HEADER_TABLE_SIZE 0
			Encoder encoder = new Encoder(4096); // the server's table: the second request refers to it
			for (int stream = 1; stream <= 3; stream += 2) {
				frame(socket.getOutputStream(), 1, 5, stream, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/proto/echo", ":authority", "localhost"));
			}
			// The decoder's table size is 0, to match the SETTINGS sent; both streams must answer
			// 200.
			Map<Integer, Map<String, String>> headers = answers(in, new Decoder(8192, 0), 2);
			assertEquals("200", headers.get(1).get(":status"));
			assertEquals("200", headers.get(3).get(":status"));
		}
	}

	@Test
	void twoStreamsThatSetAWriteListenerWhileTheOutputWaitsBothEnd() throws Exception {
		// Left unconnected, so openWide can set the receive buffer first.
		try (Socket socket = new Socket()) {
			DataInputStream in = openWide(socket);
			OutputStream out = socket.getOutputStream();
			Encoder encoder = new Encoder(4096);
			// n=4000000 on stream 1: its body fills the small receive buffer, and the server's
			// output waits.
			frame(out, 1, 5, 1, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/async/nb?n=4000000", ":authority", "localhost"));
			Thread.sleep(500); // its body fills the socket
			for (int stream = 3; stream <= 5; stream += 2) {
				frame(out, 1, 5, stream, block(encoder, ":method", "GET", ":scheme", "http", ":path", "/async/nb?n=100000", ":authority", "localhost"));
			}
			Thread.sleep(500); // both set their WriteListener before we read
			for (int ended = 0; ended < 2; ) { // only the ends of streams 3 and 5 are counted
				int[] h = head(in);
				in.readFully(new byte[h[0]]);
				assertTrue(h[1] != 3 && h[1] != 7, "RST_STREAM or GOAWAY on stream " + h[3]);
				// Counts an end only on streams above 1, and only for DATA or HEADERS with
				// END_STREAM; stream 1's frames are read and dropped to drain the socket.
				ended += h[3] > 1 && (h[1] == 0 || h[1] == 1) && (h[2] & 1) != 0 ? 1 : 0;
			}
		}
	}

	@Test
	void aWriteListenerThatFindsTheOutputBlockedIsCalledAgain() throws Exception {
		try (Socket socket = new Socket()) {
			DataInputStream in = openWide(socket);
			// n=20000000 makes the output block long before the body is done; answers then reads
			// until stream 1 ends.
			frame(socket.getOutputStream(), 1, 5, 1, block(new Encoder(4096), ":method", "GET", ":scheme", "http", ":path", "/async/nb?n=20000000", ":authority", "localhost"));
			Thread.sleep(500); // its servlet finds isReady() false before we read
			assertEquals("200", answers(in, new Decoder(8192, 4096), 1).get(1).get(":status"));
		}
	}

	/** Connects with the largest stream and connection windows; a small receive buffer soon makes the server's output wait. */
	private static DataInputStream openWide(Socket socket) throws IOException {
		socket.setReceiveBufferSize(8192); // before the connect
		socket.connect(new InetSocketAddress("127.0.0.1", port));
		DataInputStream in = open(socket, new byte[] {0, 4, 0x7F, -1, -1, -1}); // SETTINGS_INITIAL_WINDOW_SIZE 2^31-1
		// The increment 0x7FFF0000 = 2147418112, added to the default 65535, gives exactly 2^31-1,
		// the largest connection window.
		frame(socket.getOutputStream(), 8, 0, 0, new byte[] {0x7F, -1, 0, 0}); // WINDOW_UPDATE of the connection
		return in;
	}

	/**
	 * Encodes the name/value pairs in order, none marked sensitive, updating the encoder's dynamic
	 * table as it goes.
	 */
	private static byte[] block(Encoder encoder, String... fields) throws IOException {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			encoder.encodeHeader(block, fields[i].getBytes(StandardCharsets.ISO_8859_1), fields[i + 1].getBytes(StandardCharsets.ISO_8859_1), false);
		}
		return block.toByteArray();
	}

	/**
	 * The block must be complete; endHeaderBlock closes it, so the next block starts fresh.
	 */
	private static void decode(Decoder decoder, byte[] block, Map<String, String> into) throws IOException {
		decoder.decode(new ByteArrayInputStream(block), (name, value, sensitive) -> into.put(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1)));
		decoder.endHeaderBlock();
	}

	/**
	 * Writes the 9-byte frame header, big-endian: 24-bit length, type, flags and a 32-bit stream
	 * id. A length over 2^24-1 is cut to its low 24 bits.
	 */
	private static void frame(OutputStream out, int type, int flags, int stream, byte[] payload) throws IOException {
		int n = payload.length;
		out.write(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n, (byte) type, (byte) flags, (byte) (stream >> 24), (byte) (stream >> 16), (byte) (stream >> 8), (byte) stream});
		out.write(payload);
		out.flush();
	}

	/** The prefaces: ours with the given SETTINGS payload, then the server's SETTINGS, acknowledged. */
	private static DataInputStream open(Socket socket, byte[] settings) throws IOException {
		socket.setSoTimeout(10000);
		OutputStream out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		frame(out, 4, 0, 0, settings);
		// The server's first frame is read and discarded without checking its type.
		in.readFully(new byte[head(in)[0]]);
		frame(out, 4, 1, 0, new byte[0]);
		return in;
	}

	/** The response headers per stream, read until the given number of streams ended. */
	private static Map<Integer, Map<String, String>> answers(DataInputStream in, Decoder decoder, int streams) throws IOException {
		Map<Integer, Map<String, String>> headers = new TreeMap<>();
		while (streams > 0) {
			int[] h = head(in);
			byte[] payload = new byte[h[0]];
			in.readFully(payload);
			// RST_STREAM (3) and GOAWAY (7) fail the test at once.
			assertTrue(h[1] != 3 && h[1] != 7, "RST_STREAM or GOAWAY on stream " + h[3]);
			// Only HEADERS payloads are decoded, with no padding or priority handling; DATA
			// payloads are dropped.
			if (h[1] == 1) {
				decode(decoder, payload, headers.computeIfAbsent(h[3], s -> new TreeMap<>()));
			}
			if ((h[1] == 0 || h[1] == 1) && (h[2] & 1) != 0) {
				streams--;
			}
		}
		return headers;
	}

	/** A frame header: length, type, flags, stream id. */
	private static int[] head(DataInputStream in) throws IOException {
		// The 24-bit length is built from one byte and one short; the stream id has its reserved
		// top bit masked off.
		int length = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
		return new int[] {length, in.readUnsignedByte(), in.readUnsignedByte(), in.readInt() & 0x7FFFFFFF};
	}
}
