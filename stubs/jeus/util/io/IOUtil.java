// Stand-in for the host server's I/O helpers: closing quietly, full reads, and numbers in byte arrays.
package jeus.util.io;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {
	private IOUtil() {
	}

	public static void closeSilently(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Reads until b[off..off+len) is full or the stream ends. Returns the count read: less than len
	 * when the stream ended early, -1 when it ended before the first byte.
	 */
	public static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(b, off + n, len - n);
			if (r < 0) {
				return n == 0 ? -1 : n;
			}
			n += r;
		}
		return n;
	}

	public static int readFully(InputStream in, byte[] b) throws IOException {
		return readFully(in, b, 0, b.length);
	}

	/** Reads and drops everything up to the end of the stream; returns the count dropped. */
	public static long skipFully(InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		for (int r; (r = in.read(buf)) >= 0;) {
			total += r;
		}
		return total;
	}

	public static int readUShort(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static long readLong(byte[] b, int off) {
		return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
	}

	public static void writeShort(byte[] b, int off, int v) {
		writeShort(b, off, v, false);
	}

	public static void writeShort(byte[] b, int off, int v, boolean littleEndian) {
		b[off + (littleEndian ? 1 : 0)] = (byte) (v >>> 8);
		b[off + (littleEndian ? 0 : 1)] = (byte) v;
	}

	public static void writeInt(byte[] b, int off, int v) {
		writeInt(b, off, v, false);
	}

	public static void writeInt(byte[] b, int off, int v, boolean littleEndian) {
		for (int i = 0; i < 4; i++) {
			b[off + (littleEndian ? i : 3 - i)] = (byte) (v >>> (8 * i));
		}
	}

	public static void writeLong(byte[] b, int off, long v) {
		writeInt(b, off, (int) (v >>> 32));
		writeInt(b, off + 4, (int) v);
	}
}
