// Stand-in for the host server's management message codes: codes and levels only.
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_JMX {
	public static final int JMX_133 = 133;
	public static final Level JMX_133_LEVEL = Level.FINE;
}
