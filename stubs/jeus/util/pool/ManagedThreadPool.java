// Stand-in for the host server's managed thread pool, an ExecutorService.
package jeus.util.pool;

import java.util.concurrent.ExecutorService;

public interface ManagedThreadPool extends ExecutorService {
}
