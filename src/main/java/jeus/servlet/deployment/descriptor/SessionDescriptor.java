/*
 * Holds a web application's session settings in a JAXB SessionConfigType plus a separate
 * SessionCookieDescriptor, and merges overrides into them. The two updateWith overloads apply
 * either a SessionConfigType or a WebCommonDescriptor on top of the current values, touching only
 * what the source provides. getTrackingModes builds a Set of servlet SessionTrackingMode values
 * from the JAXB flags on its first call and caches it. Later flag changes are not reflected in
 * that cache, and the WebCommonDescriptor merge adds to the cached set directly.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.SessionTrackingMode;

import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;
import jeus.xml.binding.jeusDD.SessionTrackingModeType;

public class SessionDescriptor implements Serializable {

	/**
	 * Cookie settings for getters, toString and merges live in this descriptor's own backing
	 * object, not in the session-cookie child that the constructor attaches to sessionConfigJAXB.
	 */
	private SessionCookieDescriptor sessionCookieDescriptor;

	private SessionConfigType sessionConfigJAXB;

	/* cache */
	private Set<SessionTrackingMode> trackingModes;

	/**
	 * Empty tracking-mode and session-cookie elements are attached before XMLUtils.fillDefault
	 * runs, so a tracking-mode object is present when getTrackingModes and updateWith read its
	 * flags.
	 */
	public SessionDescriptor() {
		this.sessionCookieDescriptor = new SessionCookieDescriptor();
		this.sessionConfigJAXB = new SessionConfigType();
		if (!this.sessionConfigJAXB.isSetTrackingMode()) {
			this.sessionConfigJAXB.setTrackingMode(new SessionTrackingModeType());
		}
		if (!this.sessionConfigJAXB.isSetSessionCookie()) {
			this.sessionConfigJAXB.setSessionCookie(new SessionCookieConfigType());
		}
		this.sessionConfigJAXB = (SessionConfigType) XMLUtils
				.fillDefault(this.sessionConfigJAXB);
	}

	public boolean isShared() {
		return sessionConfigJAXB.getShared();
	}

	public int getTimeout() {
		return sessionConfigJAXB.getTimeout();
	}

	public int getMaximumSessionCount() {
		return sessionConfigJAXB.getMaxSessionCount();
	}

	public boolean isReloadPersistent() {
		return sessionConfigJAXB.getReloadPersistent();
	}

	public SessionCookieDescriptor getSessionCookieDescriptor() {
		return sessionCookieDescriptor;
	}

	public SessionTrackingModeType getTrackingModeType() {
		return sessionConfigJAXB.getTrackingMode();
	}

	/**
	 * Built once from the three flags, e.g. cookie=true, url=true, ssl=false gives {COOKIE, URL}.
	 * The cached HashSet itself is returned and can be modified. Flag changes made after the first
	 * call, such as updateWith switching cookie off, do not reach this set.
	 */
	public Set<SessionTrackingMode> getTrackingModes() {
		if (trackingModes == null) {
			SessionTrackingModeType trackingMode = sessionConfigJAXB.getTrackingMode();
			Set<SessionTrackingMode> set = new HashSet<>();
			if (trackingMode.getCookie()) {
				set.add(SessionTrackingMode.COOKIE);
			}
			if (trackingMode.getSsl()) {
				set.add(SessionTrackingMode.SSL);
			}
			if (trackingMode.getUrl()) {
				set.add(SessionTrackingMode.URL);
			}
			trackingModes = set;
		}
		return trackingModes;
	}

	public void setShared(boolean shared) {
		sessionConfigJAXB.setShared(shared);
	}

	public void setTimeout(int timeout) {
		sessionConfigJAXB.setTimeout(timeout);
	}

	/**
	 * Values below -1 are clamped to -1, so -5 is stored as -1; -1, 0 and positive counts are
	 * stored as given.
	 */
	public void setMaximumSessionCount(int maximumSessionCount) {
		if (maximumSessionCount < -1) {
			sessionConfigJAXB.setMaxSessionCount(-1);
		} else {
			sessionConfigJAXB.setMaxSessionCount(maximumSessionCount);
		}
	}

	public void setReloadPersistent(boolean reloadPersistent) {
		sessionConfigJAXB.setReloadPersistent(reloadPersistent);
	}

	public SessionConfigType getSessionConfigJAXB() {
		return sessionConfigJAXB;
	}

	/**
	 * Swaps the backing object without resetting the cached trackingModes or touching the cookie
	 * descriptor, so those may still reflect the old configuration.
	 */
	public void setSessionConfigJAXB(SessionConfigType sessionConfigJAXB) {
		this.sessionConfigJAXB = sessionConfigJAXB;
	}

	/**
	 * Reads through getTrackingModes, so calling this builds the cache if it does not exist yet.
	 */
	public String trackingModesToString() {
		StringBuilder buffer = new StringBuilder(100);
		buffer.append("- session tracking mode -").append('\n');
		buffer.append("    - Cookie     : ").append(
				getTrackingModes().contains(SessionTrackingMode.COOKIE)).append(
				'\n');
		buffer.append("    - URL Rewrite: ").append(
				getTrackingModes().contains(SessionTrackingMode.URL)).append(
				'\n');
		buffer.append("    - SSL        : ").append(
				getTrackingModes().contains(SessionTrackingMode.SSL)).append(
				'\n');
		return buffer.toString();
	}

	/**
	 * Shows effective values, including zero or default ones, then appends the tracking-mode block
	 * and the cookie descriptor's own toString.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(2048);
		// fill buffer
		buffer.append("- session descriptor -").append('\n');
		buffer.append("    - timeout           : ").append(getTimeout()).append(
				"(min)").append('\n');
		buffer.append("    - max session count : ").append(
				getMaximumSessionCount()).append('\n');
		buffer.append("    - shared            : ").append(isShared()).append(
				'\n');
		buffer.append("    - reload-persistent : ").append(isReloadPersistent())
				.append('\n');
		buffer.append(trackingModesToString()).append('\n');
		buffer.append(getSessionCookieDescriptor().toString());

		return buffer.toString();
	}

	/**
	 * Only flags marked as set are printed; a null argument returns null.
	 */
	public static String getTrackingModeTypeInformation(SessionTrackingModeType trackingModeType) {
		if (trackingModeType == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(2048);
		buffer.append("- session tracking mode -").append('\n');
		if (trackingModeType.isSetCookie()) {
			buffer.append("    - Cookie     : ").append(trackingModeType.getCookie()).append('\n');
		}
		if (trackingModeType.isSetUrl()) {
			buffer.append("    - URL rewrite: ").append(trackingModeType.getUrl()).append('\n');
		}
		if (trackingModeType.isSetSsl()) {
			buffer.append("    - SSL        : ").append(trackingModeType.getSsl()).append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Scalar fields and tracking mode are printed only when set, but the cookie block is appended
	 * whenever the child object is non-null, and the cookie helper does its own per-field
	 * filtering.
	 */
	public static String getSessionDescriptorTypeInformation(SessionConfigType sessionDescType) {
		if (sessionDescType == null) {
			return null;
		}

		SessionCookieConfigType sessionCookieConfigType;
		StringBuilder buffer = new StringBuilder(2048);
		buffer.append("- session descriptor -").append('\n');
		if (sessionDescType.isSetTimeout()) {
			buffer.append("    - timeout           : ").append(sessionDescType.getTimeout()).append("(min)").append('\n');
		}
		if (sessionDescType.isSetMaxSessionCount()) {
			buffer.append("    - max session count : ").append(sessionDescType.getMaxSessionCount()).append('\n');
		}
		if (sessionDescType.isSetShared()) {
			buffer.append("    - shared            : ").append(sessionDescType.getShared()).append('\n');
		}
		if (sessionDescType.isSetReloadPersistent()) {
			buffer.append("    - reload-persistent : ").append(sessionDescType.getReloadPersistent()).append('\n');
		}
		if (sessionDescType.isSetTrackingMode()) {
			buffer.append(getTrackingModeTypeInformation(sessionDescType.getTrackingMode()));
		}
		sessionCookieConfigType = sessionDescType.getSessionCookie();
		if (sessionCookieConfigType != null) {
			buffer.append(SessionCookieDescriptor
					.getSessionCookieTypeInformation(sessionCookieConfigType));
		}

		return buffer.toString();

	}

	/**
	 * A null source returns this unchanged; both overloads return this so calls can be chained.
	 */
	public SessionDescriptor updateWith(SessionConfigType sessionConfig) throws DescriptorException {
		if (sessionConfig == null) {
			return this;
		}
		if (sessionConfig.isSetTimeout()) {
			setTimeout(sessionConfig.getTimeout());
		}
		if (sessionConfig.isSetMaxSessionCount()) {
			setMaximumSessionCount(sessionConfig.getMaxSessionCount());
		}
		if (sessionConfig.isSetShared()) {
			setShared(sessionConfig.getShared());
		}
		if (sessionConfig.isSetReloadPersistent()) {
			setReloadPersistent(sessionConfig.getReloadPersistent());
		}
		if (sessionConfig.isSetTrackingMode()) {
			SessionTrackingModeType sessionTrackModeType = sessionConfig
					.getTrackingMode();
			// This is the live JAXB tracking-mode object, so the flag changes below write straight
			// into sessionConfigJAXB. For example, source cookie=false turns cookie off, while
			// source cookie=true with url=false changes nothing. The cached trackingModes set is
			// not refreshed.
			SessionTrackingModeType trackingMode = this.getTrackingModeType();
			// cookie can only be switched off, url and ssl only switched on
			if (sessionTrackModeType.isSetCookie()
					&& !sessionTrackModeType.getCookie()) {
				trackingMode.setCookie(false);
			}
			if (sessionTrackModeType.isSetUrl()
					&& sessionTrackModeType.getUrl()) {
				trackingMode.setUrl(true);
			}
			if (sessionTrackModeType.isSetSsl()
					&& sessionTrackModeType.getSsl()) {
				trackingMode.setSsl(true);
			}
		}
		// Cookie settings go to the cookie descriptor rather than to sessionConfigJAXB's cookie
		// child. A DescriptorException from its setters propagates after this method has already
		// applied timeout, count and tracking flags.
		if (sessionConfig.isSetSessionCookie()) {
			SessionCookieConfigType sessionCookieConfigType = sessionConfig
					.getSessionCookie();
			SessionCookieDescriptor sessionCookieDescriptor = getSessionCookieDescriptor();
			sessionCookieDescriptor
					.updateSessionDescriptor(sessionCookieConfigType);

		}
		return this;
	}

	/**
	 * The timeout is applied only when set. Each mode name goes through
	 * SessionTrackingMode.valueOf, which throws IllegalArgumentException unless the name matches a
	 * constant exactly, so "cookie" in lower case fails. Modes are only added, to the cached set
	 * and not to the JAXB flags, so getTrackingModeType and getTrackingModes can disagree
	 * afterwards.
	 */
	public SessionDescriptor updateWith(WebCommonDescriptor webCommon)
			throws DescriptorException {
		if (webCommon == null) {
			return this;
		}
		if (webCommon.isSetSessionTimeout()) {
			setTimeout(webCommon.getSessionTimeout());
		}

		for (String mode : webCommon.getSessionTrackingModes()) {
			getTrackingModes().add(SessionTrackingMode.valueOf(mode));
		}

		// The other descriptor's backing object is passed in, and only the fields set on it
		// overwrite this descriptor's cookie values.
		if (webCommon.getSessionCookieDescriptor() != null) {
			SessionCookieConfigType sessionCookieConfigType =
					webCommon.getSessionCookieDescriptor()
							.getSessionCookie();
			SessionCookieDescriptor sessionCookieDescriptor =
					getSessionCookieDescriptor();
			sessionCookieDescriptor
					.updateSessionDescriptor(sessionCookieConfigType);
		}

		return this;
	}
}
