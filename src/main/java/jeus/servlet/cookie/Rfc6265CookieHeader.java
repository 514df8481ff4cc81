/*
 * Writes cookies in a semicolon-space attribute style, with both Max-Age and Expires and with
 * validated Domain and Path, and parses plain name=value headers. Version 1 cookies are handed to
 * an owned LegacyCookieHeader in both directions. Before each handoff, configureLegacy copies this
 * instance's SameSite, URL-encoding and except-name settings into it. The SameSite value "Disable"
 * suppresses the attribute here and becomes null in the legacy copy.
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
import jeus.servlet.util.Ascii;
import jeus.servlet.util.StringUtil;
import jeus.servlet.util.TimeUtil;
import jeus.util.logging.JeusLogger;

public class Rfc6265CookieHeader extends AbstractCookieHeader {
	private static final JeusLogger logger = 
			(JeusLogger) JeusLogger.getLogger(Rfc6265CookieHeader.class.getName());

	/**
	 * Reconfigured by configureLegacy before every use; it never receives a charset setting
	 * because the charset is passed on each call.
	 */
	private LegacyCookieHeader legacy = new LegacyCookieHeader();

	@Override
	protected String doGenerate(Cookie cookie, String charset, boolean noSameSite) {
		StringBuilder sb = new StringBuilder();

		// The legacy instance takes over this header's SameSite, URL-encoding and
		// except-name settings before the charset is passed through.
		if (cookie.getVersion() == 1) {
			configureLegacy();
			return legacy.doGenerate(cookie, charset, noSameSite);
		}

		String name = cookie.getName();
		sb.append(name).append("=");
		String value = cookie.getValue();
		// Unlike the legacy writer, this path never quotes the encoded value. An unsupported
		// charset is logged and the raw value is kept.
		if (needUrlEncode && !name.equalsIgnoreCase(exceptName)) {
			try {
				value = URLEncoder.encode(value, charset);
			} catch (UnsupportedEncodingException e) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3613_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3613_LEVEL, JeusMessage_WebContainer2._3613, charset, e);
				}
			}
		}
		sb.append(value);

		int maxAge = cookie.getMaxAge();
		// Non-negative ages write both Max-Age and Expires. Zero writes the fixed date constant;
		// otherwise Expires is now plus maxAge seconds, so 60 gives a time one minute ahead.
		// Negative ages write neither attribute.
		if (maxAge >= 0) {
			sb.append("; Max-Age=").append(maxAge);

			sb.append("; Expires=");
			if (maxAge == 0) {
				sb.append(TimeUtil.DUMMY_DATE);
			} else {
				sb.append(TimeUtil.LEGACYFORMAT.get().format(
						new Date(System.currentTimeMillis() + maxAge * 1000L)));
			}
		}

		String domain = cookie.getDomain();
		if (domain != null) {
			// A bad label throws IllegalArgumentException, which aborts generation of the whole
			// header.
			validateDomain(domain);
			sb.append("; Domain=").append(domain);
		}

		String path = cookie.getPath();
		if (path != null) {
			validatePath(path);
			sb.append("; Path=").append(path);
		}

		if (cookie.getSecure()) {
			sb.append("; Secure");
		}

		if (cookie.isHttpOnly()) {
			sb.append("; HttpOnly");
		}

		// Only the value "Disable" or the caller's flag suppresses SameSite; unlike the legacy
		// writer, "None" is emitted.
		if (sameSite != null && !noSameSite && !sameSite.equals("Disable")) {
			sb.append("; SameSite=").append(sameSite);
		}

		return sb.toString();
	}

	@Override
	protected List<Cookie> doParse(String header, String charset) {
		if (header == null) {
			return Collections.emptyList();
		}

		String decoded = header;

		if (!needUrlEncode) {
			decoded = StringUtil.decoding(header, charset);
		}

		List<Cookie> cookies = new ArrayList<Cookie>(2);

		StringTokenizer tok = new StringTokenizer(decoded, ";", false);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			int i = token.indexOf('=');
			if (i > -1) {
				String name = token.substring(0, i).trim();
				String value = token.substring(i + 1, token.length()).trim();

				// version 1 cookies are handed over to the legacy parser
				if (LegacyCookieHeader.VERSION.equalsIgnoreCase(name)) {
					// A $Version of 1 at any position restarts parsing of the original, undecoded
					// header in the legacy parser and discards the cookies collected so far. Any
					// other version, or an unparsable one, continues here, and the $Version pair
					// is then handled like any other pair.
					String version = LegacyCookieHeader.trimBothQuotes(value);
					int v = 0;

					try {
						v = Integer.parseInt(version);

						if (v == 1) {
							configureLegacy();
							cookies = legacy.doParse(header, charset);
							return cookies;
						}
					} catch (NumberFormatException ignore) {
					}
				}

				// URL decoding here uses StringUtil.urlDecoding, a different helper from the one
				// the legacy parser uses.
				if (needUrlEncode && !name.equalsIgnoreCase(exceptName)) {
					name = StringUtil.urlDecoding(name);
					value = StringUtil.urlDecoding(value);
				}

				if (needUrlEncode && charset != null) { // else the whole header is decoded already
					name = StringUtil.decoding(name, charset);
					value = StringUtil.decoding(value, charset);
				}

				try {
					Cookie cookie = new Cookie(name, value);
					cookies.add(cookie);
				} catch (IllegalArgumentException e) {
				}
			}
		}

		return cookies;
	}

	private void configureLegacy() {
		// "Disable" has no meaning in the legacy writer, so it maps to null there, which omits
		// SameSite.
		legacy.sameSite = "Disable".equals(sameSite) ? null : sameSite;
		legacy.needUrlEncode = needUrlEncode;
		legacy.exceptName = exceptName;
	}

	private void validatePath(String path) {
		char[] charArray = path.toCharArray();

		for (char c : charArray) {
			// Rejects control characters and semicolons, which would break the attribute list.
			if (Ascii.isControl(c) || c == ';') {
				throw new IllegalArgumentException();
			}
		}
	}

	private void validateDomain(String domain) {
		// Each dot-separated label is passed to validateLabel, and the first bad one throws.
		StringTokenizer st = new StringTokenizer(domain, ".", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.isEmpty()) {
				throw new IllegalArgumentException();
			}

			validateLabel(token);
		}
	}

	private void validateLabel(String label) {
		if (label.isEmpty()) {
			throw new IllegalArgumentException();
		}

		char[] charArray = label.toCharArray();
		// A label must start with a letter, continue with letters, digits or hyphens, and not end
		// with a hyphen. For example, a-1 passes, while 1a and a- throw.
		char c = charArray[0];
		if (!Ascii.isAlpha(c)) {
			throw new IllegalArgumentException();
		}

		for (int i = 1; i < charArray.length; i++) {
			char ch = charArray[i];
			if (!Ascii.isAlphaDigit(ch) && ch != '-') {
				throw new IllegalArgumentException();
			}
		}

		if (charArray[charArray.length - 1] == '-') {
			throw new IllegalArgumentException();
		}
	}
}
