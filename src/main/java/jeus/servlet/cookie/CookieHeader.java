/*
 * Contract for turning a Cookie into a response header value and a request header into cookies,
 * with settings that shape both directions.
 */
package jeus.servlet.cookie;

import java.util.List;

import javax.servlet.http.Cookie;

public interface CookieHeader {
	String SET_COOKIE = "Set-Cookie";
	String SET_COOKIE2 = "Set-Cookie2";
	
	String getHeaderName(Cookie cookie);

	void setSameSite(String sameSite);
	void setUrlEncode(boolean urlEncode);
	void setCharset(String charset);
	void setEncodeExcept(String name);

	/**
	 * noSameSite suppresses the SameSite attribute even when one is configured.
	 */
	String generate(Cookie cookie, boolean noSameSite);
	String generate(Cookie cookie, String charset, boolean noSameSite);

	List<Cookie> parse(String header);
	List<Cookie> parse(String header, String charset);
}
