/*
 * Starts a server whose web engine logs with a custom format and excluded extensions, plus a
 * virtual host logging in the common format. It sends requests through both, turns the engine's
 * log off and on again by reloading the configuration, and then checks every line each log file
 * holds. The files are read only after the try block has closed the server.
 */
package jeus.servlet.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.TestServer;
import jeus.servlet.common.OpsServer;

class AccessLogTest {
	/**
	 * Builds an access-log element: the format, an exclude-ext element only when excluded is
	 * non-null, and a file handler writing to file.
	 */
	private static String accessLog(String format, String excluded, Path file) {
		return "<access-log><format>" + format + "</format>" + (excluded == null ? "" : "<exclude-ext>" + excluded
				+ "</exclude-ext>") + "<handler><file-handler><file-name>" + file + "</file-name></file-handler></handler></access-log>";
	}

	@Test
	void accessLogFilesFollowTheirFormatsAndSkipExcludedExtensions() throws Exception {
		Path dir = Files.createTempDirectory("access");
		// Each directive is matched by the first expected line: remote address, quoted request
		// line, status, size, the X-Test header, the c1 cookie, path with query, protocol, a
		// literal percent, the year, the server name and a dash.
		String engine = accessLog("%a \"%r\" %s %b [%{X-Test}i] [%{c1}c] %U%q %H 100%% %{yyyy}t %v %l", ".css, png",
				dir.resolve("access.log")) + "<virtual-host><virtual-host-name>vh1</virtual-host-name><host-name>vh.example"
				+ "</host-name>" + accessLog("common", null, dir.resolve("vh1.log")) + "</virtual-host>";
		try (TestServer server = TestServer.start(xml -> OpsServer.before(xml, "</web-engine>", engine),
				TestServer.module("ops"))) {
			ApplicationDeploymentDescription vh = new ApplicationDeploymentDescription("opsvh",
					OpsServer.module("opsvh", "WEB-INF/jeus-web-dd.xml", "<jeus-web-dd><context-path>/v</context-path></jeus-web-dd>")
							.toString());
			vh.setVirtualHostName("vh1");
			DeploymentAdministrator.getInstance().deploy(vh, false);
			assertTrue(OpsServer.get("/ops/echo/a?p=1", "X-Test: yes", "Cookie: c1=v1").startsWith("HTTP/1.1 200"));
			// Written with and without a leading dot, both extensions are excluded, so neither
			// request leaves a line.
			OpsServer.get("/ops/echo/site.css");
			OpsServer.get("/ops/echo/logo.png");
			assertTrue(OpsServer.get("/ops/nothing").startsWith("HTTP/1.1 404"));
			// The Host header routes to vh1, so the line goes to vh1.log, whose log excludes
			// nothing.
			assertTrue(OpsServer.get("/v/echo/b.css?q", "Host: vh.example").startsWith("HTTP/1.1 200"));
			// the engine's access log disabled at run time writes no line, and writes again once enabled
			Path serverXml = server.config.resolve("server.xml");
			String xml = Files.readString(serverXml);
			// replaceFirst touches only the engine's access-log, which comes before the virtual
			// host's in the configuration.
			Files.writeString(serverXml, xml.replaceFirst("<access-log>", "<access-log><enable>false</enable>"));
			TestServer.admin("applyConfiguration");
			OpsServer.get("/ops/echo/off");
			Files.writeString(serverXml, xml);
			TestServer.admin("applyConfiguration");
			OpsServer.get("/ops/echo/on");
		}
		List<String> lines = Files.readAllLines(dir.resolve("access.log"));
		// Only the first request, the 404 and /on are logged: the excluded files, the virtual-host
		// request and /off are absent.
		assertEquals(3, lines.size(), lines.toString());
		String year = Year.now().toString();
		assertTrue(lines.get(0).matches("127\\.0\\.0\\.1 \"GET /ops/echo/a\\?p=1 HTTP/1\\.1\" 200 \\d+ \\[yes\\] \\[v1\\] "
				+ "/ops/echo/a\\?p=1 HTTP/1\\.1 100% " + year + " localhost -"), lines.get(0));
		assertTrue(lines.get(1).startsWith("127.0.0.1 \"GET /ops/nothing HTTP/1.1\" 404 ")
				&& lines.get(1).contains(" [-] [-] /ops/nothing HTTP/1.1 "), lines.get(1));
		assertTrue(lines.get(2).startsWith("127.0.0.1 \"GET /ops/echo/on HTTP/1.1\" 200 "), lines.get(2));
		List<String> vhLines = Files.readAllLines(dir.resolve("vh1.log"));
		assertEquals(1, vhLines.size(), vhLines.toString());
		// Common format: host, two dashes, bracketed local time with zone offset, request line,
		// status and size.
		assertTrue(vhLines.get(0).matches("127\\.0\\.0\\.1 - - \\[\\d\\d/\\w\\w\\w/" + year
				+ ":\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\] \"GET /v/echo/b\\.css\\?q HTTP/1\\.1\" 200 \\d+"), vhLines.get(0));
	}
}
