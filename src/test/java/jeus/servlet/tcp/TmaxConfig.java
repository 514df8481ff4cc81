package jeus.servlet.tcp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Frames Tmax service messages for /proto/tcp: the body length is the header's SVCILEN, the path info its SUBTYPE name. */
public class TmaxConfig extends FramedConfig {
	@Override
	public int getHeaderLength() {
		return 64;
	}

	@Override
	public int getBodyLength(byte[] header) {
		return ByteBuffer.wrap(header).getInt(36);
	}

	@Override
	public String getPathInfo(byte[] header) {
		return "/" + new String(header, 44, 20, StandardCharsets.US_ASCII).trim();
	}
}
