// Stand-in for the host's HTTP recogniser: a request line starts with a method token and a space.
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

/** Recognises HTTP/1.x requests and the HTTP/2 preface ("PRI * HTTP/2.0"). */
public final class HTTP implements NetworkProtocol {
    private static final HTTP instance = new HTTP();
    private static final int MAX_METHOD_LENGTH = 24;

    private HTTP() {
    }

    public static NetworkProtocol getInstance() {
        return instance;
    }

    public String getName() {
        return "HTTP";
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        for (int i = 0; i <= MAX_METHOD_LENGTH; i++) {
            if (!buf.hasRemaining()) {
                return Result.UNDERFLOW;
            }
            byte b = buf.get();
            if (b == ' ') {
                return i > 0 ? Result.OK : Result.NOT_RECOGNIZED;
            }
            if (!(b >= 'A' && b <= 'Z' || b == '-' || b == '_')) {
                return Result.NOT_RECOGNIZED;
            }
        }
        return Result.NOT_RECOGNIZED;
    }
}
