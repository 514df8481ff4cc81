// Stand-in for the host's management view of one servlet.
package jeus.management.j2ee.servlet;

import java.io.Serializable;
import java.util.Arrays;

public class ServletInfo implements Serializable {
	private String servletName;
	private String servletClass;
	private String[] urlPatterns = new String[0];
	private int loadOnStartup = -1;
	private RegistrationType registrationType;
	private boolean suspended;

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getServletClass() {
		return servletClass;
	}

	public void setServletClass(String servletClass) {
		this.servletClass = servletClass;
	}

	public String[] getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(String[] urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public int getLoadOnStartup() {
		return loadOnStartup;
	}

	public void setLoadOnStartup(int loadOnStartup) {
		this.loadOnStartup = loadOnStartup;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	@Override
	public String toString() {
		return servletName + "(" + servletClass + ") " + Arrays.toString(urlPatterns) + (suspended ? " suspended" : "");
	}
}
