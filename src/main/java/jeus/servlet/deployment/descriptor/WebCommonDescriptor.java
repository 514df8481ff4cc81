package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parts of web.xml that also stand in the container's common descriptor and that the context
 * applies layer by layer: session config, MIME mappings, welcome files, error pages and taglib
 * locations.
 */
public class WebCommonDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer sessionTimeout;
	private final Set<String> sessionTrackingModes = new LinkedHashSet<>();
	private SessionCookieDescriptor sessionCookieDescriptor;
	/** extension to MIME type */
	private final Map<String, String> mimeMappings = new LinkedHashMap<>();
	private final List<String> welcomeFileList = new ArrayList<>();
	/** error code or exception class name to location */
	private final Map<String, String> errorPages = new LinkedHashMap<>();
	/** taglib-uri to taglib-location */
	private final Map<String, String> tagLibs = new LinkedHashMap<>();
	private boolean sessionConfigDeclared;

	public boolean isSetSessionTimeout() {
		return sessionTimeout != null;
	}

	/** In minutes, as in web.xml. */
	public int getSessionTimeout() {
		return sessionTimeout == null ? 0 : sessionTimeout;
	}

	public void setSessionTimeout(int minutes) {
		sessionTimeout = minutes;
	}

	/** COOKIE, URL or SSL */
	public Set<String> getSessionTrackingModes() {
		return sessionTrackingModes;
	}

	public void addSessionTrackingMode(String mode) {
		sessionTrackingModes.add(mode);
	}

	/** Null unless a cookie-config is declared. */
	public SessionCookieDescriptor getSessionCookieDescriptor() {
		return sessionCookieDescriptor;
	}

	public void setSessionCookieDescriptor(SessionCookieDescriptor sessionCookieDescriptor) {
		this.sessionCookieDescriptor = sessionCookieDescriptor;
	}

	boolean isSessionConfigDeclared() {
		return sessionConfigDeclared;
	}

	void setSessionConfigDeclared() {
		sessionConfigDeclared = true;
	}

	public Map<String, String> getMimeMappings() {
		return mimeMappings;
	}

	public void addMimeMapping(String extension, String mimeType) {
		mimeMappings.put(extension, mimeType);
	}

	public List<String> getWelcomeFileList() {
		return welcomeFileList;
	}

	public void addWelcomeFile(String welcomeFile) {
		if (!welcomeFileList.contains(welcomeFile)) {
			welcomeFileList.add(welcomeFile);
		}
	}

	public Map<String, String> getErrorPages() {
		return errorPages;
	}

	public void addErrorPage(String errorCodeOrExceptionType, String location) {
		errorPages.put(errorCodeOrExceptionType, location);
	}

	public Map<String, String> getTagLibs() {
		return tagLibs;
	}

	public void addTagLib(String uri, String location) {
		tagLibs.put(uri, location);
	}

	/**
	 * Adds what a fragment or annotation descriptor declares to this one, which has the priority:
	 * an entry already here stays, welcome files are appended, and the fragment's session config
	 * counts only when none is declared here.
	 */
	void mergeWith(WebCommonDescriptor other) {
		if (other == null) {
			return;
		}
		if (!sessionConfigDeclared && other.sessionConfigDeclared) {
			sessionTimeout = other.sessionTimeout;
			sessionTrackingModes.addAll(other.sessionTrackingModes);
			sessionCookieDescriptor = other.sessionCookieDescriptor;
			sessionConfigDeclared = true;
		}
		putAbsent(mimeMappings, other.mimeMappings);
		putAbsent(errorPages, other.errorPages);
		putAbsent(tagLibs, other.tagLibs);
		for (String welcomeFile : other.welcomeFileList) {
			addWelcomeFile(welcomeFile);
		}
	}

	private static void putAbsent(Map<String, String> to, Map<String, String> from) {
		for (Map.Entry<String, String> entry : from.entrySet()) {
			to.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}
}
