package jeus.servlet.tcp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Frames TCP messages as a 12-byte header (body length, then the path info in 8 ASCII bytes) and a body; served by /proto/tcp. */
public class FramedConfig extends TCPDispatcherConfig {
	@Override
	public void init() {
	}

	@Override
	public int getHeaderLength() {
		return 12;
	}

	@Override
	public int getBodyLength(byte[] header) {
		return ByteBuffer.wrap(header).getInt();
	}

	@Override
	public String getContextPath(byte[] header) {
		return "/proto";
	}

	@Override
	public String getServletPath(byte[] header) {
		return "tcp";
	}

	@Override
	public String getPathInfo(byte[] header) {
		return "/" + new String(header, 4, 8, StandardCharsets.US_ASCII).trim();
	}

	@Override
	public String getSessionId(byte[] header) {
		return null;
	}

	@Override
	public boolean isPersistentConnection() {
		return true;
	}
}
