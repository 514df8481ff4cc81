/*
 * Looks up the web engine's JMX beans in the platform MBean server after three requests. It
 * follows the object names each bean lists, from engine to listener to thread pool and from engine
 * to module to servlet, and checks counts and pool sizes. It then edits server.xml, applies the
 * configuration, and expects the same pool bean to report the new sizes.
 */
package jeus.servlet.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.servlet.common.OpsServer;

class ManagementBeansTest {
	private static final MBeanServer beans = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Returns the first bean in any domain whose name has the given keys. An empty result makes
	 * next() throw NoSuchElementException.
	 */
	private static ObjectName one(String pattern) throws Exception {
		return beans.queryNames(new ObjectName("*:" + pattern + ",*"), null).iterator().next();
	}

	/**
	 * Turns the string array an attribute holds into ObjectNames so they compare equal with those
	 * from one.
	 */
	private static List<ObjectName> names(ObjectName bean, String attribute) throws Exception {
		List<ObjectName> names = new ArrayList<>();
		for (String name : (String[]) beans.getAttribute(bean, attribute)) {
			names.add(new ObjectName(name));
		}
		return names;
	}

	/**
	 * Reads the current value of a named JSR-77 range statistic in the bean's stats; a statistic
	 * of another kind fails the cast.
	 */
	private static long current(ObjectName pool, String statistic) throws Exception {
		return ((RangeStatistic) ((Stats) beans.getAttribute(pool, "stats")).getStatistic(statistic)).getCurrent();
	}

	@Test
	void beansOfEngineListenersPoolsAndServletsCountAndFollowConfigurationChanges() throws Exception {
		// a virtual host the engine writes its default access log into: applying leaves it as it is
		try (TestServer server = TestServer.start(xml -> OpsServer.before(xml, "</web-engine>", "<virtual-host>"
				+ "<virtual-host-name>vh1</virtual-host-name><host-name>vh.example</host-name></virtual-host>"), TestServer.module("ops"))) {
			// Exactly three requests, so the servlet's timing count can be checked as 3.
			for (int i = 0; i < 3; i++) {
				assertTrue(OpsServer.get("/ops/echo/x").startsWith("HTTP/1.1 200"));
			}
			ObjectName engine = one("jeusType=WebEngine,name=web-engine");
			ObjectName listener = one("jeusType=WebListener,name=http1");
			assertTrue(names(engine, "WebListeners").contains(listener));
			assertEquals("HttpListener", beans.getAttribute(listener, "Type"));
			ObjectName pool = names(listener, "ThreadPools").get(0);
			assertEquals(32, beans.getAttribute(pool, "max"));
			assertEquals(32, current(pool, "MaxThreadCount"));
			// At least the configured minimum of 4, the value the replace below changes.
			assertTrue(current(pool, "AllThreadCount") >= 4);

			ObjectName module = one("j2eeType=WebModule,name=ops");
			assertTrue(names(engine, "WebModules").contains(module));
			ObjectName servlet = one("j2eeType=Servlet,WebModule=ops,name=ops.EchoServlet");
			assertTrue(names(module, "servlets").contains(servlet));
			Stats servletStats = (Stats) beans.getAttribute(servlet, "stats");
			// The servlet's first statistic is a time statistic whose count equals the three
			// requests.
			assertEquals(3, ((TimeStatistic) servletStats.getStatistics()[0]).getCount(), servletStats.toString());

			Path serverXml = server.config.resolve("server.xml");
			// If the configuration doesn't hold exactly this text, nothing changes and the
			// assertions below fail.
			Files.writeString(serverXml, Files.readString(serverXml).replace("<min>4</min><max>32</max>", "<min>5</min><max>40</max>"));
			String[] changes = (String[]) TestServer.admin("applyConfiguration");
			// applyConfiguration returns one line per change, and the max change must be reported
			// as ACTIVATED.
			assertTrue(String.join("\n", changes).contains("max ACTIVATED"), String.join("\n", changes));
			// The pool ObjectName fetched before the change now reports 40 and 5, so the bean
			// keeps its name across the change.
			assertEquals(40, beans.getAttribute(pool, "max"));
			assertEquals(40, current(pool, "MaxThreadCount"));
			assertEquals(5, current(pool, "MinThreadCount"));
			// The engine still serves requests after the pool is resized.
			assertTrue(OpsServer.get("/ops/echo/x").startsWith("HTTP/1.1 200"));
		}
	}
}
