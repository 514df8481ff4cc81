// Stand-in for the host server's pipe socket facts: the byte order of this machine.
package jeus.util.net;

import java.nio.ByteOrder;

public final class PipeSocket {
	/** True when this machine is big-endian; a pipe peer on the same machine uses that order. */
	public static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

	private PipeSocket() {
	}
}
