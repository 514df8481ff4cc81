/*
 * Deploys a module whose web.xml maps three filters to every path, then checks what an echo
 * servlet reports. ForwardedFilter applies the Forwarded header to the scheme, remote address and
 * server name. CustomForwardedFilter puts the listed headers into a request attribute.
 * NoSameSiteFilter leaves SameSite out of the session cookie when the User-Agent matches its
 * pattern, while the vendor descriptor asks for SameSite=Strict.
 */
package jeus.servlet.filters;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jeus.servlet.common.OpsServer;
import jeus.server.TestServer;

class ForwardedAndSameSiteFilterTest {
	private static String filter(String name, String className, String param, String value) {
		return "<filter><filter-name>" + name + "</filter-name><filter-class>jeus.servlet.filters." + className
				+ "</filter-class>" + (param == null ? "" : "<init-param><param-name>" + param + "</param-name><param-value>"
				+ value + "</param-value></init-param>") + "</filter><filter-mapping><filter-name>" + name
				+ "</filter-name><url-pattern>/*</url-pattern></filter-mapping>";
	}

	@Test
	void forwardedHeadersReachTheRequestAndSameSiteIsLeftOutForMatchingAgents() throws Exception {
		String webXml = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
				+ filter("forwarded", "ForwardedFilter", null, null)
				+ filter("custom", "CustomForwardedFilter", "Forwarded-For", "X-Forwarded-For, X-Real-IP")
				+ filter("nosamesite", "NoSameSiteFilter", "agent", "Chrome/5[1-9]") + "</web-app>";
		String dd = "<jeus-web-dd><context-path>/ops</context-path><session-config><session-cookie>"
				+ "<same-site>Strict</same-site></session-cookie></session-config></jeus-web-dd>";
		try (TestServer server = TestServer.start(xml -> xml, OpsServer.module("ops", "WEB-INF/web.xml", webXml,
				"WEB-INF/jeus-web-dd.xml", dd))) {
			String forwarded = OpsServer.get("/ops/echo/x?attr=" + CustomForwardedFilter.CUSTOM_FORWARDED_FOR_ATTRIBUTES,
					"Forwarded: for=10.1.2.3;proto=https;host=example.com:8443, for=10.4.5.6",
					"X-Forwarded-For: 10.9.9.9", "X-Real-IP: 10.7.7.7");
			assertTrue(forwarded.contains("scheme=https") && forwarded.contains("remote=10.1.2.3 server=example.com:8443"),
					forwarded);
			assertTrue(forwarded.contains("attr={X-Forwarded-For=[10.9.9.9], X-Real-IP=[10.7.7.7]}"), forwarded);

			String hostOnly = OpsServer.get("/ops/echo/x", "Forwarded: host=example.org");
			// Without proto the scheme stays http, and with no port in host the port reported is
			// 80.
			assertTrue(hostOnly.contains("scheme=http secure=false") && hostOnly.contains("remote=127.0.0.1 server=example.org:80"),
					hostOnly);
			String plain = OpsServer.get("/ops/echo/x?attr=" + ForwardedFilter.FORWARDED_FOR_ATTRIBUTES);
			// Without a Forwarded header, the socket address and the Host header stay in place and
			// the filter sets no attribute.
			assertTrue(plain.contains("remote=127.0.0.1 server=localhost:") && plain.contains("attr=null"), plain);

			String strict = OpsServer.get("/ops/echo/x?s=1", "User-Agent: Mozilla/5.0 Firefox/100");
			assertTrue(strict.contains("Set-Cookie: JSESSIONID=") && strict.contains("SameSite=Strict"), strict);
			String old = OpsServer.get("/ops/echo/x?s=1", "User-Agent: Mozilla/5.0 Chrome/55.0");
			assertTrue(old.contains("Set-Cookie: JSESSIONID="), old);
			assertFalse(old.contains("SameSite"), old);
		}
	}
}
