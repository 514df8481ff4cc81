/*
 * Tests the two cookie header writers and readers: Rfc6265CookieHeader builds Set-Cookie values
 * with URL encoding, Max-Age/Expires, Domain, Path, Secure, HttpOnly and SameSite, and parses
 * Cookie headers. LegacyCookieHeader writes version 0 and version 1 cookies. The RFC 6265 writer
 * and reader pass version 1 cookies on to the legacy rules. Each header object keeps settings
 * between calls (URL encoding, names exempt from encoding, SameSite), so the order of the calls in
 * each test matters.
 */
package jeus.servlet.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

import jeus.servlet.util.TimeUtil;

class CookieHeaderTest {
	@Test
	void rfc6265SetCookieCarriesAttributesAndValidatesThem() {
		Rfc6265CookieHeader header = new Rfc6265CookieHeader();
		Cookie cookie = cookie("id", "a b\u00e9", 0);
		cookie.setDomain(".example.com");
		cookie.setPath("/app");
		cookie.setSecure(true);
		cookie.setHttpOnly(true);
		header.setUrlEncode(true);
		header.setSameSite("None");
		assertEquals("id=a+b%C3%A9; Max-Age=0; Expires=" + TimeUtil.DUMMY_DATE
				+ "; Domain=.example.com; Path=/app; Secure; HttpOnly; SameSite=None", header.generate(cookie, "UTF-8", false));
		// The two-argument form encodes é as %E9 rather than %C3%A9, so its default charset is
		// ISO-8859-1. A true flag drops the SameSite attribute.
		assertEquals("id=a+b%E9; Max-Age=0; Expires=" + TimeUtil.DUMMY_DATE
				+ "; Domain=.example.com; Path=/app; Secure; HttpOnly", header.generate(cookie, true));
		// The exemption "ID" matches the cookie "id", so names are compared without case.
		// "Disable" writes no SameSite. Max-Age -1 writes neither Max-Age nor Expires.
		header.setEncodeExcept("ID");
		header.setSameSite("Disable");
		assertEquals("id=a b", header.generate(cookie("id", "a b", -1), false));

		// 365 * 24 * 3600 = 31536000 seconds. Expires must then lie within a minute of now plus
		// 31536000000 ms.
		String year = header.generate(cookie("y", "1", 365 * 24 * 3600), false);
		long expires = TimeUtil.getDateLong(year.substring(year.indexOf("Expires=") + 8));
		assertTrue(year.startsWith("y=1; Max-Age=31536000; Expires="), year);
		assertTrue(Math.abs(expires - System.currentTimeMillis() - 31536000000L) < 60000, year);

		Cookie bad = cookie("d", "1", -1);
		// A domain label starting with a digit is rejected, and so is a label ending in a hyphen.
		bad.setDomain("1a.example.com");
		assertThrows(IllegalArgumentException.class, () -> header.generate(bad, false));
		bad.setDomain("example-.com");
		assertThrows(IllegalArgumentException.class, () -> header.generate(bad, false));
		Cookie badPath = cookie("p", "1", -1);
		// A ';' in the path would start a new attribute, so the writer throws instead of writing
		// it.
		badPath.setPath("/a;Domain=evil");
		assertThrows(IllegalArgumentException.class, () -> header.generate(badPath, false));
	}

	@Test
	void rfc6265CookieHeaderParsesAndHandsVersion1ToTheLegacyRules() {
		Rfc6265CookieHeader header = new Rfc6265CookieHeader();
		// Without URL decoding, values keep %20 and their quotes. "bad name" (a space in the name)
		// and "novalue" (no '=') are dropped, while "e=" gives an empty value.
		assertEquals("[a=1, b=x%20y, c=\"q\", e=]",
				names(header.parse("a=1; b=x%20y;c=\"q\"; bad name=2; e=; novalue")));
		// Each char of the header is taken as one byte and decoded as UTF-8, so the two chars
		// become é.
		assertEquals("[n=\u00e9]", names(header.parse("n=\u00c3\u00a9", "UTF-8")));
		header.setUrlEncode(true);
		assertEquals("[b=x y+, n=\u00e9]", names(header.parse("b=x%20y%2B; n=%C3%A9", "UTF-8")));

		// $Version="1" switches to the legacy rules, which strip quotes. $Path and $Domain apply
		// to every cookie, whether they come before or after it.
		List<Cookie> v1 = header.parse("$Version=\"1\"; a=\"x y\"; $Path=\"/p\"; b=2; $Domain=.example.com");
		assertEquals("[a=x y, b=2]", names(v1));
		for (Cookie c : v1) {
			assertEquals("1 /p .example.com", c.getVersion() + " " + c.getPath() + " " + c.getDomain());
		}
	}

	@Test
	void legacyHeaderQuotesVersion1AttributesAndWritesExpiresForVersion0() {
		LegacyCookieHeader header = new LegacyCookieHeader();
		Cookie v1 = cookie("n", "v", -1);
		v1.setVersion(1);
		v1.setComment("a comment");
		v1.setPath("/p");
		header.setSameSite("None");
		// Version 1 cookies go out under Set-Cookie2. SameSite is not written for them even though
		// it is set.
		assertEquals(CookieHeader.SET_COOKIE2, header.getHeaderName(v1));
		// With Max-Age -1 the legacy writer writes Discard. It quotes Comment and Path.
		assertEquals("n=v;Version=1;Comment=\"a comment\";Discard;Path=\"/p\"", header.generate(v1, false));
		v1.setMaxAge(10);
		// A comment that is already quoted is not quoted again. The domain stays unquoted, and
		// Max-Age=10 replaces Discard.
		v1.setComment("\"c\"");
		v1.setDomain("example.com");
		String expected = "n=v;Version=1;Comment=\"c\";Domain=example.com;Max-Age=10;Path=\"/p\"";
		assertEquals(expected, header.generate(v1, false));
		// the RFC 6265 writer hands version 1 cookies on to these rules
		assertEquals(expected, new Rfc6265CookieHeader().generate(v1, false));

		// A version 0 cookie with Max-Age 0 gets only Expires. Its value is written raw with the
		// space, and a true flag drops SameSite=Lax.
		Cookie v0 = cookie("n", "a b", 0);
		header.setSameSite("Lax");
		assertEquals(CookieHeader.SET_COOKIE, header.getHeaderName(v0));
		assertEquals("n=a b;Expires=" + TimeUtil.DUMMY_DATE + ";SameSite=Lax", header.generate(v0, false));
		assertEquals("n=a b;Expires=" + TimeUtil.DUMMY_DATE, header.generate(v0, true));
	}

	private static Cookie cookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		return cookie;
	}

	/**
	 * Renders cookies as "[name=value, ...]". Once the builder holds more than "[", each entry is
	 * preceded by ", ".
	 */
	private static String names(List<Cookie> cookies) {
		StringBuilder s = new StringBuilder("[");
		for (Cookie c : cookies) {
			s.append(s.length() > 1 ? ", " : "").append(c.getName()).append('=').append(c.getValue());
		}
		return s.append(']').toString();
	}
}
