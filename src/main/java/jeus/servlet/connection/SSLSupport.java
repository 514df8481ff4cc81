package jeus.servlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The SSL information of one secure connection, taken from its SSLSocket, for the request
 * attributes the servlet specification names. It is the connection-side form of
 * {@link jeus.servlet.ssl.SSLSupport}: the session and the new handshake come from the socket.
 */
public class SSLSupport implements jeus.servlet.ssl.SSLSupport {
	private static final String[] SSL_ATTRIBUTES = {"javax.servlet.request.X509Certificate",
			"javax.servlet.request.cipher_suite", "javax.servlet.request.key_size",
			"javax.servlet.request.ssl_session", "javax.servlet.request.ssl_session_id"};

	private static final int HANDSHAKE_POLL_MILLIS = 1000;

	private final SSLSocket socket;

	public SSLSupport(SSLSocket socket) {
		this.socket = socket;
	}

	/**
	 * True for the request attribute names that carry SSL information.
	 */
	public static boolean isSSLAttribute(String name) {
		for (String attribute : SSL_ATTRIBUTES) {
			if (attribute.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public SSLSession getSSLSession() {
		return socket.getSession();
	}

	/**
	 * Asks the peer for its certificate in a new handshake, which then must finish.
	 */
	public void rehandshake() throws IOException {
		SSLSession session = socket.getSession();
		session.invalidate();
		socket.setNeedClientAuth(true);
		final AtomicBoolean completed = new AtomicBoolean(false);
		HandshakeCompletedListener listener = new HandshakeCompletedListener() {
			public void handshakeCompleted(HandshakeCompletedEvent event) {
				completed.set(true);
			}
		};
		int oldTimeout = socket.getSoTimeout();
		long deadline = oldTimeout > 0 ? System.currentTimeMillis() + oldTimeout : Long.MAX_VALUE;
		socket.addHandshakeCompletedListener(listener);
		try {
			InputStream in = socket.getInputStream();
			socket.startHandshake();
			socket.setSoTimeout(oldTimeout > 0 ? Math.min(oldTimeout, HANDSHAKE_POLL_MILLIS) : HANDSHAKE_POLL_MILLIS);
			byte[] b = new byte[1];
			while (!completed.get()) {
				try {
					in.read(b);
					throw new SSLException("Unexpected data or end of stream during the client certificate handshake");
				} catch (SocketTimeoutException e) {
					if (!completed.get() && System.currentTimeMillis() >= deadline) {
						throw new SSLException("The client certificate handshake timed out");
					}
				}
			}
		} finally {
			socket.removeHandshakeCompletedListener(listener);
			socket.setSoTimeout(oldTimeout);
		}
	}

	public String getCipherSuite() {
		SSLSession session = getSSLSession();
		return session == null ? null : session.getCipherSuite();
	}

	/**
	 * The peer's X.509 chain, or null without one. With force, a peer that gave no certificate is
	 * asked for it through a new handshake first.
	 */
	public X509Certificate[] getPeerCertificateChain(boolean force) throws IOException {
		SSLSession session = getSSLSession();
		if (session == null) {
			return null;
		}
		Certificate[] certs = peerCertificates(session);
		if ((certs == null || certs.length == 0) && force) {
			rehandshake();
			certs = peerCertificates(getSSLSession());
		}
		if (certs == null || certs.length == 0) {
			return null;
		}
		int n = 0;
		X509Certificate[] x509 = new X509Certificate[certs.length];
		for (Certificate cert : certs) {
			if (cert instanceof X509Certificate) {
				x509[n++] = (X509Certificate) cert;
			}
		}
		if (n == 0) {
			return null;
		}
		if (n < x509.length) {
			X509Certificate[] shorter = new X509Certificate[n];
			System.arraycopy(x509, 0, shorter, 0, n);
			x509 = shorter;
		}
		return x509;
	}

	private static Certificate[] peerCertificates(SSLSession session) {
		try {
			return session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	/**
	 * The bits of the bulk cipher named in the cipher suite, or null for a suite with no known
	 * bulk cipher.
	 */
	public Integer getKeySize() {
		String suite = getCipherSuite();
		if (suite == null) {
			return null;
		}
		int with = suite.indexOf("_WITH_");
		String cipher = with >= 0 ? suite.substring(with + 6) : suite.substring(suite.indexOf('_') + 1);
		if (cipher.contains("NULL")) {
			return Integer.valueOf(0);
		} else if (cipher.contains("AES_256") || cipher.contains("CHACHA20") || cipher.contains("CAMELLIA_256")
				|| cipher.contains("ARIA_256")) {
			return Integer.valueOf(256);
		} else if (cipher.contains("AES_128") || cipher.contains("CAMELLIA_128") || cipher.contains("SEED")
				|| cipher.contains("ARIA_128") || cipher.contains("RC4_128") || cipher.contains("IDEA")) {
			return Integer.valueOf(128);
		} else if (cipher.contains("3DES_EDE")) {
			return Integer.valueOf(168);
		} else if (cipher.contains("DES40") || cipher.contains("RC4_40") || cipher.contains("RC2_CBC_40")) {
			return Integer.valueOf(40);
		} else if (cipher.contains("DES_CBC")) {
			return Integer.valueOf(56);
		}
		return null;
	}

	/**
	 * The session id as lower-case hex, or null when the session has none.
	 */
	public String getSessionId() {
		SSLSession session = getSSLSession();
		if (session == null) {
			return null;
		}
		byte[] id = session.getId();
		if (id == null || id.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(id.length * 2);
		for (byte b : id) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
