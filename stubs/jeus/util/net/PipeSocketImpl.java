// Stand-in for the host server's native pipe helper: environment look-up.
package jeus.util.net;

public final class PipeSocketImpl {
	private PipeSocketImpl() {
	}

	public static String getenv(String name) {
		return System.getenv(name);
	}
}
