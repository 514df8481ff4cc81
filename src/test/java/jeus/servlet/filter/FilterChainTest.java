package jeus.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/**
 * Filters and listeners of the webchain module (context /chain) from web.xml, @WebFilter and
 * @WebListener, a ServletContainerInitializer and a ServletContextListener. Each filter appends
 * its name to the request attribute "trace" that the servlet prints.
 */
class FilterChainTest {
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(TestServer.module("webchain"));
	}

	/** On undeploy every filter is destroyed before the context listeners hear of it. */
	@AfterAll
	static void stop() {
		server.close();
		String events = System.getProperty("chain.events");
		assertTrue(events != null && events.matches("(?s).*req-;(~\\w+;){8}destroyed;"), events);
	}

	private static void assertHas(String response, String... parts) {
		for (String part : parts) {
			assertTrue(response.contains(part), part + " in " + response);
		}
	}

	@Test
	void filtersAndListenersOfAllSourcesRunInTheirOrder() throws Exception {
		String response = server.get("/chain/echo/x?r&events");
		assertTrue(response.startsWith("HTTP/1.1 200 "), response);
		// added before the declared mappings, url-patterns (web.xml, annotation, added after) and
		// then servlet names
		assertHas(response, "trace=prog,url,anno,sci,byname type=REQUEST\n");
		// the context listener saw its own attribute changes (a replaced event gives the old value)
		assertHas(response, "events=init;ctx+a=1;ctx~a=1;ctx-a=2;");
		// declared request listeners before the one the initializer added; attribute listener
		assertTrue(response.matches("(?s).*events=[^\n]*(anno;req\\+;|req\\+;anno;)sci;r\\+1;r~1;r-2;\n.*"), response);

		String next = server.get("/chain/echo/x?events");
		assertHas(next, "r-2;req-;");
	}

	@Test
	void dispatcherTypesChooseTheFilters() throws Exception {
		String request = "trace=prog,url,anno,sci,byname";
		assertHas(server.get("/chain/echo/a?go=forward&to=/echo/b"), request + ",fwd type=FORWARD\n");
		assertHas(server.get("/chain/echo/a?go=include&to=/echo/b.inc"), request + ",inc type=INCLUDE\n");
		assertHas(server.get("/chain/echo/a?go=include&to=/echo/b"), request + " type=INCLUDE\n");
		assertHas(server.get("/chain/echo/a?code=404"), request + ",err type=ERROR\n");
		// the resource servlet's 404 goes to the error page through the ERROR filter only
		assertHas(server.get("/chain/nothing"), "trace=prog,err type=ERROR\n");
	}

	@Test
	void urlPatternsOfFilters() {
		assertTrue(FilterManager.matchUrlPattern("/echo/*", "/echo"));
		assertTrue(FilterManager.matchUrlPattern("/echo/*", "/echo/a/b"));
		assertFalse(FilterManager.matchUrlPattern("/echo/*", "/echoes"));
		assertTrue(FilterManager.matchUrlPattern("/*", "/"));
		assertTrue(FilterManager.matchUrlPattern("*.inc", "/a/b.inc"));
		assertFalse(FilterManager.matchUrlPattern("*.inc", "/a.inc/b"));
		assertFalse(FilterManager.matchUrlPattern("*.inc", "/a/b.incx"));
		assertTrue(FilterManager.matchUrlPattern("/a", "/a"));
		assertFalse(FilterManager.matchUrlPattern("/a", "/a/"));
	}
}
