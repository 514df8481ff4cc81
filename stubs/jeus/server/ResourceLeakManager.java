// Stand-in for the host's resource leak detection service: marks the threads that are inside an application invocation.
package jeus.server;

public final class ResourceLeakManager {
	private static final ThreadLocal<Boolean> INVOKED = new ThreadLocal<>();

	private ResourceLeakManager() {
	}

	/** Called before application code runs on this thread. */
	public static void preInvoke(boolean trackResources) {
		INVOKED.set(trackResources);
	}

	/** Called when the thread is cleaned up after a request. */
	public static void postInvoke() {
		INVOKED.remove();
	}

	public static boolean isInvoked() {
		return Boolean.TRUE.equals(INVOKED.get());
	}
}
