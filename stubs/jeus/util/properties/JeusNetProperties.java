// Stand-in for the host server's network I/O properties, read from system properties.
package jeus.util.properties;

public final class JeusNetProperties {
	/** Selector wait in milliseconds. */
	public static final int SELECT_TIMEOUT = Integer.getInteger("jeus.net.selectTimeout", 1000);
	/** Bytes written to a channel in one go before other channels get their turn. */
	public static final int WRITE_LIMIT = Integer.getInteger("jeus.net.writeLimit", 64 * 1024);
	/** Bytes left in the write queue under which a paused writer starts again. */
	public static final int WRITE_RESTART = Integer.getInteger("jeus.net.writeRestart", 16 * 1024);
	/** Write tries on a full channel before the write waits for the selector. */
	public static final int WRITE_REPEAT_COUNT = Integer.getInteger("jeus.net.writeRepeatCount", 3);

	private JeusNetProperties() {
	}
}
