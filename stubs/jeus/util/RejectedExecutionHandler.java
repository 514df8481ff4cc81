// Stand-in for the host server's handler of tasks a thread pool cannot take.
package jeus.util;

import jeus.util.pool.ThreadPoolExecutor;

public interface RejectedExecutionHandler {
	void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
