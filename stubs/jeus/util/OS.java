// Stand-in for the host server's operating system facts.
package jeus.util;

public final class OS {
	private static final String NAME = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);

	private OS() {
	}

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}

	/** Windows and macOS file systems ignore case by default. */
	public static boolean hasCaseInsensitiveFileSystem() {
		return isWindows() || NAME.startsWith("mac");
	}
}
