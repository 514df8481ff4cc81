/*
 * Checks session routing and versioned redeploy end to end, on a server started with no modules.
 * The ops module is deployed, redeployed twice and undeployed through the administrator's bean via
 * TestServer.admin, while raw GETs through OpsServer.get carry JSESSIONID cookies that pick a
 * version. The steps depend on their order: a session opened before each redeploy keeps that
 * version alive, and the version's WebModule bean goes only after that session is ended. Each echo
 * body reports loader=N, which tells the versions apart.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.util.server.JeusEnvironment;

class SessionRoutingRedeployTest {
	/**
	 * The platform MBean server, polled below for the WebModule beans of old versions.
	 */
	private static final MBeanServer beans = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Returns group 1 of the first match; with no match the test fails, and the message holds the
	 * pattern and the whole text.
	 */
	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1);
	}

	@Test
	void sessionIdsCarryTheRoutingIdAndOldVersionsServeTheirSessionsUntilTheyEnd() throws Exception {
		try (TestServer server = TestServer.start(xml -> xml)) {
			// deployed, redeployed and undeployed through the administrator's bean, as a user's JMX client does
			assertEquals("ops", TestServer.admin("deploy", TestServer.module("ops").toString(), true));
			String first = OpsServer.get("/ops/echo/x?s=1");
			// The value runs up to the first ';' or carriage return, so it is the full id with its
			// routing suffix.
			String id = find("Set-Cookie: JSESSIONID=([^;\r]+)", first);
			// Takes what follows the first dot; for "abc.XYZ" that is "XYZ". With no dot, indexOf
			// gives -1 and the whole id is kept, which then fails the check below.
			String suffix = id.substring(id.indexOf('.') + 1);
			// The suffix must be the Base64 of the current domain's name followed by "/server1";
			// the id is the failure message.
			assertEquals(JeusEnvironment.currentDomain().getName() + "/server1",
					new String(Base64.getDecoder().decode(suffix), StandardCharsets.UTF_8), id);
			String oldLoader = find("loader=(\\d+)", first);
			// an id routed to another server is rerouted here: same session, this server's routing id
			String rerouted = OpsServer.get("/ops/echo/x?s=1", "Cookie: JSESSIONID=" + id.substring(0, id.indexOf('.'))
					+ "." + Base64.getEncoder().encodeToString("domain2/server2".getBytes(StandardCharsets.UTF_8)));
			// The reply sets the original full id again and shows n=2: the foreign suffix was
			// replaced by this server's one, and the session was kept, not recreated.
			assertTrue(rerouted.contains("Set-Cookie: JSESSIONID=" + id + ";") && rerouted.contains("n=2"), rerouted);

			// Redeploys while the first session is still live, so the first version stays to serve
			// it.
			TestServer.admin("redeploy", "ops");
			// There is no cookie, so s=1 opens a new session, on the second version.
			String second = OpsServer.get("/ops/echo/x?s=1");
			String secondId = find("Set-Cookie: JSESSIONID=([^;\r]+)", second);
			String secondLoader = find("loader=(\\d+)", second);
			TestServer.admin("redeploy", "ops");
			// A cookie-less request after the second redeploy reaches the newest version.
			String newLoader = find("loader=(\\d+)", OpsServer.get("/ops/echo/x"));
			// Three distinct loader values show that each deployment got its own class loader.
			assertEquals(3, new HashSet<>(List.of(oldLoader, secondLoader, newLoader)).size());
			// each old version serves its own sessions until they end; then it is undeployed (its module bean goes)
			String[][] versions = {{id, oldLoader, "n=3", "ops_1"}, {secondId, secondLoader, "n=2", "ops_2"}};
			// Each old session still reaches its own loader; the first session was used twice
			// above, so it is now at n=3, and the second is at n=2.
			for (String[] version : versions) {
				String old = OpsServer.get("/ops/echo/x?s=1", "Cookie: JSESSIONID=" + version[0]);
				assertTrue(old.contains("loader=" + version[1]) && old.contains(version[2]), old);
			}
			for (String[] version : versions) {
				assertTrue(OpsServer.get("/ops/echo/x?s=end", "Cookie: JSESSIONID=" + version[0]).contains("loader=" + version[1]));
				// Matches any domain and any further keys; version[3] names the old module, ops_1
				// for the first deployment and ops_2 for the second.
				ObjectName oldModule = new ObjectName("*:j2eeType=WebModule,name=" + version[3] + ",*");
				// The old version goes some time after its session ends, so this polls every 100
				// ms for up to 30 seconds before the assertion.
				long deadline = System.currentTimeMillis() + 30000;
				while (!beans.queryNames(oldModule, null).isEmpty() && System.currentTimeMillis() < deadline) {
					Thread.sleep(100);
				}
				assertTrue(beans.queryNames(oldModule, null).isEmpty());
				// With its version gone, the same cookie falls through to the newest loader.
				assertTrue(OpsServer.get("/ops/echo/x", "Cookie: JSESSIONID=" + version[0]).contains("loader=" + newLoader));
			}

			// 0L is a Long, so admin builds the signature (String, long).
			TestServer.admin("undeploy", "ops", 0L);
			assertTrue(OpsServer.get("/ops/echo/x").startsWith("HTTP/1.1 404"));
			// the failure comes back in the JDK's classes, which a client has
			MBeanException unknown = assertThrows(MBeanException.class, () -> TestServer.admin("undeploy", "ops", 0L));
			// The == check fails for any subclass of Exception, and the message must name the
			// module.
			assertTrue(unknown.getCause().getClass() == Exception.class && unknown.getMessage().contains("ops is not deployed"), unknown.toString());
		}
	}
}
