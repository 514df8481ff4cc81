/*
 * Base for cookie header codecs. It holds the SameSite, URL-encoding, charset and except-name
 * settings, and routes the public generate and parse calls to the subclass doGenerate and doParse
 * with a resolved charset. When parsing, a configured charset overrides one passed by the caller,
 * but when generating, an explicitly passed charset is used as given.
 */
package jeus.servlet.cookie;

import java.util.List;

import javax.servlet.http.Cookie;

public abstract class AbstractCookieHeader implements CookieHeader {
	protected String sameSite;

	protected boolean needUrlEncode;

	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	private String charset;

	protected String exceptName;

	@Override
	public String getHeaderName(Cookie cookie) {
		return SET_COOKIE;
	}

	@Override
	public void setSameSite(String sameSite) {
		this.sameSite = sameSite;
	}

	@Override
	public void setUrlEncode(boolean need) {
		needUrlEncode = need;
	}

	@Override
	public void setCharset(String charset) {
		if (charset == null) {
			// Null is rejected, so a configured charset is always a real name; the setter offers
			// no way to return to the default.
			throw new IllegalArgumentException();
		}
		this.charset = charset;
	}

	@Override
	public void setEncodeExcept(String name) {
		exceptName = name;
	}

	@Override
	public String generate(Cookie cookie, String charset, boolean noSameSite) {
		return doGenerate(cookie, charset, noSameSite);
	}

	@Override
	public String generate(Cookie cookie, boolean noSameSite) {
		// Without a configured charset, generation falls back to ISO-8859-1.
		String charset = DEFAULT_CHARSET;

		if (this.charset != null) {
			charset = this.charset;
		}

		return doGenerate(cookie, charset, noSameSite);
	}

	protected abstract String doGenerate(Cookie cookie, String charset, boolean noSameSite);

	@Override
	public List<Cookie> parse(String header, String charset) {
		if (this.charset != null) {
			charset = this.charset;
		}
		return doParse(header, charset);
	}

	@Override
	public List<Cookie> parse(String header) {
		// Passes the configured charset as it is, which is null when setCharset was never called.
		return doParse(header, charset);
	}

	protected abstract List<Cookie> doParse(String header, String charset);
}
