package jeus.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Header value rules: HTTP dates, Accept-Language, content types by extension, tokens, locale charsets. */
class HttpFormatsTest {
	private static final long NOV_6_1994 = 784111777000L;

	@Test
	void httpDatesParseInAllThreeFormatsAndFormatAsRfc1123() {
		assertEquals(NOV_6_1994, TimeUtil.getDateLong("Sun, 06 Nov 1994 08:49:37 GMT"));
		assertEquals(NOV_6_1994, TimeUtil.getDateLong("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(NOV_6_1994, TimeUtil.getDateLong(" Sun Nov  6 08:49:37 1994 "));
		assertEquals(-1, TimeUtil.getDateLong("Sun, 06 Nov 1994 08:49:37 GMT; length=12"));
		assertEquals(-1, TimeUtil.getDateLong("yesterday"));
		assertEquals(-1, TimeUtil.getDateLong(null));
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", TimeUtil.HEADERFORMAT.get().format(new Date(NOV_6_1994)));
		assertEquals("Sun, 06-Nov-1994 08:49:37 GMT", TimeUtil.LEGACYFORMAT.get().format(new Date(NOV_6_1994)));
		assertTrue(TimeUtil.getDateLong(TimeUtil.DUMMY_DATE) < 60000);
	}

	@Test
	void acceptLanguageIsOrderedByQuality() {
		assertEquals(List.of(new Locale("da"), Locale.UK, Locale.ENGLISH),
				Collections.list(LocaleUtil.getLocales("en;q=0.7, da, en-gb;q=0.8, *;q=0.9, fr;q=0, de;q=x")));
		assertEquals(List.of(Locale.FRENCH, Locale.GERMAN, Locale.JAPANESE),
				Collections.list(LocaleUtil.getLocales("fr;q=0.5,de;q=0.5,ja;q=0.5")));
		assertEquals(List.of(Locale.getDefault()), Collections.list(LocaleUtil.getLocales("*")));
		assertEquals(List.of(Locale.getDefault()), Collections.list(LocaleUtil.getLocales(null)));
		assertEquals("en-US", LocaleUtil.getLanguageCountry(Locale.US));
		assertEquals("fr", LocaleUtil.getLanguageCountry(Locale.FRENCH));
	}

	@Test
	void contentTypesGoByTheLastExtensionOfTheFileName() {
		MimeMap mime = new MimeMap();
		assertEquals("text/html", mime.getContentTypeFor("/a/B.HTML"));
		assertEquals("application/gzip", mime.getContentTypeFor("x.tar.gz"));
		assertNull(mime.getContentTypeFor("/dir.d/file"));
		assertNull(mime.getContentTypeFor("README"));
		assertNull(mime.getContentTypeFor("a.unknownext"));
		mime.addContentType("TXT", "text/x-mine");
		assertEquals("text/x-mine", mime.getContentTypeFor("a.txt"));
	}

	@Test
	void tokensAndLocaleCharsets() {
		for (char c : "aZ09!#$%&'*+-.^_`|~".toCharArray()) {
			assertTrue(HttpUtil.isToken(c), String.valueOf(c));
		}
		for (char c : " \t\"(),/:;<=>?@[\\]{}\u007f\u0001\u00e9".toCharArray()) {
			assertFalse(HttpUtil.isToken(c), String.valueOf(c));
		}
		assertEquals("Big5", CharsetMap.getCharset(Locale.TAIWAN));
		assertEquals("GB2312", CharsetMap.getCharset(Locale.CHINA));
		assertEquals("Shift_JIS", CharsetMap.getCharset(Locale.JAPAN));
		assertNull(CharsetMap.getCharset(new Locale("xx")));
	}
}
