/*
 * Builds a JSSE SSL socket factory for encrypted connections to the web server from the trust
 * store and optional key store named in the descriptor. create() must succeed before connect or
 * getSocket is used, since both use the factory it sets. The trust store is required; client keys
 * are loaded only when a key store path is configured.
 */
package jeus.servlet.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.util.io.IOUtil;

public class WebtoBSecureClientSocketFactory {
    private final WebtoBConnectionDescriptor connectionDescriptor;

    private SSLSocketFactory jsseSslSocketFactory;

    private SSLContext sslContext;

    WebtoBSecureClientSocketFactory(WebtoBConnectionDescriptor connectionDescriptor) {
        this.connectionDescriptor = connectionDescriptor;
    }

    public void create() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyManagementException {
        // Opened before the try, so a missing trust store file throws with nothing yet to close.
        FileInputStream trustStoreFin = new FileInputStream(connectionDescriptor.getTrustStoreFilePath());
        FileInputStream keyStoreFin = null;

        try {
            KeyStore trustStore;
            KeyStore keyStore;
            TrustManagerFactory tmf;
            KeyManagerFactory kmf = null;

            if (connectionDescriptor.getKeyStoreFilePath() != null) {
                keyStoreFin = new FileInputStream(connectionDescriptor.getKeyStoreFilePath());
            }

            trustStore = KeyStore.getInstance(connectionDescriptor.getTrustStoreFileType());
            trustStore.load(trustStoreFin, connectionDescriptor.getTrustStorePassword().toCharArray());
            tmf = TrustManagerFactory.getInstance(connectionDescriptor.getTrustManagerFactoryAlgorithm());
            tmf.init(trustStore);

            // Without a key store, kmf stays null and the context is initialized with no key
            // managers of its own.
            if (keyStoreFin != null) {
                keyStore = KeyStore.getInstance(connectionDescriptor.getKeyStoreFileType());
                keyStore.load(keyStoreFin, connectionDescriptor.getKeyStorePassword().toCharArray());
                kmf = KeyManagerFactory.getInstance(connectionDescriptor.getKeyManagerFactoryAlgorithm());
                // The private key password is separate from the key store password used to load
                // the file.
                kmf.init(keyStore, connectionDescriptor.getPrivateKeyPassword().toCharArray());
            }

            SSLContext ctx;
            ctx = SSLContext.getInstance(connectionDescriptor.getSecureProtocol());
            // A null SecureRandom lets JSSE use its default source of randomness.
            ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
            sslContext = ctx;
            jsseSslSocketFactory = ctx.getSocketFactory();
        } finally {
            // Both streams are closed even when loading or initialization throws; keyStoreFin may
            // be null here.
            IOUtil.closeSilently(trustStoreFin);
            IOUtil.closeSilently(keyStoreFin);
        }
    }

    public Socket connect(String host, int port) throws IOException {
        // Returns a socket already connected to host and port.
        return jsseSslSocketFactory.createSocket(host, port);
    }

    public Socket getSocket() throws IOException {
        // Returns an unconnected SSL socket; the caller connects it.
        return jsseSslSocketFactory.createSocket();
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }
}
