// Stand-in for the host server's version information: the engine's name and build version.
package jeus.util;

public final class JeusVersion {
	private JeusVersion() {
	}

	/** "WebEngine/" plus the jar's implementation version ("1.0" when run from classes). */
	public static String getVersion() {
		String version = JeusVersion.class.getPackage().getImplementationVersion();
		return "WebEngine/" + (version != null ? version : "1.0");
	}
}
