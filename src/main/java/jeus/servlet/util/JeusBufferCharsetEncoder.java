package jeus.servlet.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

import jeus.io.buffer.Buffer;

/**
 * Runs a CharsetEncoder into a transport Buffer: as many chars as fit in the buffer's remaining
 * room are encoded and put into it.
 */
public class JeusBufferCharsetEncoder {
    private final CharsetEncoder encoder;

    public JeusBufferCharsetEncoder(CharsetEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Like CharsetEncoder.encode, with out in place of a ByteBuffer: on return in is advanced past
     * the chars encoded, and an overflow tells that out is full.
     */
    public CoderResult encode(CharBuffer in, Buffer out, boolean endOfInput) {
        ByteBuffer bytes = ByteBuffer.allocate(out.remaining());
        CoderResult result = encoder.encode(in, bytes, endOfInput);
        out.put(bytes.array(), 0, bytes.position());
        return result;
    }
}
