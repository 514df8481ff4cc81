// Stand-in for the host's AJP13 recogniser: packets from the web server start with 0x12 0x34.
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

public final class AJP13 implements NetworkProtocol {
    private static final AJP13 instance = new AJP13();

    private AJP13() {
    }

    public static NetworkProtocol getInstance() {
        return instance;
    }

    public String getName() {
        return "AJP13";
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        if (buf.hasRemaining() && buf.get() != 0x12) {
            return Result.NOT_RECOGNIZED;
        }
        if (!buf.hasRemaining()) {
            return Result.UNDERFLOW;
        }
        return buf.get() == 0x34 ? Result.OK : Result.NOT_RECOGNIZED;
    }
}
