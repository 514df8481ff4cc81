// Stand-in for the host server's unsynchronized growing byte array stream; flush() sends its bytes to the target stream.
package jeus.util;

import java.io.IOException;
import java.util.Arrays;

public class UnsynchronizedByteArrayOutputStream extends TargetableOutputStream {
	protected byte[] buf;
	protected int pos;

	public UnsynchronizedByteArrayOutputStream(int size) {
		this.buf = new byte[size];
	}

	public UnsynchronizedByteArrayOutputStream(byte[] buf) {
		this.buf = buf;
	}

	private void ensure(int extra) {
		if (pos + extra > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(pos + extra, buf.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensure(1);
		buf[pos++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, pos, len);
		pos += len;
	}

	/** Writes the bytes held to the target stream (if one is set), flushes it, and empties this stream. */
	@Override
	public void flush() throws IOException {
		if (target != null) {
			try {
				if (pos > 0) {
					target.write(buf, 0, pos);
				}
			} finally {
				pos = 0;
			}
			target.flush();
		}
	}
}
