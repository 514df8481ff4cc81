/*
 * Tests two TLS listeners, one with optional and one with required client authentication, using a
 * key pair that the JDK's keytool creates in a temporary PKCS12 store. The same store is the
 * server's key and trust store and also the client's trust store and key, so each side accepts the
 * other's self-signed CN=ops certificate. The server gets the two listeners on port 0, with an
 * http-listener bound to each, and the ops module. Each https call sends GET /ops/echo/x over its
 * own SSLContext, with or without the client key, and returns the raw answer.
 */
package jeus.servlet.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;
import jeus.servlet.common.OpsServer;

class TlsListenerTest {
	@Test
	void httpsListenerAnswersWithTheSslAttributesAndTheClientCertificate() throws Exception {
		Path dir = Files.createTempDirectory("tls");
		Path store = dir.resolve("ops.p12");
		// keytool is taken from java.home, so it belongs to the running JDK. The certificate is
		// valid for 2 days, which is enough for one run.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "ops", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ops", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
		// A non-zero exit means the store was not written, so the test stops before starting the
		// server.
		assertTrue(keytool.waitFor() == 0);
		// The two listener elements are added at </listeners> and the two http-listeners at
		// </web-connections>. Only https-server gets its own thread pool.
		try (TestServer server = TestServer.start(xml -> OpsServer.before(OpsServer.before(xml, "</listeners>",
				listener("https-server", store, "optional") + listener("https-required", store, "required")),
				"</web-connections>", "<http-listener><name>https1</name><server-listener-ref>https-server</server-listener-ref>"
						+ "<thread-pool><min>2</min><max>4</max></thread-pool></http-listener><http-listener><name>https2"
						+ "</name><server-listener-ref>https-required</server-listener-ref></http-listener>"),
				TestServer.module("ops"))) {
			// The plain HTTP listener gives scheme http, not secure, and no cipher, which sets the
			// baseline for the TLS answers.
			String plain = OpsServer.get("/ops/echo/x");
			assertTrue(plain.contains("scheme=http secure=false") && plain.contains("cipher=null"), plain);

			String anonymous = https("https-server", store, false);
			assertTrue(anonymous.startsWith("HTTP/1.1 200") && anonymous.contains("scheme=https secure=true"), anonymous);
			assertTrue(anonymous.contains("cipher=TLS_") && anonymous.contains("cert=null"), anonymous);
			// The Host header has no port, so over https the server reports the default port 443.
			assertTrue(anonymous.contains("server=localhost:443"), anonymous);

			String withCertificate = https("https-server", store, true);
			assertTrue(withCertificate.contains("scheme=https secure=true") && withCertificate.contains("cert=CN=ops"),
					withCertificate);

			// The required listener answers when a client certificate is offered.
			assertTrue(https("https-required", store, true).contains("cert=CN=ops"));
			String refused;
			// Without a key, the refusal may be a failed handshake (an IOException) or a closed
			// connection. The exception text is turned into the answer, so one assertion covers
			// both cases.
			try {
				refused = https("https-required", store, false);
			} catch (IOException e) {
				refused = e.toString();
			}
			assertFalse(refused.contains("HTTP/1.1 200"), refused);
		}
	}

	private static String listener(String name, Path store, String clientAuth) {
		return "<listener><name>" + name + "</name><listen-address>127.0.0.1</listen-address><listen-port>0</listen-port>"
				+ "<ssl><key-store-file-path>" + store + "</key-store-file-path><key-store-file-password>secret"
				+ "</key-store-file-password><trust-store-file-path>" + store + "</trust-store-file-path>"
				+ "<trust-store-file-password>secret</trust-store-file-password><client-auth>" + clientAuth
				+ "</client-auth></ssl></listener>";
	}

	private static String https(String listener, Path store, boolean withKey) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store.toFile())) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean the client offers no certificate. The null SecureRandom leaves
		// the default source in place.
		context.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1",
				TestServer.port(listener))) {
			// A 20-second timeout makes a hung server fail the test instead of blocking it.
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			out.write("GET /ops/echo/x HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// readAllBytes reads until the server closes the connection, which Connection: close
			// asks for. ISO_8859_1 maps each byte to one char both ways.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
