package jeus.servlet.engine.dispatch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/** RequestDispatcher and error pages in the webchain module (context /chain, servlet chain.Echo). */
class DispatchTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("webchain"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static String get(String path, int status, String... parts) throws Exception {
		String response = server.get(path);
		assertTrue(response.startsWith("HTTP/1.1 " + status + " "), response);
		for (String part : parts) {
			assertTrue(response.contains(part), part + " in " + response);
		}
		return response;
	}

	@Test
	void forwardIncludeAndNamedDispatch() throws Exception {
		// the target's paths and mapping; the caller's in the forward attributes
		String forward = get("/chain/echo/a?x=1&go=forward&to=/b.inc%3Fx=2", 200,
				"uri=/chain/b.inc path=/b.inc info=null query=x=2 x=2,1\nmapping=*.inc\n",
				"forward.request_uri=/chain/echo/a\n", "forward.servlet_path=/echo\n", "forward.path_info=/a\n",
				"forward.query_string=x=1&go=forward&to=/b.inc%3Fx=2\n", "forward.mapping=/echo/*\n");
		assertFalse(forward.contains("lost") || forward.contains("include."), forward);
		get("/chain/echo/a?go=forward&to=b", 200, "uri=/chain/echo/b path=/echo info=/b ");

		// the caller's paths and mapping; the target's in the include attributes
		String include = get("/chain/echo/a?go=include&to=/b.inc%3Fx=3", 200, "\r\n\r\nbefore\n",
				"uri=/chain/echo/a path=/echo info=/a query=x=3 x=3\nmapping=/echo/*\n",
				"include.request_uri=/chain/b.inc\n", "include.servlet_path=/b.inc\n", "include.query_string=x=3\n",
				"include.mapping=*.inc\nafter\n");
		// the included servlet cannot set the status or headers
		assertFalse(include.contains("X-Included") || include.contains("forward.") || include.contains("path_info"), include);

		String named = get("/chain/echo/a?go=named&to=echo", 200,
				"uri=/chain/echo/a path=/echo info=/a query=go=named&to=echo ");
		assertFalse(named.contains("forward.") || named.contains("lost"), named);

		// static files: included, and forwarded to after the caller took the writer
		get("/chain/echo/a?go=include&to=/file.txt", 200, "before\nstaticafter\n");
		assertFalse(get("/chain/echo/a?go=forward&to=/file.txt", 200, "static").contains("lost"));
	}

	@Test
	void errorPagesByCodeAndByException() throws Exception {
		get("/chain/echo/a?code=404", 404, "type=ERROR", "error.status_code=404\n", "error.message=why\n",
				"error.request_uri=/chain/echo/a\n", "error.servlet_name=echo\n");
		get("/chain/nothing", 404, "uri=/chain/echo/404 ", "error.request_uri=/chain/nothing\n");

		get("/chain/echo/a?throw", 500, "uri=/chain/echo/ise ", "error.status_code=500\n",
				"error.exception_type=class java.lang.IllegalStateException\n",
				"error.exception=java.lang.IllegalStateException: boom\n", "error.servlet_name=echo\n");
		// a subclass finds its superclass's page; a ServletException is unwrapped to its cause
		get("/chain/echo/a?throw=sub", 500, "uri=/chain/echo/ise ",
				"error.exception_type=class java.nio.channels.IllegalBlockingModeException\n");
		get("/chain/echo/a?throw=wrapped", 500, "uri=/chain/echo/ise ",
				"error.exception_type=class java.lang.IllegalStateException\n", "error.message=boom\n");

		// no page for the code: the container's own page, and one framing header only
		String own = get("/chain/echo/a?code=503", 503);
		assertFalse(own.contains("type=ERROR"), own);
		String afterOutput = get("/chain/echo/a?go=include&to=/missing.txt", 500);
		assertFalse(afterOutput.contains("Content-Length") && afterOutput.contains("Transfer-Encoding"), afterOutput);
	}
}
