// Stand-in for the host server's network facts: whether local pipes (Unix domain sockets) are used.
package jeus.util.net;

import jeus.util.OS;

public final class JeusNetUtil {
	/** Unix domain sockets serve as pipes everywhere but on Windows. */
	public static final boolean pipeSupported = !OS.isWindows();

	private JeusNetUtil() {
	}
}
