/*
 * Checks ByteString as a window of offset and length over a shared byte array, and
 * LimitedInputStream as a stream that reads no further than its limit.
 */
package jeus.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Byte views of the request parsers and the body stream that stops at its length. */
class ByteStringTest {
	@Test
	void aViewReadsOnlyItsBytesAndAppendCopiesThem() {
		byte[] wire = "GET /p\u00e9?q HTTP/1.1".getBytes(StandardCharsets.ISO_8859_1);
		// Offset 4 and length 4 select "/p", the byte E9 and "?". The E9 byte reads as é in
		// ISO_8859_1.
		ByteString uri = new ByteString(wire, 4, 4);
		assertEquals("/p\u00e9?", uri.toString());
		assertEquals(3, uri.indexOf('?'));
		assertEquals(-1, uri.indexOf('H'));
		// Two bytes, "q=", are appended. Writing into wire afterwards leaves the text unchanged
		// and the offset 0, so the append moved the view into an array of its own.
		uri.append("q=1".getBytes(StandardCharsets.ISO_8859_1), 0, 2);
		wire[4] = 'X';
		assertEquals("/p\u00e9?q=", uri.toString());
		assertEquals(0, uri.getOffset());

		ByteString s = new ByteString();
		s.setString("a;b");
		assertEquals(1, s.indexOf(';'));
		s.append(new byte[] { 'c' }, 0, 1);
		assertEquals("a;bc", s.getString());
	}

	@Test
	void limitedStreamStopsAtTheLimitAndLeavesTheRest() throws IOException {
		ByteArrayInputStream connection = new ByteArrayInputStream("abcdefgh".getBytes(StandardCharsets.ISO_8859_1));
		LimitedInputStream body = new LimitedInputStream(connection, 5);
		byte[] b = new byte[10];
		// With a limit of 5, reading 3 leaves 2 available, and asking for 7 more still returns
		// only 2.
		assertEquals(3, body.read(b, 0, 3));
		assertEquals(2, body.available());
		assertEquals(2, body.read(b, 3, 7));
		assertEquals(-1, body.read());
		assertEquals("abcde", new String(b, 0, 5, StandardCharsets.ISO_8859_1));
		body.close();
		// close does not drain the underlying stream: its next byte is still 'f'.
		assertEquals('f', connection.read());
		// A negative limit gives end of stream at once.
		assertEquals(-1, new LimitedInputStream(connection, -1).read());
	}
}
