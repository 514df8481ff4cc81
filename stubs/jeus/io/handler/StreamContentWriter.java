// Stand-in for the host's stream-handler content writer contract.
package jeus.io.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/**
 * Turns what is written on a stream handler into ByteBuffers or Buffers (the header is a prefix the
 * writer may add). With useCustomSerialization the packets come from getBufferAsByte.
 */
public interface StreamContentWriter {
    boolean useCustomSerialization(Object toBeWritten);

    PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException;

    ObjectOutput makeObjectOutput(OutputStream out) throws IOException;

    ObjectInput makeObjectInput(InputStream in) throws IOException;
}
