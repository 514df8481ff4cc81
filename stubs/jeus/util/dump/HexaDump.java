// Stand-in for the host server's hex dump of byte arrays for trace logs.
package jeus.util.dump;

public final class HexaDump {
	private HexaDump() {
	}

	public static String dump(byte[] b) {
		return dump(b, 0, b.length);
	}

	/** 16 bytes a line: offset, hex bytes and their printable ASCII. */
	public static String dump(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < len; line += 16) {
			sb.append(String.format("%08x  ", line));
			int n = Math.min(16, len - line);
			for (int i = 0; i < 16; i++) {
				sb.append(i < n ? String.format("%02x ", b[off + line + i] & 0xff) : "   ");
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				int c = b[off + line + i] & 0xff;
				sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
