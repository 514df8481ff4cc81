// Stand-in for the host server's network constants.
package jeus.util.net;

public final class NetworkConstants {
	public static final String LOCAL_LOOPBACK_ADDRESS = "127.0.0.1";

	private NetworkConstants() {
	}
}
