/*
 * Checks the listener's worker pool and a context's background pool on a server whose
 * configuration is shrunk to small pools with short stuck-thread limits. Requests go through
 * OpsServer.get, and each echo body reports the serving thread's name, whether it was interrupted,
 * and a call count. After the timing checks, the listener pool's max is lowered through its JMX
 * bean, and twoAtOnce shows that a single thread then serves overlapping requests.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import jeus.server.TestServer;

class ThreadPoolTest {
	/** The threads that served two requests sent at once. */
	private static List<String> twoAtOnce() throws Exception {
		// The DOTALL regex keeps only the thread= value; sleep=300 holds each request long enough
		// for the two to overlap.
		Callable<String> slow = () -> OpsServer.get("/ops/echo/x?sleep=300").replaceAll("(?s).*thread=(\\S+).*", "$1");
		// Two client threads keep both requests in flight together; invokeAll waits for both.
		ExecutorService clients = Executors.newFixedThreadPool(2);
		try {
			List<Future<String>> answers = clients.invokeAll(List.of(slow, slow));
			return List.of(answers.get(0).get(), answers.get(1).get());
		} finally {
			clients.shutdown();
		}
	}

	@Test
	void listenerAndContextPoolsRunRequestsAndInterruptStuckThreads() throws Exception {
		// Background pool opsbg has exactly one thread, and its tasks are interrupted after 500
		// ms, checked every 100 ms.
		String dd = "<jeus-web-dd><context-path>/ops</context-path><async-config><background-thread-pool><name>opsbg</name>"
				+ "<min>1</min><max>1</max><stuck-thread-handling><max-stuck-thread-time>500</max-stuck-thread-time>"
				+ "<action-on-stuck-thread>interrupt</action-on-stuck-thread><stuck-thread-check-period>100"
				+ "</stuck-thread-check-period></stuck-thread-handling></background-thread-pool></async-config></jeus-web-dd>";
		// Swaps the listener pool's min 4/max 32 for 1/2 with a 500 ms active-time limit that
		// interrupts, and inserts a 100 ms pool check before </web-engine>. opsnode is a second
		// module, marked as a node-java context.
		try (TestServer server = TestServer.start(xml -> OpsServer.before(xml.replace("<min>4</min><max>32</max>",
				"<min>1</min><max>2</max><thread-state-notify><max-thread-active-time>500</max-thread-active-time>"
						+ "<interrupt-thread>true</interrupt-thread></thread-state-notify>"), "</web-engine>",
				"<monitoring><check-thread-pool>100</check-thread-pool></monitoring>"),
				OpsServer.module("ops", "WEB-INF/jeus-web-dd.xml", dd), OpsServer.module("opsnode", "WEB-INF/jeus-web-dd.xml",
						"<jeus-web-dd><context-path>/opsnode</context-path><node-java-context>true</node-java-context></jeus-web-dd>"))) {
			String quick = OpsServer.get("/ops/echo/x?sleep=1");
			assertTrue(quick.contains("thread=http1-") && quick.contains("interrupted=false"), quick);

			// a node-java context's executor rule runs only its endpoint servlet on the caller: others go once to the pool
			for (String calls : new String[] {"calls=1", "calls=2"}) {
				String node = OpsServer.get("/opsnode/echo/x");
				assertTrue(node.contains("thread=http1-") && node.contains(calls), node);
			}

			long start = System.nanoTime();
			// Both 20-second sleeps must be cut short by interruption: left alone they would take
			// 40 s, well over the 15 s bound checked below.
			String stuck = OpsServer.get("/ops/echo/x?sleep=20000");
			assertTrue(stuck.contains("thread=http1-") && stuck.contains("interrupted=true"), stuck);
			String async = OpsServer.get("/ops/async?sleep=20000");
			assertTrue(async.contains("pool=opsbg-") && async.contains("interrupted=true"), async);
			assertTrue(System.nanoTime() - start < 15_000_000_000L);

			// the listener pool's max lowered from 2 to 1 through its bean: the surplus worker ends, and
			// two requests at once are then served one after the other by one thread
			twoAtOnce();
			MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
			// Takes the first matching bean; the pattern allows any domain and extra keys.
			ObjectName pool = beans.queryNames(new ObjectName("*:jeusType=ThreadPool_WEBC,name=http1,*"), null).iterator().next();
			// The value is boxed as an Integer 1.
			beans.setAttribute(pool, new Attribute("max", 1));
			List<String> threads = twoAtOnce();
			// Equal names mean the second request waited for the one remaining worker.
			assertEquals(threads.get(0), threads.get(1), threads.toString());
		}
	}
}
