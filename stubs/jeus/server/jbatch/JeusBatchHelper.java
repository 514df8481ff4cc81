// Stand-in for the host's batch (JSR 352) support: finds job XML in a module and gives it an executor; no batch runtime runs here.
package jeus.server.jbatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public final class JeusBatchHelper {
	/** Where a web module keeps its job XML. */
	public static final String WEB_BATCH_JOBS_DIR = "WEB-INF/classes/META-INF/batch-jobs";

	private JeusBatchHelper() {
	}

	public static boolean containsJBatchXML(AbstractArchive archive) {
		return archive.contains(WEB_BATCH_JOBS_DIR);
	}

	/** An executor of daemon threads named after the module; the pool type, if any, is the module's declared batch pool. */
	public static ExecutorService createBatchExecutorService(DedicatedPoolType poolType, final String moduleName,
			ModuleDeployer deployer) {
		final AtomicInteger count = new AtomicInteger();
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "batch-" + moduleName + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}
}
