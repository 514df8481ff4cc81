/*
 * Exposes a connection's SSL session and lets callers request a new handshake.
 */
package jeus.servlet.ssl;

import java.io.IOException;

import javax.net.ssl.SSLSession;

public interface SSLSupport {
	public SSLSession getSSLSession();

	public void rehandshake() throws IOException;
}
