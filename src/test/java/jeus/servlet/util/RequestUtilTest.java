/*
 * Checks the request helpers. URL decoding first keeps each byte as one char and only later
 * applies a charset. processQueryString splits a query into the parameter map. Forwarded and
 * X-Forwarded-For headers are parsed to the first client's host and port, and assertHost compares
 * both at once.
 */
package jeus.servlet.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jeus.servlet.engine.RequestEncodingPolicy;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.util.HostInfo;

class RequestUtilTest {
	@Test
	void urlDecodingKeepsBytesAsCharsUntilACharsetIsApplied() {
		// + and %20 become spaces, and the incomplete %2 at the end is left as it is.
		assertEquals("a b c%2", RequestUtil.simpleDecodeUrl("a+b%20c%2"));
		// With false, + stays a plus and the invalid escapes %zz and a lone % are left untouched.
		assertEquals("a+b c%zz%", RequestUtil.simpleDecodeUrl("a+b%20c%zz%", false));
		// E2 82 AC become three chars, one per byte. Decoding them as UTF-8 gives the euro sign.
		String euro = RequestUtil.simpleDecodeUrl("%e2%82%AC");
		assertEquals("\u00e2\u0082\u00ac", euro);
		assertEquals("\u20ac", StringUtil.decoding(euro, "UTF-8"));
		// a decoded value (a char above 0xFF) and an unknown charset are left as they are
		assertEquals("\u20ac", StringUtil.decoding("\u20ac", "UTF-8"));
		assertEquals(euro, StringUtil.decoding(euro, "no-such-charset"));
		// JavaScript escape()
		assertEquals("\u20acA%zz%u12", RequestUtil.unescape("%u20AC%41%zz%u12"));
	}

	@Test
	void queryStringIsSplitDecodedAndCharsetApplied() {
		RequestParameterMap map = new RequestParameterMap(RequestEncodingPolicy.create("UTF-8"));
		// Worked through: both values of a are kept in order, =skip has an empty name and is
		// dropped, c with no = gets "", && is skipped, and e splits at its first =, giving 1=2.
		RequestUtil.processQueryString("a=1&b=x+y&a=%41%zz&=skip&c&d=%E2%82%AC&&e=1=2".getBytes(StandardCharsets.ISO_8859_1), map);
		Map<String, String[]> params = map.clonedMap();
		assertEquals(List.of("a", "b", "c", "d", "e"), List.copyOf(params.keySet()));
		assertArrayEquals(new String[] { "1", "A%zz" }, params.get("a"));
		assertArrayEquals(new String[] { "x y" }, params.get("b"));
		assertArrayEquals(new String[] { "" }, params.get("c"));
		assertArrayEquals(new String[] { "\u20ac" }, params.get("d"));
		assertArrayEquals(new String[] { "1=2" }, params.get("e"));

		// With no charset given, %E9 decodes as the ISO_8859_1 char é.
		RequestParameterMap latin = new RequestParameterMap(RequestEncodingPolicy.create());
		RequestUtil.processQueryString("d=%E9".getBytes(StandardCharsets.ISO_8859_1), latin);
		assertArrayEquals(new String[] { "\u00e9" }, latin.clonedMap().get("d"));
	}

	@Test
	void forwardedHeadersGiveTheFirstClient() {
		// Only the first element's for is used, and by and proto are ignored.
		assertHost("192.0.2.60", 0, RequestUtil.parseForwardedHeader("for=192.0.2.60;proto=http;by=203.0.113.43, for=198.51.100.17"));
		// The key matches in any case, and a quoted IPv6 address in brackets gives both host and
		// port.
		assertHost("2001:db8:cafe::17", 4711, RequestUtil.parseForwardedHeader("proto=https; For=\"[2001:db8:cafe::17]:4711\""));
		assertHost("10.1.2.3", 8080, RequestUtil.parseForwardedHeader("for=10.1.2.3:8080"));
		// The first element has no for, so the result is null even though the second element has
		// one.
		assertNull(RequestUtil.parseForwardedHeader("by=203.0.113.43;proto=http, for=198.51.100.17"));

		// Values are trimmed and the first address wins. A bare IPv6 address is not taken for a
		// host and port.
		assertHost("203.0.113.195", 0, RequestUtil.parseXForwardedForHeader(" 203.0.113.195 , 70.41.3.18"));
		assertHost("2001:db8::1", 0, RequestUtil.parseXForwardedForHeader("2001:db8::1, 10.0.0.1"));
		assertHost("10.0.0.1", 81, RequestUtil.parseXForwardedForHeader("10.0.0.1:81"));
		assertNull(RequestUtil.parseXForwardedForHeader(""));
	}

	private static void assertHost(String host, int port, HostInfo info) {
		// Joining host and port into one string shows both in a failure message.
		assertEquals(host + " " + port, info.getHostname() + " " + info.getPort());
	}
}
