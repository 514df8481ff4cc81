// Stand-in for the host's deployment thread pool: runs background deployment work on daemon threads.
package jeus.deploy.deployer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.util.pool.WorkItem;

public class DeployPool {
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "deploy-worker");
		t.setDaemon(true);
		return t;
	});

	public WorkItem schedule(Runnable work) {
		return new WorkItem(executor.submit(work));
	}
}
