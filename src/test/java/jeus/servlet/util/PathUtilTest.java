/*
 * Checks the path helpers with fixed input and output pairs: canonical slashes, removal of dot
 * segments, parent paths, stripping of path parameters, prefix matching by segment, detection of
 * WEB-INF and META-INF, and joining relative paths.
 */
package jeus.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The path rules of RequestUtil, PathUtil, SecurityCheckUtil and FileUtil: normalisation, dot segments, parameters, nesting. */
class PathUtilTest {
	@Test
	void dotSegmentsResolveAndNeverClimbAboveTheRoot() {
		// Backslashes become slashes, and runs of slashes collapse to one. The trailing slash
		// stays.
		assertEquals("/a/b/c/", RequestUtil.canonicalPath("\\a\\\\b//c/"));
		assertEquals("/a/c", RequestUtil.removeDotDot("/a/b/../c"));
		assertEquals("/a/b/", RequestUtil.removeDotDot("/a/./b/."));
		assertEquals("/a/", RequestUtil.removeDotDot("/a/b/.."));
		// A .. at the root is dropped rather than climbing, so the result stays inside the root.
		assertEquals("/WEB-INF/web.xml", RequestUtil.removeDotDot("/../../WEB-INF/web.xml"));
		assertEquals("/", RequestUtil.removeDotDot("/a/.."));
		// In a relative path, a .. with nothing before it is dropped as well.
		assertEquals("b", RequestUtil.removeDotDot("a/../../b"));
		// Segments that only start with dots, such as .x and ..y, are ordinary names.
		assertEquals("/a/.x/..y", RequestUtil.removeDotDot("/a/.x/..y"));
		// With false, only /b/.. is removed and /./ is kept.
		assertEquals("/a/./c", RequestUtil.removeDotDotInURI("/a/./b/../c", false));
	}

	@Test
	void parentsParametersAndSubpaths() {
		assertEquals("/a/b", PathUtil.stepDown("/a/b/c"));
		assertEquals("/", PathUtil.stepDown("/a"));
		assertEquals("/", PathUtil.stepDown("a"));
		// The ;parameters are cut from each segment, not only from the last.
		assertEquals("/a/b", PathUtil.removeParameter("/a;x=1/b;jsessionid=2"));
		assertEquals("/a/b/", PathUtil.removeParameter("/a/b;x/"));

		Set<String> paths = Set.of("/admin", "/static/");
		assertTrue(PathUtil.isSubpath("/admin", paths));
		assertTrue(PathUtil.isSubpath("/admin/x", paths));
		assertTrue(PathUtil.isSubpath("/admin;jsessionid=1", paths));
		assertTrue(PathUtil.isSubpath("/static/a.css", paths));
		// A match must end at a segment boundary. "/static" does not match the entry "/static/",
		// which needs the slash.
		assertFalse(PathUtil.isSubpath("/administrator", paths));
		assertFalse(PathUtil.isSubpath("/static", paths));
	}

	@Test
	void protectedFoldersAreFoundInAnySpelling() {
		// Matching ignores case and allows a trailing dot or space, backslashes and doubled
		// slashes.
		for (String path : new String[] { "/WEB-INF/web.xml", "//web-inf./x", "\\Web-Inf .\\classes", "/WEB-INF" }) {
			assertTrue(SecurityCheckUtil.isUriWithWebInf(path, false), path);
		}
		assertTrue(SecurityCheckUtil.isUriWithWebInf("/meta-inf/MANIFEST.MF", true));
		// META-INF counts only when the flag is true, and WEB-INF counts only as the first
		// segment.
		for (String path : new String[] { "/META-INF/x", "/WEB-INFO/x", "/a/WEB-INF/x", "/", "" }) {
			assertFalse(SecurityCheckUtil.isUriWithWebInf(path, false), path);
		}
	}

	@Test
	void relativePathsResolveAgainstTheFolderOfTheLookupPath() {
		assertEquals("/c.jsp", FileUtil.catPath("/a/b.jsp", "../c.jsp"));
		assertEquals("/a/d/c.jsp", FileUtil.catPath("/a/b.jsp", "./d//c.jsp"));
		assertEquals("/a/", FileUtil.catPath("/a/b/x.jsp", ".."));
		// A result that would climb above the root is null.
		assertNull(FileUtil.catPath("/b.jsp", "../c.jsp"));
	}
}
