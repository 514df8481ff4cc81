/*
 * Sends hand-written HTTP/1.1 requests to the httpreq module and checks the raw answers. It covers
 * parameter and cookie decoding, keep-alive, chunked bodies with trailers and split reads, Expect:
 * 100-continue, and error statuses with error pages. Requests ending with Connection: close are
 * read to end of stream. On kept-alive sockets, readResponse frames each answer by its
 * Content-Length so the next request can go over the same connection. The single helper asserts
 * that a response holds exactly one status line.
 */
package jeus.servlet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Job 4: HTTP/1.1 requests to the module src/test/modules/httpreq through the server's own start and listener. */
class HttpRequestTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("httpreq"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void parametersHeadersAndCookies() throws IOException {
		// the module's request encoding (UTF-8) decodes the query and the cookies: \u00c3\u00a9 is the UTF-8 of \u00e9
		String get = server.http("GET /httpreq/echo?a=1&b=x+y&a=%26%3D&e=%C3%A9 HTTP/1.1\r\nHost: localhost\r\nx-test: one\r\n"
				+ "X-TEST: two\r\nCookie: c1=v1; c2=\"v 2\"\r\nCookie: c3=\u00c3\u00a9\r\nConnection: close\r\n\r\n");
		assertTrue(get.startsWith("HTTP/1.1 200 "), get);
		assertTrue(get.contains("\r\nSet-Cookie: served=yes; Path=/httpreq\r\n"), get);
		assertTrue(get.contains("\r\nX-Echo: GET\r\n"), get);
		assertTrue(get.endsWith("\r\n\r\nparam a=1,&=\nparam b=x y\nparam e=\u00c3\u00a9\nheader X-Test=one,two\n"
				+ "cookie c1=v1\ncookie c2=\"v 2\"\ncookie c3=\u00c3\u00a9\n"), get);

		// g has no = sign and comes back as an empty value.
		String body = "a=b1&f=x%26y&g";
		String post = server.http("POST /httpreq/echo?a=q HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		// For the same name, query parameters come before body parameters, so a gives q and then
		// b1.
		assertTrue(post.endsWith("\r\n\r\nparam a=q,b1\nparam f=x&y\nparam g=\nheader X-Test=\n"), post);
	}

	@Test
	void keepAliveCarriesAChunkedBodyWithTrailerAndTheNextRequest() throws IOException {
		try (Socket socket = connect()) {
			long start = System.nanoTime();
			send(socket, "POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\nTrailer: X-Sum\r\n"
					+ "Content-Type: text/plain\r\n\r\n5;name=value\r\nhello\r\n7\r\n, world\r\n0\r\nX-Sum: 12\r\n\r\n");
			String first = readResponse(socket.getInputStream());
			assertTrue(first.startsWith("HTTP/1.1 200 ") && first.contains("Connection: keep-alive"), first);
			assertTrue(first.endsWith("\r\n\r\nbody 12:hello, world\ntrailers {X-Sum=12}\n"), first);
			// getTrailerFields is woken when the trailers are read, well before its 3 s limit
			assertTrue(System.nanoTime() - start < 2_000_000_000L, "getTrailerFields waited for its limit");

			send(socket, "GET /httpreq/echo?n=2 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
			String second = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(second.startsWith("HTTP/1.1 200 ") && second.contains("\r\n\r\nparam n=2\n"), second);
		}
	}

	@Test
	void chunkedBodyWhoseDataEndsWhereAReadEnds() throws Exception {
		try (Socket socket = connect()) {
			send(socket, "POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n"
					+ "Content-Type: text/plain\r\nConnection: close\r\n\r\n5\r\nhello");
			// The pause makes the server's first read end right after the chunk data and before
			// its CRLF.
			Thread.sleep(300);
			send(socket, "\r\n7\r\n, world\r\n0\r\n\r\n");
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(answer.endsWith("\r\n\r\nbody 12:hello, world\n"), answer);
		}
	}

	@Test
	void transferEncodingChunkedInCapitals() throws IOException {
		String answer = server.http("POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: Chunked\r\n"
				+ "Content-Type: text/plain\r\nConnection: close\r\n\r\n5\r\nhello\r\n0\r\n\r\n");
		assertTrue(answer.startsWith("HTTP/1.1 200 ") && answer.endsWith("\r\n\r\nbody 5:hello\n"), answer);
	}

	@Test
	void expectContinueGetsTheInterimAnswerBeforeTheBodyOnEveryRequest() throws IOException {
		try (Socket socket = connect()) {
			for (String body : new String[] { "hello", "again!" }) {
				send(socket, "POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nExpect: 100-continue\r\n"
						+ "Content-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n");
				// readHead stops at the blank line, so none of the final answer is consumed before
				// the body is sent.
				assertEquals("HTTP/1.1 100 Continue\r\n\r\n", readHead(socket.getInputStream()));
				send(socket, body);
				String answer = readResponse(socket.getInputStream());
				assertTrue(answer.endsWith("\r\n\r\nbody " + body.length() + ":" + body + "\n"), answer);
			}
		}
	}

	@Test
	void errorAnswersAndErrorPages() throws IOException {
		assertTrue(server.http("GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400 "));
		// zz is not a hexadecimal chunk size.
		String badChunk = server.http("POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n"
				+ "Content-Type: text/plain\r\n\r\nzz\r\nhello\r\n0\r\n\r\n");
		assertTrue(badChunk.startsWith("HTTP/1.1 400 "), badChunk);
		assertTrue(server.http("POST /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5x\r\n\r\nhello")
				.startsWith("HTTP/1.1 400 "));

		// the servlet still reading that body fails to answer: none of its answer may reach later ones (on any worker)
		for (int i = 0; i < 6; i++) {
			// single makes sure that no other answer, such as output left over from the rejected
			// requests above, arrives together with the 404.
			String missing = single(server.get("/httpreq/nothere"));
			assertTrue(missing.startsWith("HTTP/1.1 404 "), missing);
			// The error page prints the status, the exception type (null for a plain 404) and the
			// request URI.
			assertTrue(missing.contains("error page 404 null /httpreq/nothere"), missing);
		}

		String put = single(server.http("PUT /httpreq/echo HTTP/1.1\r\nHost: localhost\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
		assertTrue(put.startsWith("HTTP/1.1 405 "), put);

		String mapped = single(server.get("/httpreq/fail"));
		assertTrue(mapped.startsWith("HTTP/1.1 500 "), mapped);
		assertTrue(mapped.contains("error page 500 java.lang.IllegalStateException /httpreq/fail"), mapped);
		String plain = single(server.get("/httpreq/fail?plain"));
		// The plain variant still answers 500 but without the mapped error page.
		assertTrue(plain.startsWith("HTTP/1.1 500 ") && !plain.contains("error page"), plain);
	}

	private static String single(String answer) {
		// Splitting on the status-line prefix with limit -1 gives one piece more than the number
		// of times it occurs, so exactly one answer gives 2 pieces.
		assertEquals(1, answer.split("HTTP/1.1 ", -1).length - 1, answer);
		return answer;
	}

	private static Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", server.port("http-server"));
		// The 10-second read timeout makes a missing answer fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		return socket;
	}

	private static void send(Socket socket, String data) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(data.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** The status line and headers, up to the empty line. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("closed after " + head);
			}
			head.append((char) b);
		}
		return head.toString();
	}

	/** One whole answer framed by its Content-Length, leaving the connection open. */
	private static String readResponse(InputStream in) throws IOException {
		String head = readHead(in);
		// at must be greater than 0 because the status line comes before every header. 16 is the
		// length of the text searched for, so the number runs from there to the next CR.
		int at = head.indexOf("Content-Length: ");
		assertTrue(at > 0, head);
		byte[] body = in.readNBytes(Integer.parseInt(head.substring(at + 16, head.indexOf('\r', at))));
		return head + new String(body, StandardCharsets.ISO_8859_1);
	}
}
