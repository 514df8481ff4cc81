package jeus.servlet.deployment;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.TestServer;
import jeus.servlet.deployment.descriptor.DescriptorException;

/**
 * Module deploy1: web.xml, two web fragments in WEB-INF/lib (b ordered after a), annotated classes
 * in WEB-INF/classes and in b.jar, and a ServletContainerInitializer with @HandlesTypes in sci.jar;
 * its vendor descriptor sets the context path /dd.
 */
class WebModuleDeployTest {
	private static Path module;
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		module = TestServer.module("deploy1");
		// each jar: lib/NAME and the classes of package NAME; b is written first, so neither the order
		// of writing nor that of the folder gives the declared order (b after a)
		for (String jar : new String[] { "b", "a", "sci" }) {
			Map<String, Path> entries = files(module.resolve("lib").resolve(jar));
			Path classes = module.resolve("WEB-INF/classes");
			files(classes.resolve(jar)).forEach((name, file) -> entries.put(jar + "/" + name, file));
			Files.createDirectories(module.resolve("WEB-INF/lib"));
			zip(module.resolve("WEB-INF/lib/" + jar + ".jar"), entries, Map.of());
			delete(classes.resolve(jar));
		}
		delete(module.resolve("lib"));
		server = TestServer.start(module);
	}

	@AfterAll
	static void stop() throws IOException {
		server.close();
		delete(module.getParent());
	}

	@Test
	void servesWhatWebXmlFragmentsAnnotationsAndInitializerDeclare() throws Exception {
		// body: servlet-name, filters in order, context listeners, Marker classes the initializer saw
		String listenersAndSci = " [AnnListen, BListen, Listen] AnnFilter,AnnServlet,BFilter,BServlet,Mark";
		assertAnswers("/dd/xml", "xml xml,ann,a,b" + listenersAndSci);
		assertAnswers("/dd/ann", "ann xml,ann,a,b" + listenersAndSci);
		assertAnswers("/dd/a", "a xml,ann,a,b" + listenersAndSci);
		assertAnswers("/dd/b", "b xml,ann,a,b" + listenersAndSci);
		assertAnswers("/dd/sci", "sci xml,ann,a,b" + listenersAndSci);
		assertTrue(server.get("/deploy1/xml").startsWith("HTTP/1.1 404"));

		String body = "--x\r\nContent-Disposition: form-data; name=\"p\"\r\n\r\nv\r\n--x--\r\n";
		String post = server.http("POST /dd/ann HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ "Content-Type: multipart/form-data; boundary=x\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		assertTrue(post.startsWith("HTTP/1.1 200") && post.contains("p=v"), post);
	}

	@Test
	void deploysAWarUndeploysAndRedeploys() throws Exception {
		Path war = Files.createTempDirectory("war").resolve("w.war");
		String webXml = Files.readString(module.resolve("WEB-INF/web.xml"))
				.replace("</web-app>", "<default-context-path>/wd</default-context-path></web-app>");
		// no vendor descriptor: web.xml's default context path; absolute ordering naming a alone
		// leaves out b.jar and sci.jar, the initializer with it; the servlet class only in x/, which
		// the manifest's Class-Path names
		Map<String, Path> warFiles = files(module);
		warFiles.put("x/deploy/Echo.class", warFiles.remove("WEB-INF/classes/deploy/Echo.class"));
		zip(war, warFiles, Map.of("WEB-INF/web.xml", webXml.replace("</web-app>",
				"<absolute-ordering><name>a</name></absolute-ordering></web-app>"), "WEB-INF/jeus-web-dd.xml", "",
				"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nClass-Path: x/\r\n"));
		DeploymentAdministrator deployer = DeploymentAdministrator.getInstance();
		// a web.xml declaring the filter xml twice fails to deploy and leaves nothing behind
		Path broken = war.resolveSibling("broken");
		Files.createDirectories(broken.resolve("WEB-INF"));
		Files.writeString(broken.resolve("WEB-INF/web.xml"), webXml.replace("<listener>", "<filter><filter-name>xml</filter-name>"
				+ "<filter-class>deploy.Echo</filter-class></filter><listener>"));
		Throwable failure = assertThrows(JeusDeploymentException.class,
				() -> deployer.deploy(new ApplicationDeploymentDescription("w", broken.toString()), false));
		while (failure.getCause() != null && !(failure instanceof DescriptorException)) {
			failure = failure.getCause();
		}
		assertTrue(failure instanceof DescriptorException, failure.toString());
		assertTrue(server.get("/wd/xml").startsWith("HTTP/1.1 404"));
		deployer.deploy(new ApplicationDeploymentDescription("w", war.toString()), false);
		assertAnswers("/wd/a", "a xml,ann,a [AnnListen, Listen] null");
		assertTrue(server.get("/wd/b").startsWith("HTTP/1.1 404"));
		assertTrue(server.get("/wd/sci").startsWith("HTTP/1.1 404"));

		// a new version: metadata-complete (no annotation, no fragment); the vendor descriptor's path wins
		zip(war, files(module), Map.of("WEB-INF/web.xml", webXml.replace("version=\"4.0\"", "version=\"4.0\" metadata-complete=\"true\""),
				"WEB-INF/jeus-web-dd.xml", "<jeus-web-dd><context-path>/w2</context-path></jeus-web-dd>"));
		deployer.redeploy("w");
		assertAnswers("/w2/xml", "xml xml [Listen] AnnFilter,AnnServlet,BFilter,BServlet,Mark");
		assertTrue(server.get("/w2/ann").startsWith("HTTP/1.1 404"));
		assertTrue(server.get("/wd/a").startsWith("HTTP/1.1 404"));

		deployer.undeploy("w", 0);
		assertTrue(server.get("/w2/xml").startsWith("HTTP/1.1 404"));
		assertAnswers("/dd/a", "a xml,ann,a,b");
		delete(war.getParent());
	}

	private static void assertAnswers(String path, String body) throws IOException {
		String answer = server.get(path);
		assertTrue(answer.startsWith("HTTP/1.1 200") && answer.contains("\r\n\r\n" + body), answer);
	}

	/** The files under a folder by their relative path with '/'. */
	private static Map<String, Path> files(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return new TreeMap<>();
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			return walk.filter(Files::isRegularFile).collect(Collectors.toMap(
					p -> dir.relativize(p).toString().replace('\\', '/'), p -> p, (x, y) -> x, TreeMap::new));
		}
	}

	/** Writes a jar of the files, with the given texts in place of files of the same name ("" leaves one out). */
	private static void zip(Path target, Map<String, Path> files, Map<String, String> texts) throws IOException {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target))) {
			for (Map.Entry<String, Path> file : files.entrySet()) {
				if (!texts.containsKey(file.getKey())) {
					out.putNextEntry(new JarEntry(file.getKey()));
					Files.copy(file.getValue(), out);
				}
			}
			for (Map.Entry<String, String> text : texts.entrySet()) {
				if (!text.getValue().isEmpty()) {
					out.putNextEntry(new JarEntry(text.getKey()));
					out.write(text.getValue().getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	private static void delete(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}
}
