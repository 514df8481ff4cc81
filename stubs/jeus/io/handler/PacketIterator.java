// Stand-in for the host's packet iterator of custom-serialized writes.
package jeus.io.handler;

import java.nio.ByteBuffer;
import java.util.Iterator;

/** The packets, in order, that a StreamContentWriter made of one custom-serialized object. */
public interface PacketIterator extends Iterator<ByteBuffer> {
}
