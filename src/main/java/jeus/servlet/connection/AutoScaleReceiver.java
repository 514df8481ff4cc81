package jeus.servlet.connection;

/**
 * Told when the cluster grows or shrinks: servers by address, and front web servers by address
 * and port.
 */
public interface AutoScaleReceiver {
	void scaleIn(String address);

	void scaleOut(String address);

	void webServerScaleIn(String address, int port);

	void webServerScaleOut(String address, int port);

	/**
	 * The web server is gone: it is forgotten and its open connections are closed.
	 */
	void webServerUnlink(String address, int port);
}
