/*
 * Checks the resource servlet that serves the webstatic module's static files under /st, using
 * requests sent over raw HTTP/1.1. One server is started before the tests and closed after them.
 * send builds each request. header and body split the raw response text, and assertStatus checks
 * its status line. Most checks use a.txt, a 20-byte file, so every length, range and body can be
 * worked out by hand.
 */
package jeus.servlet.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Static files of the webstatic module (context /st) through the resource servlet. */
class ResourceServletTest {
	/**
	 * Shared by all three tests. It is set in start and closed in stop, so it lives for the whole
	 * class.
	 */
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("webstatic"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Builds a full request from the request line, Host, each extra header and Connection: close,
	 * with CRLF line ends and a blank line at the end. Connection: close makes the server end the
	 * connection after one response, so server.http gets exactly one answer.
	 */
	private static String send(String method, String path, String... headers) throws Exception {
		StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n");
		for (String header : headers) {
			request.append(header).append("\r\n");
		}
		return server.http(request.append("Connection: close\r\n\r\n").toString());
	}

	static String header(String response, String name) {
		// Only the text before the first blank line is searched, so body bytes can never match.
		// (?im) makes the match case-insensitive and makes ^ match at each line start. The result
		// is the first value with leading spaces removed, or null. A response with no blank line
		// makes substring throw.
		Matcher m = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(response.substring(0, response.indexOf("\r\n\r\n")));
		return m.find() ? m.group(1) : null;
	}

	static String body(String response) {
		// The +4 skips the CRLFCRLF separator. For HEAD and 304 answers the result is the empty
		// string.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	private static void assertStatus(int status, String response) {
		// The space after the code makes "200 " match only the full code. The whole response is
		// the failure message.
		assertTrue(response.startsWith("HTTP/1.1 " + status + " "), response);
	}

	@Test
	void servesFilesWelcomeFilesListingsAndDeniesDownloads() throws Exception {
		// The bare context path is answered with the welcome file as text/html.
		String welcome = send("GET", "/st/");
		assertStatus(200, welcome);
		assertEquals("text/html", header(welcome, "Content-Type"));
		assertEquals("Hello index\n", body(welcome));

		String text = send("GET", "/st/a.txt");
		assertEquals("text/plain", header(text, "Content-Type"));
		// 20 is the length of "0123456789abcdefghij".
		assertEquals("20", header(text, "Content-Length"));
		assertEquals("0123456789abcdefghij", body(text));
		// the module's mime-mapping wins over the container's
		assertEquals("text/x-css", header(send("GET", "/st/s.css"), "Content-Type"));

		// HEAD must give the same Content-Length as GET but no body.
		String head = send("HEAD", "/st/a.txt");
		assertStatus(200, head);
		assertEquals("20", header(head, "Content-Length"));
		assertEquals("", body(head));

		// a directory without its slash is redirected; one that allows indexing is listed
		assertStatus(307, send("GET", "/st/list"));
		String listing = send("GET", "/st/list/");
		assertStatus(200, listing);
		assertTrue(listing.contains("href=\"one.txt\"") && listing.contains("href=\"sub/\""), listing);
		assertTrue(send("GET", "/st/list/sub/").contains("href=\"two.txt\""));
		// docs is a directory that is not indexed, so asking for it gives 404 and no listing.
		// WEB-INF content is never served.
		assertStatus(404, send("GET", "/st/docs/"));
		assertStatus(404, send("GET", "/st/WEB-INF/jeus-web-dd.xml"));

		assertStatus(200, send("GET", "/st/docs/open.txt"));
		// Both the key file and private.txt are refused with 403 even though they exist, while
		// open.txt in the same folder is served.
		assertStatus(403, send("GET", "/st/docs/my.key"));
		assertStatus(403, send("GET", "/st/docs/private.txt"));
		// a file named as if it were a directory is not there, and cannot slip past deny-download
		assertStatus(404, send("GET", "/st/docs/private.txt/"));
		assertStatus(404, send("GET", "/st/a.txt/"));
		// Content-Length: 0 gives the PUT a defined empty body, so the 405 reflects the method
		// alone.
		assertStatus(405, send("PUT", "/st/a.txt", "Content-Length: 0"));
	}

	@Test
	void conditionalRequests() throws Exception {
		String full = send("GET", "/st/a.txt");
		// The validators come from a full response and are sent back in the conditional requests
		// below.
		String lastModified = header(full, "Last-Modified");
		String eTag = header(full, "ETag");

		String notModified = send("GET", "/st/a.txt", "If-Modified-Since: " + lastModified);
		assertStatus(304, notModified);
		assertEquals("", body(notModified));
		// A list of tags matches when any one of them equals the current ETag. * matches any
		// existing file.
		assertStatus(304, send("GET", "/st/a.txt", "If-None-Match: \"other\", " + eTag));
		assertStatus(304, send("HEAD", "/st/a.txt", "If-None-Match: *"));
		assertStatus(200, send("GET", "/st/a.txt", "If-None-Match: \"other\""));
		// If-None-Match wins over If-Modified-Since
		assertStatus(200, send("GET", "/st/a.txt", "If-None-Match: \"other\"", "If-Modified-Since: " + lastModified));
		// A date before the file's modification time means it has changed, so the whole file is
		// sent.
		assertStatus(200, send("GET", "/st/a.txt", "If-Modified-Since: Sat, 01 Jan 2000 00:00:00 GMT"));

		// If-Match with no matching tag, or If-Unmodified-Since before the modification time,
		// gives 412.
		assertStatus(412, send("GET", "/st/a.txt", "If-Match: \"other\""));
		assertStatus(200, send("GET", "/st/a.txt", "If-Match: " + eTag));
		assertStatus(412, send("GET", "/st/a.txt", "If-Unmodified-Since: Sat, 01 Jan 2000 00:00:00 GMT"));
	}

	@Test
	void byteRanges() throws Exception {
		String one = send("GET", "/st/a.txt", "Range: bytes=2-5");
		assertStatus(206, one);
		// The range is inclusive, so 2-5 covers 4 bytes, "2345", and the total after the slash is
		// the file length, 20.
		assertEquals("bytes 2-5/20", header(one, "Content-Range"));
		assertEquals("2345", body(one));
		// A suffix range of 3 covers bytes 17-19. An open range from 17 covers the same bytes.
		assertEquals("hij", body(send("GET", "/st/a.txt", "Range: bytes=-3")));
		assertEquals("hij", body(send("GET", "/st/a.txt", "Range: bytes=17-")));
		// An end past the last byte is clipped to 19, giving 15-19, which is "fghij".
		String clipped = send("GET", "/st/a.txt", "Range: bytes=15-99");
		assertEquals("bytes 15-19/20", header(clipped, "Content-Range"));
		assertEquals("fghij", body(clipped));
		assertEquals("", body(send("HEAD", "/st/a.txt", "Range: bytes=2-5")));

		// 30-40 lies past the end and is dropped, leaving two parts. Splitting on CRLF--boundary
		// gives the preamble, two parts and the closing "--\r\n", which makes 4 pieces.
		String multi = send("GET", "/st/a.txt", "Range: bytes=0-1, 30-40, 5-6");
		assertStatus(206, multi);
		String boundary = header(multi, "Content-Type").replaceFirst("multipart/byteranges; boundary=", "");
		String[] parts = body(multi).split("\r\n--" + boundary);
		assertEquals(4, parts.length, multi);
		assertTrue(parts[1].contains("Content-Range: bytes 0-1/20\r\n") && parts[1].endsWith("\r\n\r\n01"), parts[1]);
		assertTrue(parts[2].contains("Content-Range: bytes 5-6/20\r\n") && parts[2].endsWith("\r\n\r\n56"), parts[2]);
		assertEquals("--\r\n", parts[3]);

		// no range can be met: 416, also when the last byte is named past the end
		for (String range : new String[] {"bytes=20-", "bytes=30-40", "bytes=-0"}) {
			String unsatisfiable = send("GET", "/st/a.txt", "Range: " + range);
			assertTrue(unsatisfiable.startsWith("HTTP/1.1 416 "), range);
			assertEquals("bytes */20", header(unsatisfiable, "Content-Range"), range);
		}
		// a malformed range, another unit, or an If-Range that no longer holds: the whole file
		for (String[] headers : new String[][] {{"Range: bytes=5-3"}, {"Range: bytes=x-1"}, {"Range: lines=1-2"},
				{"Range: bytes=2-5", "If-Range: \"other\""}, {"Range: bytes=2-5", "If-Range: Sat, 01 Jan 2000 00:00:00 GMT"}}) {
			String whole = send("GET", "/st/a.txt", headers);
			assertStatus(200, whole);
			assertNull(header(whole, "Content-Range"));
			assertEquals("0123456789abcdefghij", body(whole));
		}
		// An If-Range that matches the current ETag keeps the range in force.
		String eTag = header(send("HEAD", "/st/a.txt"), "ETag");
		assertEquals("2345", body(send("GET", "/st/a.txt", "Range: bytes=2-5", "If-Range: " + eTag)));
	}
}
