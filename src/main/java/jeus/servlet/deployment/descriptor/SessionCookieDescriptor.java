/*
 * Wraps a JAXB session-cookie configuration object and exposes typed getters and validating
 * setters over it. Setters either ignore null or blank input, reject bad values with
 * DescriptorException, or store values as given. updateSessionDescriptor copies only the fields
 * marked as set in another configuration object, and it does so through those same setters, so
 * merges get the same validation. toString reports current effective values, while
 * getSessionCookieTypeInformation reports only fields explicitly set on a given object. equals and
 * hashCode use the same eight fields, and version and comment are part of neither.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.SameSiteType;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class SessionCookieDescriptor implements Serializable {

	/**
	 * The single backing object: every getter reads from it and every setter writes into it.
	 * getSessionCookie hands out this same reference, so changes made through that reference show
	 * up here.
	 */
	private SessionCookieConfigType sessionCookieConfigJAXB = new SessionCookieConfigType();

	public static final String DEFAULT_PATH = "/";

	/**
	 * Reassigns the field with whatever XMLUtils.fillDefault returns, so a reference taken earlier
	 * from getSessionCookie may no longer be the object in use.
	 */
	public void fillDefault() {
		sessionCookieConfigJAXB = (SessionCookieConfigType) XMLUtils
				.fillDefault(this.sessionCookieConfigJAXB);
	}
	
	public String getCookieName() {
		return sessionCookieConfigJAXB.getCookieName();
	}

	public String getUrlCookieName() {
		return sessionCookieConfigJAXB.getUrlCookieName();
	}

	public int getVersion() {
		return sessionCookieConfigJAXB.getVersion();
	}

	public String getDomain() {
		return sessionCookieConfigJAXB.getDomain();
	}

	public String getPath() {
		return sessionCookieConfigJAXB.getPath();
	}

	public int getMaxAge() {
		return sessionCookieConfigJAXB.getMaxAge();
	}

	public boolean isSecure() {
		return sessionCookieConfigJAXB.getSecure();
	}

	public boolean isHttpOnly() {
		return sessionCookieConfigJAXB.getHttpOnly();
	}

	/**
	 * Returns null when same-site was never set rather than a default, so toString, equals and
	 * hashCode treat "unset" as its own value; otherwise returns the enum's XML string value.
	 */
	public String getSameSite() {
		if(!sessionCookieConfigJAXB.isSetSameSite()){
			return null;
		}
		return sessionCookieConfigJAXB.getSameSite().value();
	}

	/**
	 * Null and whitespace-only names are ignored and the previous name is kept; anything else is
	 * stored trimmed, e.g. "  JSESSIONID " becomes "JSESSIONID".
	 */
	public void setCookieName(String cookieName) {
		if(cookieName == null){
			return;
		}
		if (cookieName.trim().length() > 0) {
			sessionCookieConfigJAXB.setCookieName(cookieName.trim());
		}
	}

	/**
	 * Same rule as setCookieName: null or blank input leaves the current value, and other input is
	 * stored trimmed.
	 */
	public void setUrlCookieName(String urlCookieName) {
		if(urlCookieName == null){
			return;
		}
		if (urlCookieName.trim().length() > 0) {
			sessionCookieConfigJAXB.setUrlCookieName(urlCookieName.trim());
		}
	}

	/**
	 * Only 0 and 1 are accepted; any other value, e.g. 2 or -1, throws and leaves the stored
	 * version unchanged.
	 */
	public void setVersion(int version) throws DescriptorException {
		if (version != 0 && version != 1) {
			throw new DescriptorException(JeusMessage_WebContainer0._1276);
		} else {
			sessionCookieConfigJAXB.setVersion(version);
		}
	}

	/**
	 * Null or "" is a no-op that keeps the old domain. Worked cases: ".example.com" passes both
	 * checks; "example.com" fails the leading-dot check; "." fails the length check; ".com" fails
	 * because indexOf(".", 1) returns -1.
	 */
	public void setDomain(String domain) throws DescriptorException {
		// domain 에 대한 유효성 검사에 사용되는 메소드이다.
		if (domain == null || domain.equals("")) {
			return;
		}

		if (!domain.startsWith(".")) // . 으로 시작해야 됨
			throw new DescriptorException(JeusMessage_WebContainer0._1296, domain);

		if (domain.length() <= 1 || // 길이가 2 이상이고
				domain.indexOf(".", 1) <= 0) // . 이 하나 이상이어야 한다.
			throw new DescriptorException(JeusMessage_WebContainer0._1297,domain);

		sessionCookieConfigJAXB.setDomain(domain);
	}

	/**
	 * Null is ignored. "/app" is stored exactly as given, without trimming, while "app" and ""
	 * both throw because neither starts with "/".
	 */
	public void setPath(String path) throws DescriptorException {
		if(path == null){
			return;
		}
		// path 는 '/' 로 시작해야 됨
		if (!path.startsWith("/")) {
			throw new DescriptorException(JeusMessage_WebContainer0._1277);
		}

		sessionCookieConfigJAXB.setPath(path);
	}

	/**
	 * No range check; a negative value is accepted and is labelled browser-lifetime by toString.
	 */
	public void setMaxAge(int maxAge) {
		sessionCookieConfigJAXB.setMaxAge(maxAge);
	}

	public void setSecure(boolean secure) {
		sessionCookieConfigJAXB.setSecure(secure);
	}

	public void setHttpOnly(boolean httpOnly) {
		sessionCookieConfigJAXB.setHttpOnly(httpOnly);
	}

	/**
	 * Unlike the other string setters, there is no null or blank check here: the string goes
	 * straight to SameSiteType.fromValue.
	 */
	public void setSameSite(String sameSite) {
		sessionCookieConfigJAXB.setSameSite(SameSiteType.fromValue(sameSite));
	}

	public String getComment() {
		return sessionCookieConfigJAXB.getComment();
	}

	public void setComment(String comment) {
		sessionCookieConfigJAXB.setComment(comment);
	}

	/**
	 * Returns the live backing object; SessionDescriptor merges another descriptor's cookie
	 * settings by reading it through this method.
	 */
	public SessionCookieConfigType getSessionCookie() {
		return sessionCookieConfigJAXB;
	}

	/**
	 * Prints getter values, so unset strings appear as "null". The comment line appears only when
	 * the version is 1.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(1024);
		// fill buffer
		buffer.append("- session cookie config -").append('\n');
		buffer.append("    - cookie-name : ").append(getCookieName()).append('\n');
		buffer.append("    - url-cookie-name : ").append(getUrlCookieName()).append('\n');
		buffer.append("    - version         : ").append(getVersion()).append('\n');
		buffer.append("    - domain          : ").append(getDomain()).append('\n');
		buffer.append("    - path            : ").append(getPath()).append('\n');
		// A negative max-age gets an annotation, e.g. -1 prints as "-1 (browser-lifetime)", while
		// 0 or 1800 print as plain numbers.
		if (getMaxAge() >= 0) {
			buffer.append("    - max-age         : ").append(getMaxAge()).append('\n');
		} else {
			buffer.append("    - max-age         : ").append(getMaxAge()).append(
					" (browser-lifetime)").append('\n');
		}
		buffer.append("    - secure          : ").append(isSecure()).append('\n');
		buffer.append("    - http-only       : ").append(isHttpOnly()).append('\n');
		buffer.append("    - same-site       : ").append(getSameSite()).append('\n');
		if (getVersion() == 1) {
			buffer.append("    - comment        : ").append(getComment()).append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Lists only fields whose isSet flag is true, so unset fields are left out instead of printing
	 * as null or defaults; a null argument returns null.
	 */
	public static String getSessionCookieTypeInformation(SessionCookieConfigType sessionCookieType) {
		if (sessionCookieType == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(2048);
		buffer.append("- session cookie config -").append('\n');
		if (sessionCookieType.isSetCookieName()) {
			buffer.append("    - cookie-name     : ").append(sessionCookieType.getCookieName()).append('\n');
		}
		if (sessionCookieType.isSetVersion()) {
			buffer.append("    - version         : ").append(sessionCookieType.getVersion()).append('\n');
		}
		if (sessionCookieType.isSetDomain()) {
			buffer.append("    - domain          : ").append(sessionCookieType.getDomain()).append('\n');
		}
		if (sessionCookieType.isSetPath()) {
			buffer.append("    - path            : ").append(sessionCookieType.getPath()).append('\n');
		}
		if (sessionCookieType.isSetMaxAge()) {
			buffer.append("    - max-age         : ").append(sessionCookieType.getMaxAge()).append('\n');
		}
		if (sessionCookieType.isSetSecure()) {
			buffer.append("    - secure          : ").append(sessionCookieType.getSecure()).append('\n');
		}
		if (sessionCookieType.isSetHttpOnly()) {
			buffer.append("    - http-only        : ").append(sessionCookieType.getHttpOnly()).append('\n');
		}
		if (sessionCookieType.isSetSameSite()) {
			buffer.append("    - same-site        : ").append(sessionCookieType.getSameSite().value()).append('\n');
		}
		if (sessionCookieType.isSetUrlCookieName()) {
			buffer.append("    - url-cookie-name : ").append(sessionCookieType.getUrlCookieName()).append('\n');
		}
		if (sessionCookieType.isSetComment()) {
			buffer.append("    - comment        : ").append(sessionCookieType.getComment()).append('\n');
		}

		return buffer.toString();
	}
	
	/**
	 * Version and comment are not compared, so two descriptors that differ only in those fields
	 * are equal; the domain, path and same-site comparisons treat two nulls as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		SessionCookieDescriptor that = (SessionCookieDescriptor) o;

		if(isHttpOnly() != that.isHttpOnly()) return false;
		if(getMaxAge() != that.getMaxAge()) return false;
		if(isSecure() != that.isSecure()) return false;
		if(!getCookieName().equals(that.getCookieName())) return false;
		if(!getUrlCookieName().equals(that.getUrlCookieName())) return false;
		if(getDomain() != null ? !getDomain().equals(that.getDomain()) : that.getDomain() != null) return false;
		if(getPath() != null ? !getPath().equals(that.getPath()) : that.getPath() != null) return false;
		if(getSameSite() != null ? !getSameSite().equals(that.getSameSite()) : that.getSameSite() != null)
			return false;

		return true;
	}

	/**
	 * Uses the usual 31-multiplier fold over exactly the fields equals compares, so equal
	 * descriptors hash equally; a null domain, path or same-site contributes 0.
	 */
	@Override
	public int hashCode() {
		int result = getCookieName().hashCode();
		result = 31 * result + getUrlCookieName().hashCode();
		result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
		result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
		result = 31 * result + getMaxAge();
		result = 31 * result + (isSecure() ? 1 : 0);
		result = 31 * result + (isHttpOnly() ? 1 : 0);
		result = 31 * result + (getSameSite() != null ? getSameSite().hashCode() : 0);
		return result;
	}

	/**
	 * Each field is copied only if set on the source, and always through this class's setters, so
	 * blank names are skipped and a bad version, domain or path throws DescriptorException. Fields
	 * are applied in order, so an exception at the domain step leaves the names and version
	 * already updated.
	 */
	public void updateSessionDescriptor(SessionCookieConfigType sessionCookieConfigType) throws DescriptorException {
		if (sessionCookieConfigType.isSetCookieName()) {
			setCookieName(sessionCookieConfigType.getCookieName());
		}
		if (sessionCookieConfigType.isSetUrlCookieName()) {
			setUrlCookieName(sessionCookieConfigType.getUrlCookieName());
		}
		if (sessionCookieConfigType.isSetVersion()) {
			setVersion(sessionCookieConfigType.getVersion());
		}
		if (sessionCookieConfigType.isSetDomain()) {
			setDomain(sessionCookieConfigType.getDomain());
		}
		if (sessionCookieConfigType.isSetPath()) {
			setPath(sessionCookieConfigType.getPath());
		}
		if (sessionCookieConfigType.isSetMaxAge()) {
			setMaxAge(sessionCookieConfigType.getMaxAge());
		}
		if (sessionCookieConfigType.isSetSecure()) {
			setSecure(sessionCookieConfigType.getSecure());
		}
		if (sessionCookieConfigType.isSetHttpOnly()) {
			setHttpOnly(sessionCookieConfigType.getHttpOnly());
		}
		if (sessionCookieConfigType.isSetSameSite()) {
			setSameSite(sessionCookieConfigType.getSameSite().value());
		}
		if (sessionCookieConfigType.isSetComment()) {
			setComment(sessionCookieConfigType.getComment());
		}
	}
}
