/*
 * Drives the older JSP parser directly, without a server. A JspReader feeds the page text to
 * JspParser, which records the page's elements in a CodeGenerator. The generator then writes Java
 * source one named phase at a time through a ServletWriter. The first test checks the template
 * constants and the service-method body against exact text, then compiles that body with the
 * platform compiler. The second test checks that malformed elements and a missing tag library fail
 * with different exceptions. A Jasper JspCServletContext rooted at a temporary directory is where
 * the parser resolves TLD paths.
 */
package jeus.servlet.jsp.compiler.oldparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.apache.jasper.servlet.JspCServletContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

class OldParserTest {
	/**
	 * A minimal tag library whose uri, urn:t, differs from the path the page imports it by. Its
	 * single tag hi names the class x.Hi. The page never uses the tag, so the class name is only
	 * checked as text.
	 */
	static final String TLD = "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">"
			+ "<tlib-version>1.0</tlib-version><short-name>t</short-name><uri>urn:t</uri>"
			+ "<tag><name>hi</name><tag-class>x.Hi</tag-class><body-content>empty</body-content></tag></taglib>";

	/**
	 * Mixes a taglib directive, an HTML comment with quotes, an expression holding a semicolon in
	 * a char literal and ending with one, getProperty, and a forward with one literal and one
	 * expression param. The expected output below shows each one becoming either a template
	 * constant or a service statement.
	 */
	static final String PAGE = "<%@ taglib uri=\"/WEB-INF/test.tld\" prefix=\"t\" %>\n"
			+ "<html>\n<!-- a \"quoted\" comment -->\n"
			+ "<body>Hello <%= \"world\" + ';' ;%>!\n"
			+ "Name: <jsp:getProperty name=\"user\" property=\"name\"/>\n"
			+ "<jsp:forward page=\"next.jsp\">\n"
			+ "  <jsp:param name=\"a\" value=\"1 2&3\"/>\n"
			+ "  <jsp:param name=\"b\" value=\"<%= 40 + 2 %>\"/>\n"
			+ "</jsp:forward>\n</body>\n</html>\n";

