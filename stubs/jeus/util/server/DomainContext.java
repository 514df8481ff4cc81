// Stand-in for the host server's domain facts, set up by the server start.
package jeus.util.server;

public class DomainContext {
	private final String name;
	private final String servletDirPath;
	private final boolean webProfile;

	public DomainContext(String name, String servletDirPath, boolean webProfile) {
		this.name = name;
		this.servletDirPath = servletDirPath;
		this.webProfile = webProfile;
	}

	public String getName() {
		return name;
	}

	/** The folder of the web engine's configuration (webcommon.xml, per-server folders). */
	public String getServletDirPath() {
		return servletDirPath;
	}

	public boolean isWebProfile() {
		return webProfile;
	}
}
