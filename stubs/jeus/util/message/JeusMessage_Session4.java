// Stand-in for the host server's session message codes: codes and levels only.
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Session4 {
	public static final int _47804 = 47804;
	public static final Level _47804_LEVEL = Level.WARNING;
}
