/*
 * Tests how web.xml and web-fragment.xml descriptors are converted, checked, merged, serialized
 * and ordered. Small string builders wrap XML bodies in the Java EE namespace, and
 * WebDeploymentDescriptorFile parses them into JAXB types. configureWeb and convertFromJaxb then
 * turn those into WebAppDescriptor objects. validateWith checks fragments against web.xml before
 * mergeWith copies them in, and afterMergeValidate checks the merged result.
 * ConfigUtil.sortWebFragments applies relative ordering.
 */
package jeus.servlet.deployment.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebFragmentType;

/** The rules the converters of web.xml and web-fragment.xml hold when the engine merges and orders them. */
class WebDescriptorRulesTest {
	private static final String NS = " xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" ";

	/**
	 * Parses the XML from UTF-8 bytes and returns the JAXB root, which the callers cast to
	 * WebAppType or WebFragmentType.
	 */
	private static Object parse(String xml) throws Exception {
		return new WebDeploymentDescriptorFile().getDeploymentDescriptor(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The attributes go inside the web-app start tag, so tests can set version and
	 * metadata-complete. The result is converted into a fresh WebAppDescriptor.
	 */
	private static WebAppDescriptor web(String attributes, String body) throws Exception {
		return WebXmlJaxbHelper.configureWeb((WebAppType) parse("<web-app" + NS + attributes + ">" + body + "</web-app>"),
				new WebAppDescriptor());
	}

	/**
	 * Every fragment is declared as version 4.0, so version-based metadata rules never apply to
	 * fragments here.
	 */
	private static WebAppDescriptor fragment(String body) throws Exception {
		return WebFragmentXmlJaxbHelper.convertFromJaxb((WebFragmentType) parse("<web-fragment" + NS + "version=\"4.0\">" + body + "</web-fragment>"));
	}

	private static String param(String name, String value) {
		return "<context-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></context-param>";
	}

	private static String servlet(String name, String cls, String pattern) {
		return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + cls + "</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>";
	}

	private static String env(String name, String value) {
		return "<env-entry><env-entry-name>" + name + "</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>"
				+ value + "</env-entry-value></env-entry>";
	}

	@Test
	void fragmentsConflictUnlessWebXmlDecides() throws Exception {
		// The fragments disagree on context-param p (1 versus 2). The env-entry e is declared only
		// in the first, and both map servlet s to different patterns.
		List<WebAppDescriptor> fragments = List.of(fragment(param("p", "1") + servlet("s", "x.S", "/a") + env("e", "1")),
				fragment(param("p", "2") + servlet("s", "x.S", "/b")));
		// An empty web.xml leaves the conflict on p unresolved, so validation fails.
		assertThrows(StartingException.class, () -> web("version=\"4.0\"", "").validateWith(fragments));

		// Declaring p and e in web.xml settles both conflicts. After the merge, web.xml's values
		// win and e appears once. Because web.xml does not map s, the patterns of both fragments
		// are joined in order: /a, /b.
		WebAppDescriptor webXml = web("version=\"4.0\"", param("p", "0") + env("e", "0"));
		webXml.validateWith(fragments);
		webXml.mergeWith(fragments);
		assertEquals("0", webXml.getContextParamDescriptors().get("p"));
		assertEquals(1, webXml.getEnvEntryTypes().size());
		assertEquals("0", webXml.getEnvEntryTypes().get(0).getEnvEntryValue().getValue());
		assertEquals(List.of("/a", "/b"), webXml.getServletMappings().get("s"));

		// web.xml mapping a servlet keeps fragments from adding url-patterns to it
		WebAppDescriptor mapped = web("version=\"4.0\"", servlet("s", "x.S", "/c"));
		mapped.mergeWith(fragments);
		assertEquals(List.of("/c"), mapped.getServletMappings().get("s"));

		// The same servlet name with two classes (x.S, x.T) in two fragments is a conflict that
		// web.xml does not settle.
		assertThrows(StartingException.class, () -> web("version=\"4.0\"", "")
				.validateWith(List.of(fragment(servlet("s", "x.S", "/a")), fragment(servlet("s", "x.T", "/a")))));
		// one pattern mapped to two servlets, and a servlet declared twice in one descriptor
		WebAppDescriptor twice = web("version=\"4.0\"", servlet("s", "x.S", "/a"));
		twice.mergeWith(List.of(fragment(servlet("t", "x.T", "/a"))));
		assertThrows(DescriptorException.class, twice::afterMergeValidate);
		// A servlet declared twice in one web.xml fails already at conversion, with
		// DescriptorException.
		assertThrows(DescriptorException.class, () -> web("version=\"4.0\"", servlet("s", "x.S", "/a") + servlet("s", "x.S", "/b")));
	}

	@Test
	void metadataCompleteByAttributeOrOldVersion() throws Exception {
		// The attribute marks a descriptor complete. A version of 2.4 does so on its own, while
		// 3.0 without the attribute does not.
		assertTrue(web("version=\"4.0\" metadata-complete=\"true\"", "").isMetadataComplete());
		assertTrue(web("version=\"2.4\"", "").isMetadataComplete());
		assertFalse(web("version=\"3.0\"", "").isMetadataComplete());
	}

	@Test
	void absoluteOrderingKeepsOthersThroughSerialization() throws Exception {
		// Round-trips the descriptor through Java serialization. The others flag of the absolute
		// ordering must survive the trip.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(web("version=\"4.0\"", "<absolute-ordering><name>a</name><others/></absolute-ordering>"));
		}
		WebAppDescriptor read = (WebAppDescriptor) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(read.getAbsoluteOrderingDescriptor().hasOthers());
	}

	@Test
	void relativeOrderingSortsFragments() throws Exception {
		// The list order is not the expected order. "first" must come before others, "last" after
		// others, and "second" after "first".
		List<WebAppDescriptor> found = new ArrayList<>(List.of(
				fragment("<name>last</name><ordering><after><others/></after></ordering>"),
				fragment("<name>plain</name>"),
				fragment("<name>second</name><ordering><after><name>first</name></after></ordering>"),
				fragment("<name>first</name><ordering><before><others/></before></ordering>")));
		List<String> names = new ArrayList<>();
		for (WebAppDescriptor fragment : ConfigUtil.sortWebFragments(found)) {
			names.add(fragment.getName());
		}
		// plain and second have no rule between them
		assertTrue(names.equals(List.of("first", "plain", "second", "last"))
				|| names.equals(List.of("first", "second", "plain", "last")), names.toString());

		// x after y and y after x form a cycle, so sorting fails with StartingException.
		assertThrows(StartingException.class, () -> ConfigUtil.sortWebFragments(List.of(
				fragment("<name>x</name><ordering><after><name>y</name></after></ordering>"),
				fragment("<name>y</name><ordering><after><name>x</name></after></ordering>"))));
	}
}
