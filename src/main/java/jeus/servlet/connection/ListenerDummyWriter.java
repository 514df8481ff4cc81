/*
 * Lets bytes that are already encoded pass through unchanged. A ByteBuffer, Buffer or byte range
 * is wrapped in a one-element array, and the header argument is ignored. The object-based paths
 * (custom serialization, packet iterators, object streams) are switched off by returning false,
 * null or an empty array.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentWriter;

public class ListenerDummyWriter implements StreamContentWriter {

	public boolean useCustomSerialization(Object toBeWritten) {
		return false;
	}

	public PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException {
		return null;
	}

	public Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException {
		return new Object[0];
	}

	public Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException {
		return new ByteBuffer[] { toBeWritten };
	}

	public Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException {
		return new Buffer[] { toBeWritten };
	}

	/**
	 * Wraps the array without copying, so the returned buffer shares the caller's array. Position
	 * starts at offset and the limit is offset plus length; for example, offset 4 and length 10
	 * give limit 14.
	 */
	public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
		return new ByteBuffer[] { buffer };
	}

	public ObjectOutput makeObjectOutput(OutputStream out) throws IOException {
		return null;
	}

	public ObjectInput makeObjectInput(InputStream in) throws IOException {
		return null;
	}

}
