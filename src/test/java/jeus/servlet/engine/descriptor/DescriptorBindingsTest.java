/*
 * Unmarshals an inline server configuration with JAXB and a vendor web descriptor through
 * WebRuntimeDDFile, turns both into engine and context descriptors, and asserts the values that
 * result. The first test also shows the layering. The context takes values its descriptor omits
 * from the engine's default virtual host. Session settings are applied engine first and module
 * second, so the module's timeout replaces the engine's while the engine's cookie name and
 * SameSite stay. The second test points default-error-page at a temporary file and checks that its
 * bytes are loaded unchanged.
 */
package jeus.servlet.engine.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.servlet.SessionTrackingMode;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.JeusWebDescriptorJaxbHelper;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * A server configuration and a vendor web descriptor read through their bindings as the start and
 * the deployer read them, and turned into descriptors by the engine's converters.
 */
class DescriptorBindingsTest {
	/**
	 * Listener h1 refers to server listener web, so its port 8088 and read timeout 7000 come from
	 * that listener entry and not from the http-listener element. In the same way, a1 takes port
	 * 8009 from ajp. Neither web connection refers to the base listener.
	 */
	private static final String SERVER = "<server><name>s1</name><listeners><base>base</base>"
			+ "<listener><name>base</name><listen-port>9736</listen-port></listener>"
			+ "<listener><name>web</name><listen-address>127.0.0.1</listen-address><listen-port>8088</listen-port>"
			+ "<read-timeout>7000</read-timeout></listener>"
			+ "<listener><name>ajp</name><listen-port>8009</listen-port></listener></listeners>"
			+ "<web-engine><web-connections>"
			+ "<http-listener><name>h1</name><server-listener-ref>web</server-listener-ref><max-post-size>1024</max-post-size>"
			+ "<output-buffer-size>16384</output-buffer-size>"
			+ "<thread-pool><min>3</min><max>9</max><max-idle-time>60000</max-idle-time></thread-pool></http-listener>"
			+ "<ajp13-listener><name>a1</name><server-listener-ref>ajp</server-listener-ref>"
			+ "<thread-pool><min>1</min><max>2</max></thread-pool></ajp13-listener></web-connections>"
			+ "<monitoring><check-session>1000</check-session></monitoring>"
			+ "<session-config><timeout>12</timeout><session-cookie><cookie-name>SID</cookie-name>"
			+ "<same-site>Strict</same-site></session-cookie></session-config>"
			+ "<encoding><response-encoding><default>UTF-8</default></response-encoding></encoding></web-engine></server>";

	/**
	 * Sets only the request encoding, a session timeout of 5, URL tracking and http-only false.
	 * The response encoding and the cookie name are left to come from the engine.
	 */
	private static final String JEUS_WEB_DD = "<jeus-web-dd><context-path>/shop</context-path>"
			+ "<max-instance-pool-size>4</max-instance-pool-size>"
			+ "<encoding><request-encoding><default>EUC-KR</default></request-encoding></encoding>"
			+ "<session-config><timeout>5</timeout><tracking-mode><url>true</url></tracking-mode>"
			+ "<session-cookie><http-only>false</http-only></session-cookie></session-config>"
			+ "<async-config><async-timeout-millis>1234</async-timeout-millis></async-config>"
			+ "<keep-alive-error-response-codes>500,503</keep-alive-error-response-codes></jeus-web-dd>";

	@Test
	void serverConfigurationAndVendorDescriptorBecomeDescriptors() throws Exception {
		ServerType server = (ServerType) JAXBContext.newInstance(ServerType.class).createUnmarshaller()
				.unmarshal(new StringReader(SERVER));
		WebContainerDescriptor engine = WebContainerJaxbHelper.convertJaxbToDescriptor(server);

		ConnectionDescriptor http = engine.getConnectionDescriptor("h1");
		assertEquals("HttpListener", http.getListenerType());
		assertEquals(8088, http.getPort());
		assertEquals(7000, http.getReadTimeout());
		assertEquals(1024, http.getMaxPostSize());
		assertEquals(16384, http.getOutputBufferSize());
		ThreadPoolDescriptor pool = http.getThreadPoolDescriptor();
		assertEquals(3, pool.getMinThreadNum());
		assertEquals(9, pool.getMaxThreadNum());
		assertEquals(60000, pool.getMaxIdleTime());
		ConnectionDescriptor ajp = engine.getConnectionDescriptor("a1");
		assertEquals(8009, ajp.getPort());
		assertEquals(2, ajp.getThreadPoolDescriptor().getMaxThreadNum());
		assertEquals(1000, engine.getContainerMonitorDescriptor().getSessionCheckPeriod());

		// WebRuntimeDDFile is built with a null argument and used here only to parse the stream
		// into a ContextType.
		ContextType contextType = (ContextType) new WebRuntimeDDFile(null)
				.getDeploymentDescriptor(new ByteArrayInputStream(JEUS_WEB_DD.getBytes(StandardCharsets.UTF_8)));
		// The default virtual host is passed so that values missing from the context type can be
		// taken from it, as the response encoding check shows.
		ContextDescriptor context = JeusWebDescriptorJaxbHelper.getContextDescriptor(contextType,
				engine.getDefaultVirtualHostDescriptor());
		assertEquals("/shop", context.getContextPath());
		assertEquals(4, context.getMaxInstancePoolSize());
		assertEquals("EUC-KR", context.getDefaultRequestEncoding());
		// not in the vendor descriptor: the engine's, through the virtual host
		assertEquals("UTF-8", context.getDefaultResponseEncoding());
		assertEquals(1234, context.getAsyncTimeoutMillis());
		// The comma-separated text 500,503 becomes a set of integers.
		assertEquals(Set.of(500, 503), context.getKeepAliveErrorResponseCodes());

		// the session layers as a context applies them: the engine's, then the module's
		SessionDescriptor session = new SessionDescriptor().updateWith(engine.getSessionDescType())
				.updateWith(context.getSessionDescType());
		SessionCookieDescriptor cookie = session.getSessionCookieDescriptor();
		cookie.fillDefault();
		// The module's 5 replaces the engine's 12 because the module's layer is applied last.
		assertEquals(5, session.getTimeout());
		assertTrue(session.getTrackingModes().contains(SessionTrackingMode.URL), session.trackingModesToString());
		assertEquals("SID", cookie.getCookieName());
		assertEquals("Strict", cookie.getSameSite());
		assertFalse(cookie.isHttpOnly());
	}

	@Test
	void staticDefaultErrorPageKeepsExactlyItsBytes() throws Exception {
		// A real file is needed because the configuration holds a path and the page is read from
		// it.
		Path page = Files.createTempFile("error", ".html");
		Files.writeString(page, "<html>gone</html>");
		ServerType server = (ServerType) JAXBContext.newInstance(ServerType.class).createUnmarshaller()
				.unmarshal(new StringReader(SERVER.replace("<web-engine>", "<web-engine><default-error-page>" + page + "</default-error-page>")));
		WebContainerDescriptor engine = WebContainerJaxbHelper.convertJaxbToDescriptor(server);
		// The page is held as a byte array, and decoding it as UTF-8 must give back exactly what
		// was written.
		assertEquals("<html>gone</html>", new String(engine.getDefaultErrorPage(), StandardCharsets.UTF_8));
	}
}
