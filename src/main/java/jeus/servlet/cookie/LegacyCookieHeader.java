/*
 * Writes and parses cookies in the older attribute style: version 0 cookies get Expires, and
 * version 1 cookies get Version, Max-Age or Discard, plus quoting. Parsing splits the header on
 * semicolons, builds a Cookie from every name=value pair, and records $Version, $Path and $Domain
 * along the way. After that pass, those values are stripped of quotes and applied to every cookie.
 * Rfc6265CookieHeader delegates its version 1 work here after copying its settings into the
 * protected fields.
 */
package jeus.servlet.cookie;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.HttpUtil;
import jeus.servlet.util.RequestUtil;
import jeus.servlet.util.StringUtil;
import jeus.servlet.util.TimeUtil;
import jeus.util.logging.JeusLogger;

@Deprecated
public class LegacyCookieHeader extends AbstractCookieHeader {
	private static final JeusLogger logger = 
			(JeusLogger) JeusLogger.getLogger(LegacyCookieHeader.class.getName());
	public static final String VERSION = "$Version";
	public static final String PATH = "$Path";
	public static final String DOMAIN = "$Domain";

	@Override
	public String getHeaderName(Cookie cookie) {
		// Version 1 cookies go in Set-Cookie2; every other version goes in Set-Cookie.
		int version = cookie.getVersion();
		if (version == 1) {
			return SET_COOKIE2;
		} else {
			return SET_COOKIE;
		}
	}

