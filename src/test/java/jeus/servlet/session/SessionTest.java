package jeus.servlet.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Sessions of the module src/test/modules/session through the server's own start, over raw HTTP. */
class SessionTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("session"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static String get(String path, String cookie) throws Exception {
		return server.http("GET /session/" + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ (cookie == null ? "" : "Cookie: MYSESSION=" + cookie + "\r\n") + "\r\n");
	}

	private static String body(String answer) {
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		return answer.substring(answer.indexOf("\r\n\r\n") + 4);
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1);
	}

	@Test
	void cookieAndUrlRewritingCarryTheSessionWithItsListeners() throws Exception {
		String first = get("s?op=set&name=a&value=1", null);
		String cookie = find("(?i)\r\nSet-Cookie: (MYSESSION=[^\r]*)", first);
		String id = find("MYSESSION=([^;]+)", cookie);
		// jeus-web-dd.xml gives name, HttpOnly and SameSite, web.xml Secure; the path is the context's
		assertTrue(cookie.contains("Path=/session") && cookie.contains("HttpOnly") && cookie.contains("Secure")
				&& cookie.contains("SameSite=Strict"), cookie);
		// web.xml's session-timeout is in minutes; a new session takes it in seconds
		assertTrue(body(first).startsWith("new=true max=420 timeout=7 url=s;jsessionid=" + id + "?op=get"), first);

		assertEquals("value=1 new=false", body(get("s?op=get&name=a", id)));
		// URL tracking set by the module's listener (web.xml names COOKIE only) is read as well as written
		assertEquals("value=1 new=false", body(get("s;jsessionid=" + id + "?op=get&name=a", null)));
		// a session the cookie brings needs no rewriting
		assertEquals("new=false max=420 timeout=7 url=s?op=get", body(get("s?op=set&name=a&value=2", id)));
		body(get("s?op=set&name=b&value=b", id));
		body(get("s?op=remove&name=b", id));
		String change = get("s?op=change", id);
		String changed = find("id=(\\S+)", body(change));
		assertTrue(change.contains("Set-Cookie: MYSESSION=" + changed + ";"), change);
		assertEquals("none", body(get("s?op=get&name=a", id)));
		body(get("s?op=invalidate", changed));
		assertEquals("none", body(get("s?op=get&name=a", changed)));
		// each listener once (a binding listener value as well); sorted, as the spec orders them only in part
		String[] events = body(get("s?op=events", null)).split("\n");
		Arrays.sort(events);
		assertEquals(List.of("added a=1", "added b=B", "bound b", "changed " + id + ">" + changed, "created " + id,
				"destroyed " + changed, "removed a", "removed b", "replaced a=1", "unbound b"), List.of(events));
	}

	@Test
	void aShortIntervalEndsTheSession() throws Exception {
		String id = find("MYSESSION=([^;\r]+)", get("s?op=short", null));
		long deadline = System.currentTimeMillis() + 20000;
		String events = "";
		while (!events.contains("destroyed " + id) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			events += body(get("s?op=events", null));
		}
		assertTrue(events.contains("destroyed " + id), events);
		assertEquals("none", body(get("s?op=get&name=a", id)));
	}
}
