/*
 * Starts a server with two modules on context path /ops, one on the default host and one on
 * virtual host vh1. It checks that the Host header picks the module, and that each host decodes
 * parameters and cookies by its own encoding rules. Expected bodies are the UTF-8 response bytes
 * read back as ISO-8859-1 strings.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

class VirtualHostEncodingTest {
	@Test
	void hostNamesPickTheVirtualHostWithItsEncodingsAndCookiePolicy() throws Exception {
		// Engine-wide UTF-8 defaults, plus vh1, reached by two host names, with a forced
		// ISO-8859-1 request encoding and a cookie policy that URL-encodes in UTF-8.
		String engine = "<encoding><request-encoding><default>UTF-8</default></request-encoding>"
				+ "<response-encoding><default>UTF-8</default></response-encoding></encoding>"
				+ "<virtual-host><virtual-host-name>vh1</virtual-host-name><host-name>vh.example</host-name>"
				+ "<host-name>alias.example</host-name><encoding><request-encoding><forced>ISO-8859-1</forced>"
				+ "</request-encoding></encoding><cookie-policy><write-value-on-header-policy><apply-url-encoding-rule>true"
				+ "</apply-url-encoding-rule><charset-encoding>UTF-8</charset-encoding></write-value-on-header-policy>"
				+ "</cookie-policy></virtual-host>";
		try (TestServer server = TestServer.start(xml -> OpsServer.before(xml, "</web-engine>", engine),
				OpsServer.module("ops", "who.txt", "default host", "WEB-INF/jeus-web-dd.xml", "<jeus-web-dd><context-path>/ops"
						+ "</context-path><encoding><request-encoding><default>UTF-8</default><url-mapping><servlet-path>/echo/latin/*"
						+ "</servlet-path><encoding>ISO-8859-1</encoding></url-mapping></request-encoding></encoding></jeus-web-dd>"),
				// the start's PATH@NAME puts the module on the virtual host vh1
				Paths.get(OpsServer.module("opsvh", "who.txt", "vh1", "WEB-INF/jeus-web-dd.xml",
						"<jeus-web-dd><context-path>/ops</context-path></jeus-web-dd>") + "@vh1"))) {
			// A port in Host is ignored, and an unknown name falls back to the default host.
			String[][] hosts = {{"Host: localhost", "default host"}, {"Host: vh.example:80", "vh1"},
					{"Host: alias.example", "vh1"}, {"Host: other.example", "default host"}};
			for (String[] host : hosts) {
				String answer = OpsServer.get("/ops/who.txt", host[0]);
				// The file's text must be the whole body after the blank line.
				assertTrue(answer.endsWith("\r\n\r\n" + host[1]), host[0] + ": " + answer);
			}

			// %C3%A9 is e-acute in UTF-8; the answer bytes are read as ISO-8859-1
			String utf8 = OpsServer.get("/ops/echo/x?p=%C3%A9&cookie=a%20%C3%A9", "Cookie: c=%C3%A9");
			// Decoded as UTF-8, the parameter is the single char e-acute, whose two UTF-8 bytes
			// read back as U+00C3 U+00A9.
			assertTrue(utf8.contains("p=\u00c3\u00a9") && utf8.contains("resenc=UTF-8"), utf8);
			// The default host passes the received cookie on as sent and writes no encoded
			// Set-Cookie.
			assertTrue(utf8.contains("cookie c=%C3%A9") && !utf8.contains("Set-Cookie: c=a+"), utf8);
			String mapped = OpsServer.get("/ops/echo/latin/x?p=%C3%A9");
			// ISO-8859-1 decoding gives two chars, 0xC3 and 0xA9; written as UTF-8 they become the
			// four bytes C3 83 C2 A9.
			assertTrue(mapped.contains("p=\u00c3\u0083\u00c2\u00a9"), mapped);
			// The same parameter through vh1: its forced ISO-8859-1 gives the same four bytes as
			// the latin mapping, while the response encoding stays UTF-8.
			String forced = OpsServer.get("/ops/echo/x?p=%C3%A9&cookie=a%20%C3%A9", "Host: vh.example", "Cookie: c=%C3%A9");
			assertTrue(forced.contains("p=\u00c3\u0083\u00c2\u00a9") && forced.contains("resenc=UTF-8"), forced);
			// the cookie policy's charset encodes the value set (as forced-decoded) and decodes the one received
			assertTrue(forced.contains("Set-Cookie: c=a+%C3%83%C2%A9") && forced.contains("cookie c=\u00c3\u00a9"), forced);
		}
	}
}
