/*
 * Drives the async servlets of the "async" module through HTTP requests to a server started once
 * for the class. After each async mode request, a request to /async/events returns the listener
 * events that request caused, as the expected texts show. body() checks for a 200 status and
 * strips the headers; NonBlockingTest also uses it.
 */
package jeus.servlet.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** Async servlets of the module src/test/modules/async through the server's own start. */
class AsyncTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("async"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Fails unless the status is 200, then returns everything after the first blank line.
	 */
	static String body(String answer) {
		assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		return answer.substring(answer.indexOf("\r\n\r\n") + 4);
	}

	@Test
	void completeDispatchAndTimeoutTellTheListener() throws Exception {
		assertEquals("completed", body(server.get("/async/a?mode=complete")));
		assertEquals("complete", body(server.get("/async/events")));
		assertEquals("dispatched y /async/a", body(server.get("/async/a?mode=dispatch")));
		assertEquals("complete", body(server.get("/async/events")));
		// On a timeout, the listener sees timeout and then complete.
		assertEquals("timed out", body(server.get("/async/a?mode=timeout")));
		assertEquals("timeout,complete", body(server.get("/async/events")));
		// a timeout no listener ends is ended by the container with an error
		assertTrue(server.get("/async/a?mode=lapse").startsWith("HTTP/1.1 500"));
		assertEquals("timeout,complete", body(server.get("/async/events")));
	}

	@Test
	void asyncNeedsEveryFilterOnTheWayToAllowIt() throws Exception {
		// /async/f is allowed async by its filter. /async/plain/a passes a filter that does not
		// allow async, so starting it is refused.
		assertEquals("from filter", body(server.get("/async/f")));
		assertEquals("refused", body(server.get("/async/plain/a")));
	}
}
