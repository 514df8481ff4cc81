// Stand-in for the host's resource leak detection service: no detection runs, so the invocation marks are not kept.
package jeus.server;

public final class ResourceLeakManager {
	private ResourceLeakManager() {
	}

	/** Called before application code runs on this thread. */
	public static void preInvoke(boolean trackResources) {
	}

	/** Called when the thread is cleaned up after a request. */
	public static void postInvoke() {
	}
}
