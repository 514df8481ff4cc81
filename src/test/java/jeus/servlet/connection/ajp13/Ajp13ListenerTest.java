package jeus.servlet.connection.ajp13;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Speaks AJP13 as a web server would to the sample configuration's AJP listener (ajp-server). */
class Ajp13ListenerTest {
	private DataInputStream in;
	private OutputStream out;
	private ByteArrayOutputStream packet;

	@Test
	void forwardRequestsAreAnsweredWithHeadersBodyChunksAndEnd() throws Exception {
		try (TestServer server = TestServer.start(xml -> xml.replace("<name>ajp1</name>",
				"<name>ajp1</name><max-post-size>150000</max-post-size><max-querystring-size>300</max-querystring-size>"),
				TestServer.module("proto"));
				Socket socket = new Socket("127.0.0.1", server.port("ajp-server"))) {
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();

			send(new byte[] {10}); // CPING is answered with CPONG
			assertArrayEquals(new byte[] {9}, read());

			// a stored method (code 0xFF), coded and named headers, query, secret and request attribute;
			// no length: the body comes only on GET_BODY_CHUNK, up to a chunk of length 0
			DataOutputStream forward = forward(0xFF, "/proto/echo", 2);
			forward.writeShort(0xA00B);
			str(forward, "localhost");
			str(forward, "X-Test");
			str(forward, "t1");
			forward.write(5);
			str(forward, "a=1");
			forward.write(12);
			str(forward, "s3cret");
			forward.write(10);
			str(forward, "route");
			str(forward, "r1");
			forward.write(13);
			str(forward, "PATCH");
			forward.write(0xFF);
			send(packet.toByteArray());
			List<String> chunks = new ArrayList<>();
			Map<String, String> headers = answer(chunks, "abcd", "efghij", "");
			assertEquals("200 OK", headers.get("status"));
			assertEquals("yes", headers.get("X-Echo"));
			assertEquals("text/plain", headers.get("0xa001").replaceFirst(";.*", ""));
			assertEquals("PATCH /proto/echo?a=1 t1 abcdefghij r1", String.join("", chunks));

			// on the same connection, a POST with Content-Length (coded) over one packet: the first
			// chunk comes unasked, the rest on GET_BODY_CHUNK; the answer spans several body chunks
			String body = "x".repeat(9000);
			forward = forward(4, "/proto/echo", 1);
			forward.writeShort(0xA008);
			str(forward, "9000");
			forward.write(0xFF);
			send(packet.toByteArray());
			send(chunk(body.substring(0, 8186)));
			chunks.clear();
			headers = answer(chunks, body.substring(8186));
			assertEquals("200 OK", headers.get("status"));
			assertEquals("POST /proto/echo?null null 9000 null", Pattern.compile("x+").matcher(String.join("", chunks)).replaceAll(x -> "" + x.group().length()));
			assertEquals(2, chunks.size());

			// HEAD (code 3) of a static file: its length goes as the coded Content-Length, no body chunk
			forward(3, "/proto/pushed.txt", 0).write(0xFF);
			send(packet.toByteArray());
			chunks.clear();
			headers = answer(chunks);
			assertEquals("200 OK 12 []", headers.get("status") + " " + headers.get("0xa003") + " " + chunks);

			// the listener's limits: a query string over max-querystring-size is answered 414, a body
			// over max-post-size (its first chunk unasked, as a web server sends it) 413; an answer
			// to a request that failed to read closes the connection, so each goes on its own
			forward = forward(2, "/proto/echo", 0);
			forward.write(5);
			str(forward, "q=" + "a".repeat(398));
			forward.write(0xFF);
			send(packet.toByteArray());
			assertEquals("414", answer(chunks).get("status").substring(0, 3));
			try (Socket again = new Socket("127.0.0.1", server.port("ajp-server"))) {
				in = new DataInputStream(again.getInputStream());
				out = again.getOutputStream();
				forward = forward(4, "/proto/echo", 1);
				forward.writeShort(0xA008);
				str(forward, "160000");
				forward.write(0xFF);
				send(packet.toByteArray());
				send(chunk("x".repeat(8186)));
				assertEquals("413", answer(chunks).get("status").substring(0, 3));
			}
		}
	}

	private DataOutputStream forward(int method, String uri, int headers) throws IOException {
		DataOutputStream d = new DataOutputStream(packet = new ByteArrayOutputStream());
		d.write(2);
		d.write(method);
		for (String s : new String[] {"HTTP/1.1", uri, "127.0.0.1", "client", "localhost"}) {
			str(d, s);
		}
		d.writeShort(80);
		d.write(0);
		d.writeShort(headers);
		return d;
	}

	private static void str(DataOutputStream d, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		d.writeShort(b.length);
		d.write(b);
		d.write(0);
	}

	private static byte[] chunk(String data) {
		byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
		byte[] c = new byte[b.length + 2];
		c[0] = (byte) (b.length >> 8);
		c[1] = (byte) b.length;
		System.arraycopy(b, 0, c, 2, b.length);
		return c;
	}

	private void send(byte[] payload) throws IOException {
		out.write(new byte[] {0x12, 0x34, (byte) (payload.length >> 8), (byte) payload.length});
		out.write(payload);
		out.flush();
	}

	private byte[] read() throws IOException {
		assertEquals('A', in.read());
		assertEquals('B', in.read());
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		return payload;
	}

	/** Reads packets up to END_RESPONSE (which must allow reuse), answering each GET_BODY_CHUNK with the next of the given chunks. */
	private Map<String, String> answer(List<String> chunks, String... bodyChunks) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		int next = 0;
		while (true) {
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(read()));
			switch (p.read()) {
			case 6:
				p.readUnsignedShort();
				send(chunk(bodyChunks[next++]));
				break;
			case 4:
				headers.put("status", p.readUnsignedShort() + " " + str(p));
				for (int n = p.readUnsignedShort(); n > 0; n--) {
					p.mark(2);
					int code = p.readUnsignedShort();
					p.reset();
					headers.put((code & 0xFF00) == 0xA000 ? "0x" + Integer.toHexString(p.readUnsignedShort()) : str(p), str(p));
				}
				break;
			case 3:
				byte[] data = new byte[p.readUnsignedShort()];
				p.readFully(data);
				chunks.add(new String(data, StandardCharsets.ISO_8859_1));
				break;
			case 5:
				assertEquals(1, p.read(), "reuse");
				assertEquals(bodyChunks.length, next, "body chunks asked for");
				return headers;
			default:
				throw new AssertionError("packet type");
			}
		}
	}

	private static String str(DataInputStream p) throws IOException {
		byte[] b = new byte[p.readUnsignedShort()];
		p.readFully(b);
		p.read();
		return new String(b, StandardCharsets.ISO_8859_1);
	}
}
