/*
 * Builds multipart/form-data bodies by hand, posts them over a raw socket to the multipart module,
 * and compares the servlet's text answer with lines computed locally. Each part is summarised as
 * its name, file name, length and CRC-32, so large random contents can be checked without echoing
 * them back. The post helper sends a body either with Content-Length or chunked, split at given
 * offsets with pauses in between. The tests use this to move delimiters across read edges and to
 * reach the size limits.
 */
package jeus.servlet.engine.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Uploads to the module src/test/modules/multipart through the server's own start, over raw HTTP. */
class MultipartTest {
	/**
	 * The boundary, quoted in the Content-Type header and written with a leading -- before each
	 * part.
	 */
	private static final String B = "xYz-12";
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("multipart"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static void part(ByteArrayOutputStream body, String name, String file, byte[] content) {
		// A file part gets a filename and a Content-Type: text/plain header, while a field part
		// gets neither.
		body.writeBytes(("--" + B + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: text/plain") + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		body.writeBytes(content);
		body.writeBytes("\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String line(String name, String file, byte[] content) {
		CRC32 crc = new CRC32();
		crc.update(content);
		// Uses the same format the servlet prints for each part. A null file name appears as the
		// word null through string concatenation.
		return name + " " + file + " " + content.length + " " + Long.toHexString(crc.getValue()) + "\n";
	}

	/**
	 * Posts the body with its length, or chunked (one chunk a piece) without one, cut at the
	 * offsets given: each piece is sent alone, so the engine reads it alone.
	 */
	private static String post(String path, byte[] body, boolean chunked, int... cuts) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", server.port("http-server"))) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(("POST /mp/" + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
					+ "Content-Type: multipart/form-data; boundary=\"" + B + "\"\r\n"
					+ (chunked ? "Transfer-Encoding: chunked" : "Content-Length: " + body.length) + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			int from = 0;
			// Loops cuts.length + 1 times: each cut ends a piece, and the last piece runs to the
			// end of the body. For example, cuts 100 and 250 on a 400-byte body give the pieces
			// 0-100, 100-250 and 250-400.
			for (int i = 0; i <= cuts.length; i++) {
				int to = i < cuts.length ? cuts[i] : body.length;
				if (chunked) {
					out.write((Integer.toHexString(to - from) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				out.write(body, from, to - from);
				// In chunked mode each chunk is closed with CRLF, and the last one is followed by
				// the zero-size chunk that ends the body.
				out.write((chunked ? "\r\n" + (to == body.length ? "0\r\n\r\n" : "") : "").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				if (i < cuts.length) {
					Thread.sleep(30);
				}
				from = to;
			}
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static String body(String answer) {
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		return answer.substring(answer.indexOf("\r\n\r\n") + 4);
	}

	@Test
	void fieldsAndFilesArriveAsPartsAndFieldsAsParameters() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] big = new byte[5000]; // past the file size threshold: kept in a file
		new Random(1).nextBytes(big);
		part(body, "field", null, "v1".getBytes(StandardCharsets.ISO_8859_1));
		part(body, "file", "a.txt", "hello".getBytes(StandardCharsets.ISO_8859_1));
		part(body, "big", "b.bin", big);
		body.writeBytes(("--" + B + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(line("field", null, "v1".getBytes(StandardCharsets.ISO_8859_1))
				+ line("file", "a.txt", "hello".getBytes(StandardCharsets.ISO_8859_1)) + line("big", "b.bin", big)
				+ "field=v1 file=text/plain", body(post("upload", body.toByteArray(), false)));
	}

	@Test
	void boundariesAreFoundWhereverTheBodyIsCut() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder expected = new StringBuilder();
		body.writeBytes("preamble\r\n".getBytes(StandardCharsets.ISO_8859_1));
		byte[] big = new byte[20000]; // more than the parser buffers at once
		new Random(2).nextBytes(big);
		part(body, "big", "b", big);
		expected.append(line("big", "b", big));
		// bodies that hold most of the delimiter, or end in a piece of it; then delimiters cut at every place
		int[] cuts = new int[9];
		String[] texts = {"", "a\r\n--" + B.substring(0, 5) + "b", "c\r\n-", "d\r\n--", "\r\n\r\n", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		for (int i = 0; i < texts.length; i++) {
			byte[] content = texts[i].getBytes(StandardCharsets.ISO_8859_1);
			part(body, "t", null, content);
			expected.append(line("t", null, content));
			if (i >= 5) {
				// For i from 5 to 13, the cut lands i-4 bytes after the start of the CRLF that
				// ends the part just written. That is 1 to 9 bytes into the CRLF plus the next
				// part's --xYz-12 line, so each split falls one byte later in the delimiter.
				cuts[i - 5] = body.size() - 2 + i - 4;
			}
		}
		// A space follows the closing delimiter before its CRLF, and then comes an epilogue that
		// itself holds a delimiter line. The expected text shows that none of this creates a part.
		body.writeBytes(("--" + B + "-- \r\nepilogue\r\n--" + B + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// No part named field or file is sent, so both come back null.
		expected.append("field=null file=null");
		assertEquals(expected.toString(), body(post("upload", body.toByteArray(), false, cuts)));
		// Sends the same cuts again with chunked framing, where each piece is its own chunk.
		assertEquals(expected.toString(), body(post("upload", body.toByteArray(), true, cuts)));
	}

	@Test
	void sizeLimitsEndInTheEnginesError() throws Exception {
		ByteArrayOutputStream tooBigFile = new ByteArrayOutputStream();
		part(tooBigFile, "file", "a", new byte[30001]);
		tooBigFile.writeBytes(("--" + B + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(post("upload", tooBigFile.toByteArray(), false).startsWith("HTTP/1.1 500"));

		ByteArrayOutputStream small = new ByteArrayOutputStream();
		part(small, "field", null, new byte[150]);
		small.writeBytes(("--" + B + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// A single 150-byte field passes the small servlet's limits, even when sent chunked.
		assertTrue(body(post("small", small.toByteArray(), true)).startsWith("field null 150 "));
		// web.xml's max-request-size, by the declared length and by what is read without one
		part(small, "more", null, new byte[150]);
		assertTrue(post("small", small.toByteArray(), false).startsWith("HTTP/1.1 500"));
		assertTrue(post("small", small.toByteArray(), true).startsWith("HTTP/1.1 500"));
		// nothing of the files kept on disk stays behind, also of the one refused half way
		assertEquals("0", body(server.get("/mp/upload")));
	}
}