	@Test
	void generatesTheJavaSourceOfAPage(@TempDir Path app) throws Exception {
		Files.createDirectories(app.resolve("WEB-INF"));
		Files.writeString(app.resolve("WEB-INF/test.tld"), TLD);
		// The context resolves resource paths such as /WEB-INF/test.tld against the temporary
		// directory given as its base URL.
		JspCServletContext ctx = new JspCServletContext(new PrintWriter(System.err), app.toUri().toURL(),
				getClass().getClassLoader(), false, true);
		CodeGenerator codeGen = new CodeGenerator(null, ctx, null);
		parse(PAGE, codeGen);

		// The taglib directive registered the library under its prefix while parsing, so it is
		// looked up by t and not by its uri.
		TagLibraryInfoImpl tli = codeGen.getTagLibraryInfo("t");
		assertNotNull(tli);
		assertEquals("x.Hi", tli.getTag("hi").getTagClassName());

		String decl = generate(codeGen, "TemplateStringDeclarationPhase");
		String service = generate(codeGen, "ServiceMethodPhase");
		// For this page the split service-method phase writes nothing, so every statement lands in
		// the single service body checked below.
		assertEquals("", generate(codeGen, "SplittedServiceMethodPhase"));
		// the template text between the elements, the HTML comment with it, as constants in page order
		assertEquals("private final static String _jspx_char_data_0 = \"\\r\\n<html>\\r\\n\";\n"
				+ "private final static String _jspx_char_data_1 = \"<!-- a \\\"quoted\\\" comment -->\";\n"
				+ "private final static String _jspx_char_data_2 = \"\\r\\n<body>Hello \";\n"
				+ "private final static String _jspx_char_data_3 = \"!\\r\\nName: \";\n"
				+ "private final static String _jspx_char_data_4 = \"\\r\\n\";\n"
				+ "private final static String _jspx_char_data_5 = \"\\r\\n</body>\\r\\n</html>\\r\\n\";\n", decl);
		// Each element's statement follows a comment with its source range as (line,column), and
		// line breaks in template text come out as \r\n. The literal param is URL-encoded when the
		// code is generated: "1 2&3" becomes "1+2%263". The expression param is encoded at run
		// time with URLEncoder. The forward clears the buffer and returns, so template text after
		// it never runs.
		assertEquals("out.write(_jspx_char_data_0);\nout.write(_jspx_char_data_1);\nout.write(_jspx_char_data_2);\n"
				+ "// jsp code [from=(4,16);to=(4,32)]\nout.print( \"world\" + ';'  );\n\n"
				+ "out.write(_jspx_char_data_3);\n// jsp code [from=(5,7);to=(5,53)]\n"
				+ "out.print(jeus.servlet.jsp.JspMethodProxy.getProperty(\"user\", pageContext.findAttribute(\"user\"), \"name\"));\n\n"
				+ "out.write(_jspx_char_data_4);\n// jsp code [from=(6,1);to=(9,15)]\nif (true) {\n    out.clear();\n"
				+ "    pageContext.forward(\"next.jsp\" + \"?\" + \"a=\" + \"1+2%263\" + \"&\" + \"b=\" + java.net.URLEncoder.encode(\"\" + (40 + 2)));\n"
				+ "    return;\n}\n\nout.write(_jspx_char_data_5);\n", service);

		// The generated body compiles (JspMethodProxy is the runtime's: its line is left out).
		String body = service.replaceAll("(?m)^.*JspMethodProxy.*$", "");
		// Wraps the constants and body in a minimal class whose _jspService parameters provide the
		// pageContext and out variables the generated statements use.
		String src = "class P {\n" + decl + "\nvoid _jspService(javax.servlet.jsp.PageContext pageContext, "
				+ "javax.servlet.jsp.JspWriter out) throws Exception {\n" + body + "}\n}\n";
		DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
		// An in-memory source, so the compiler reads src directly; the URI only gives the unit the
		// name P.java.
		JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///P.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return src;
			}
		};
		// -proc:none skips annotation processing and class files go to the temp directory. The
		// test's own class path supplies the javax.servlet.jsp types.
		List<String> options = List.of("-proc:none", "-d", app.toString(), "-cp", System.getProperty("java.class.path"));
		// The supplier builds the diagnostics-plus-source message only when the compile fails.
		assertTrue(ToolProvider.getSystemJavaCompiler().getTask(null, null, diags, options, null, List.of(file)).call(),
				() -> diags.getDiagnostics() + "\n" + src);
	}

	@Test
	void failsOnBrokenElements(@TempDir Path app) throws Exception {
		JspCServletContext ctx = new JspCServletContext(new PrintWriter(System.err), app.toUri().toURL(),
				getClass().getClassLoader(), false, true);
		// An unterminated expression, a getProperty without its closing slash, and a param with no
		// value each raise JspParseException. Each gets a fresh generator, so no state carries
		// over between pages.
		for (String page : new String[] { "a <%= 1 + 2", "<jsp:getProperty name=\"u\" property=\"p\">",
				"<jsp:forward page=\"x.jsp\"><jsp:param name=\"a\"/></jsp:forward>" })
			assertThrows(JspParseException.class, () -> parse(page, new CodeGenerator(null, ctx, null)), page);
		// A taglib directive whose TLD file doesn't exist fails with JspEngineException instead,
		// and the message names the missing path.
		JspEngineException e = assertThrows(JspEngineException.class,
				() -> parse("<%@ taglib uri=\"/WEB-INF/none.tld\" prefix=\"n\" %>", new CodeGenerator(null, ctx, null)));
		assertTrue(e.getMessage().contains("/WEB-INF/none.tld"), e.getMessage());
	}

	private static void parse(String page, CodeGenerator codeGen) throws Exception {
		// The reader reports positions against /index.jsp. Parsing fills codeGen, which the caller
		// reads afterwards.
		new JspParser(new JspReader("/index.jsp", page.toCharArray()), codeGen, new JspXmlViewer()).parse();
	}

	private static String generate(CodeGenerator codeGen, String phase) throws Exception {
		StringWriter sw = new StringWriter();
		codeGen.generate(new ServletWriter(new PrintWriter(sw, true)), phase);
		// The PrintWriter ends lines with the platform separator. Normalizing to \n lets the
		// expected strings match on any platform; the escaped \r\n inside constants is plain text
		// and is left alone.
		return sw.toString().replace(System.lineSeparator(), "\n");
	}
}