	@Override
	protected String doGenerate(Cookie cookie, String charset, boolean noSameSite) {
		StringBuilder sb = new StringBuilder();

		int version = cookie.getVersion();

		String name = cookie.getName();
		sb.append(name).append('=');

		String value = cookie.getValue();

		// Encoding applies only when it is enabled and the name differs from exceptName, ignoring
		// case. The encoded value is then quoted for version 1 if it is not a pure token. If the
		// charset is unsupported, the failure is logged and the raw value is written.
		if (needUrlEncode && !name.equalsIgnoreCase(exceptName)) {
			try {
				value = maybeQuote(URLEncoder.encode(value, charset), version);
			} catch (UnsupportedEncodingException e) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3613_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3613_LEVEL, JeusMessage_WebContainer2._3613, charset, e);
				}
			}
		}
		sb.append(value);

		if (version == 1) {
			// 2965
			sb.append(';').append("Version=1");
		}

		String comment = cookie.getComment();
		if (comment != null) {
			sb.append(";Comment=").append(maybeQuote(comment, version));
		}

		String domain = cookie.getDomain();
		if (domain != null) {
			sb.append(";Domain=").append(maybeQuote(domain, version));
		}

		int maxAge = cookie.getMaxAge();
		// A negative max age writes no expiry for version 0 and writes Discard for version 1. For
		// version 0, zero writes a fixed date constant; otherwise the date is now plus maxAge
		// seconds, so 3600 gives a time one hour ahead, and 1000L keeps the multiplication in long
		// arithmetic.
		if (maxAge >= 0) {
			if (version == 0) {
				sb.append(";Expires=");
				if (maxAge == 0) {
					sb.append(TimeUtil.DUMMY_DATE);
				} else {
					sb.append(TimeUtil.LEGACYFORMAT.get()
							.format(new Date(System.currentTimeMillis() + maxAge * 1000L)));
				}
			} else {
				sb.append(";Max-Age=").append(maxAge);
			}
		} else if (version == 1) { // 2965
			sb.append(";Discard");
		}

		String path = cookie.getPath();
		if (path != null) {
			sb.append(";Path=").append(maybeQuote(path, version));
		}

		if (cookie.getSecure()) {
			sb.append(";Secure");
		}

		if (cookie.isHttpOnly()) {
			sb.append(";HttpOnly");
		}

		// SameSite is written unless it is unset, equal to "None", or suppressed by the caller, so
		// None is never emitted by this writer.
		if (sameSite != null && !"None".equals(sameSite) && !noSameSite) {
			sb.append(";SameSite=").append(sameSite);
		}

		return sb.toString();
	}

	@Override
	protected List<Cookie> doParse(String header, String charset) {
		if (header == null) {
			return Collections.emptyList();
		}

		String decoded = header;


		// With URL encoding off, the whole header is charset-decoded up front. With it on, each
		// pair is URL-decoded and then charset-decoded below.
		if (!needUrlEncode) {
			decoded = StringUtil.decoding(header, charset);
		}

		StringTokenizer tok = new StringTokenizer(decoded, ";", false);
		String version = null;
		String path = null;
		String domain = null;

		List<Cookie> cookies = new ArrayList<Cookie>(2);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			int i = token.indexOf('=');
			if (i > -1) {
				String name = token.substring(0, i).trim();
				String value = token.substring(i + 1, token.length()).trim();

				if (needUrlEncode && !name.equalsIgnoreCase(exceptName)) {
					name = RequestUtil.simpleDecodeUrl(name);
					value = RequestUtil.simpleDecodeUrl(value);
				}

				if (needUrlEncode && charset != null) { // else the whole header is decoded already
					name = StringUtil.decoding(name, charset);
					value = StringUtil.decoding(value, charset);
				}

				// Pairs that the Cookie constructor rejects are skipped silently. The attribute
				// checks below still run for them, which is how $Version, $Path and $Domain are
				// picked up.
				try {
					Cookie cookie = new Cookie(name, value);
					cookies.add(cookie);
				} catch (IllegalArgumentException e) {
				}

				// If an attribute appears more than once, the last value wins.
				if (DOMAIN.equalsIgnoreCase(name)) {
					domain = value;
				}

				if (PATH.equalsIgnoreCase(name)) {
					path = value;
				}

				if (VERSION.equalsIgnoreCase(name)) {
					version = value;
				}
			}
		}

		domain = trimBothQuotes(domain);
		path = trimBothQuotes(path);
		version = trimBothQuotes(version);
		// The attributes apply to every cookie in the header, including those that appeared before
		// them. An unparsable $Version sets version 0, and version 1 values lose their surrounding
		// quotes.
		for (Cookie cookie : cookies) {
			if (cookie != null) {
				if (version != null) {
					int v = 0;
					try {
						v = Integer.parseInt(version);
					} catch (NumberFormatException ignore) {
					}
					cookie.setVersion(v);

					if (v == 1) {
						cookie.setValue(trimBothQuotes(cookie.getValue()));
					}
				}

				if (domain != null) {
					cookie.setDomain(domain);
				}

				if (path != null) {
					cookie.setPath(path);
				}
			}
		}

		return cookies;
	}

	private String maybeQuote(String value, int version) {
		// Null or empty input becomes an empty quoted string for any version. Version 0 values and
		// pure token values pass unchanged, and values that are already quoted are not quoted
		// again. For example, a version 1 value a b becomes "a b".
		if (value == null || value.length() == 0) {
			return "\"\"";
		}

		if (version == 0 || isToken(value)) {
			return value;
		}

		if (isQuoted(value)) {
			return value;
		}

		return "\"" + value + "\"";
	}

	private boolean isToken(String value) {
		int len = value.length();

		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);

			if (!HttpUtil.isToken(c)) {
				return false;
			}
		}

		return true;
	}

	private boolean isQuoted(String value) {
		if (value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
			return false;
		}

		return true;
	}

	/**
	 * Removes at most one leading and one trailing double quote, each independently, so a value
	 * that only starts with a quote loses just that quote.
	 */
	static String trimBothQuotes(String value) {
		if (value == null) {
			return null;
		}

		if (value.startsWith("\"")) {
			value = value.substring(1);
		}

		if (value.endsWith("\"")) {
			value = value.substring(0, value.length() - 1);
		}

		return value;
	}
}
