// Stand-in for the host server's TLS properties, read from system properties.
package jeus.util.properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public final class JeusSslProperties {
	public static final String SSL_KEY_MANAGEMENT_ALGO =
			System.getProperty("jeus.ssl.keyManagementAlgorithm", KeyManagerFactory.getDefaultAlgorithm());
	public static final String SSL_TRUST_MANAGEMENT_ALGO =
			System.getProperty("jeus.ssl.trustManagementAlgorithm", TrustManagerFactory.getDefaultAlgorithm());

	private JeusSslProperties() {
	}
}
