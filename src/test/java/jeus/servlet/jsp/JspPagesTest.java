package jeus.servlet.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.jsp.compiler.PreCompiler;

/** JSP pages of the module "jsp" compiled through Jasper and the engine's compiler. */
class JspPagesTest {
	private static Path module;
	private static Path graceful;
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		module = TestServer.module("jsp");
		// a library whose TLD (in its META-INF) names a tag class of the module
		Files.createDirectories(module.resolve("WEB-INF/lib"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(module.resolve("WEB-INF/lib/tags.jar")))) {
			jar.putNextEntry(new JarEntry("META-INF/jar.tld"));
			jar.write(Files.readString(module.resolve("WEB-INF/t.tld")).replace("http://jsptest/t", "http://jsptest/jar").getBytes(StandardCharsets.UTF_8));
		}
		// sub/shipped.jsp shipped precompiled: its class (from src/) in WEB-INF/.warjspwork with the page's time
		Path shipped = module.resolve("WEB-INF/.warjspwork/jeus_jspwork/sub/shipped_jsp.class");
		Files.createDirectories(shipped.getParent());
		Files.move(module.resolve("WEB-INF/classes/jeus_jspwork/sub/shipped_jsp.class"), shipped);
		Files.setLastModifiedTime(shipped, Files.getLastModifiedTime(module.resolve("sub/shipped.jsp")));
		Files.createFile(module.resolve("WEB-INF/.warjspwork/.precompiled_result_file"));
		// a copy whose pages the engine's monitor checks every 100 ms, in place of the requests
		graceful = TestServer.module("jsp");
		graceful = Files.move(graceful, graceful.resolveSibling("jspgraceful"));
		Files.writeString(graceful.resolve("WEB-INF/jeus-web-dd.xml"), "<jeus-web-dd><jsp-engine><graceful-jsp-reloading>true</graceful-jsp-reloading>"
				+ "<graceful-jsp-reloading-period>100</graceful-jsp-reloading-period></jsp-engine></jeus-web-dd>");
		server = TestServer.start(module, graceful);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	static void assertAnswer(String status, String body, String response) {
		assertTrue(response.startsWith("HTTP/1.1 " + status), response);
		assertTrue(response.contains(body), response);
	}

	/** Rewrites a file of a deployed module, its modification time moved on so the change is seen at once. */
	static void edit(Path module, String file, String from, String to) throws Exception {
		Path path = module.resolve(file);
		FileTime time = Files.getLastModifiedTime(path);
		Files.writeString(path, Files.readString(path).replace(from, to));
		Files.setLastModifiedTime(path, FileTime.fromMillis(time.toMillis() + 10000));
	}

	@Test
	void pagesCompileRunAndReload() throws Exception {
		assertAnswer("200", "frag1\nv1 el=3 name=bob tag=ABC file=[hello bob]", server.get("/jsp/index.jsp?name=bob"));
		assertAnswer("200", "jar=ABC", server.get("/jsp/jartag.jsp"));
		assertAnswer("200", "before part p=x uri=/jsp/sub/part.jsp\n after", server.get("/jsp/include.jsp"));
		String forward = server.get("/jsp/forward.jsp");
		assertAnswer("200", "part p=f", forward);
		assertTrue(!forward.contains("dropped"), forward);
		assertAnswer("500", "", server.get("/jsp/fail.jsp"));
		assertAnswer("500", "", server.get("/jsp/broken.jsp"));
		assertAnswer("404", "", server.get("/jsp/missing.jsp"));

		// changed in the deployed module: the next request compiles the page again
		edit(module, "index.jsp", "v1", "v2");
		assertAnswer("200", "frag1\nv2 el=3", server.get("/jsp/index.jsp?name=bob"));
		// and so does a change of what the page depends on
		edit(module, "WEB-INF/frag.jspf", "frag1", "frag2");
		edit(module, "WEB-INF/tags/hello.tag", "[hello", "[hi");
		assertAnswer("200", "frag2\nv2 el=3 name=bob tag=ABC file=[hi bob]", server.get("/jsp/index.jsp?name=bob"));
	}

	@Test
	void descriptorAndDirectives() throws Exception {
		// a JSP declared as a servlet of web.xml, with its init parameter; not reachable under WEB-INF
		assertAnswer("200", "hidden p=init name=named", server.get("/jsp/named"));
		assertAnswer("404", "", server.get("/jsp/WEB-INF/hidden.jsp"));
		// a jsp-property-group: EL ignored and a prelude
		assertAnswer("200", "PRELUDE noel ${1+1}", server.get("/jsp/noel/a.jsp"));
		// the errorPage directive: the error page gets the exception, the answer is 500
		assertAnswer("500", "err: boom code=500", server.get("/jsp/witherr.jsp"));
	}

	@Test
	void gracefulReload() throws Exception {
		assertAnswer("200", "v1 el=3", server.get("/jspgraceful/index.jsp"));
		edit(graceful, "index.jsp", "v1", "v2");
		assertAnswer("200", "v2 el=3", poll("/jspgraceful/index.jsp", "v2 el="));
		edit(graceful, "WEB-INF/tags/hello.tag", "[hello", "[hi");
		assertAnswer("200", "file=[hi ]", poll("/jspgraceful/index.jsp", "[hi"));
	}

	static String poll(String path, String text) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		String page;
		do {
			page = server.get(path);
		} while (!page.contains(text) && System.currentTimeMillis() < deadline);
		return page;
	}

	@Test
	void shippedPrecompiledClass() throws Exception {
		assertAnswer("200", "shipped class", server.get("/jsp/sub/shipped.jsp"));
	}

	@Test
	void precompile() throws Exception {
		// compiled but not run
		assertAnswer("200", "Content-Length: 0", server.get("/jsp/fail.jsp?jsp_precompile"));
		assertAnswer("200", "Content-Length: 0", server.get("/jsp/sub/part.jsp?jsp_precompile=true"));
		assertAnswer("500", "", server.get("/jsp/broken.jsp?jsp_precompile"));

		Context context = WebContainer.getInstance().getContainerManager().getContextByName("jsp");
		Map<String, String> all = new PreCompiler(context, "sub").preCompile(null);
		assertEquals("success", all.get("/index.jsp"), all.toString());
		assertEquals("success", all.get("/forward.jsp"), all.toString());
		assertTrue(all.get("/broken.jsp").contains("JasperException"), all.toString());
		assertTrue(!all.containsKey("/sub/part.jsp"), all.toString());
		Map<String, String> listed = new PreCompiler(context, null).preCompile("/sub/part.jsp;/WEB-INF/frag.jspf");
		assertEquals(Map.of("/sub/part.jsp", "success"), listed);
	}
}
