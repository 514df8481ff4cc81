/*
 * Tests valves at two levels. An engine pipeline denies DELETE for all modules, and each module's
 * jeus-web-dd.xml adds context valves. valve builds a valve element from key and value pairs, dd
 * wraps valves into a descriptor, and status sends one request to http-server and keeps the first
 * 12 chars, for example "HTTP/1.1 405". The server is shared by both tests, so clients counted in
 * one test stay counted in the other.
 */
package jeus.servlet.valve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.servlet.common.OpsServer;
import jeus.server.TestServer;

class ValvePipelineTest {
	private static TestServer server;

	/**
	 * properties alternate key and value. An odd count makes properties[i + 1] throw.
	 */
	private static String valve(String name, String... properties) {
		StringBuilder valve = new StringBuilder("<valve><class-name>jeus.servlet.valve." + name + "</class-name>");
		for (int i = 0; i < properties.length; i += 2) {
			valve.append("<property><key>" + properties[i] + "</key><value>" + properties[i + 1] + "</value></property>");
		}
		return valve.append("</valve>").toString();
	}

	private static String dd(String contextPath, String valves) {
		return "<jeus-web-dd><context-path>" + contextPath + "</context-path><pipeline>" + valves + "</pipeline></jeus-web-dd>";
	}

	/**
	 * Content-Length: 0 gives POST and PUT a defined empty body.
	 */
	private static String status(String method, String path) throws Exception {
		return TestServer.http(TestServer.port("http-server"), method + " " + path
				+ " HTTP/1.1\r\nHost: localhost\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").substring(0, 12);
	}

	@BeforeAll
	static void start() throws Exception {
		String engine = "<pipeline>" + valve("MethodConstraintValve", "deny", "DELETE") + "</pipeline>";
		server = TestServer.start(xml -> OpsServer.before(xml, "</web-engine>", engine),
				OpsServer.module("ops", "WEB-INF/jeus-web-dd.xml", dd("/ops", valve("RemoteAddressValve", "allow", "127\\.0\\.0\\.1")
						+ valve("MethodConstraintValve", "allow", "GET, POST"))),
				OpsServer.module("opsdeny", "WEB-INF/jeus-web-dd.xml", dd("/opsdeny",
						valve("RemoteHostValve", "deny", "127\\..*|localhost", "denyStatus", "404"))),
				OpsServer.module("opsother", "WEB-INF/jeus-web-dd.xml", dd("/opsother",
						valve("RemoteAddressValve", "allow", "10\\..*") + valve("MethodConstraintValve"))),
				OpsServer.module("opsnull", "WEB-INF/jeus-web-dd.xml", dd("/opsnull", valve("ValvePipelineTest$NullValve"))));
	}

	/** A context valve that fails as a faulty one would. */
	public static class NullValve extends ValveBase {
		public void init() {
		}

		@Override
		public void invoke(HttpServletRequest request, HttpServletResponse response) {
			// An unchecked exception from a context valve is expected to come back as a 500
			// answer.
			throw new NullPointerException("valve failure");
		}
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void engineAndContextValvesAllowAndDenyByAddressHostAndMethod() throws Exception {
		assertTrue(status("GET", "/ops/echo/x").endsWith("200"));
		assertTrue(status("POST", "/ops/echo/x").endsWith("200"));
		// PUT is refused by the context's allow list, and DELETE by the engine's deny rule. Both
		// give 405.
		assertTrue(status("PUT", "/ops/echo/x").endsWith("405"));
		assertTrue(status("DELETE", "/ops/echo/x").endsWith("405"));
		assertTrue(status("GET", "/opsdeny/echo/x").endsWith("404"));
		assertTrue(status("GET", "/opsother/echo/x").endsWith("403"));
		assertTrue(status("GET", "/opsnull/echo/x").endsWith("500"));
	}

	/** The trial licence allows 5 distinct clients: 127.0.0.1 and four forwarded addresses (the request's
	 * remote address, which /opsother allows). */
	@Test
	void engineBasicValveRefusesTheClientPastTheLicensedCount() throws Exception {
		assertTrue(status("GET", "/ops/echo/x").endsWith("200"));
		for (int i = 1; i <= 4; i++) {
			assertTrue(OpsServer.get("/opsother/echo/x", "X-Forwarded-For: 10.0.0." + i).startsWith("HTTP/1.1 200"));
		}
		String sixth = OpsServer.get("/opsother/echo/x", "X-Forwarded-For: 10.0.0.5");
		// The new client is refused with 403, and the answer carries the code 1806.
		assertTrue(sixth.startsWith("HTTP/1.1 403") && sixth.contains("1806"), sixth);
		// A client already counted is still served, so the limit applies only to new distinct
		// clients.
		assertTrue(OpsServer.get("/opsother/echo/x", "X-Forwarded-For: 10.0.0.1").startsWith("HTTP/1.1 200"));
		assertTrue(status("GET", "/ops/echo/x").endsWith("200"));
	}
}
