/*
 * Parses WJP messages out of the stream handler's read buffer using one WJPV2MessageReader per
 * instance. parseMessage flips the buffer for reading and returns one of three results: an
 * underflow result when more bytes are needed, null when the parser produced no message, or the
 * message itself. The compact in the finally block keeps unread bytes for the next call, even when
 * parsing throws.
 */
package jeus.servlet.webtob.transport;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentReader;
import jeus.servlet.util.ParseResult;
import jeus.servlet.webtob.WJPMessage;
import jeus.servlet.webtob.v2.WJPV2MessageReader;

/**
 * @see WebtoBRegister
 */
public class WebtoBStreamContentReader implements StreamContentReader {
    private WJPV2MessageReader reader = new WJPV2MessageReader(null);

    @Override
    public boolean hasOwnBuffer() {
        // False: data is read into the buffer supplied by the stream handler, the one passed to
        // parseMessage.
        return false;
    }

    @Override
    public Object parseMessage(Buffer readBuffer) throws Throwable {
        // The buffer arrives in write mode; flip exposes the bytes received so far.
        readBuffer.flip();
        try {
            final ParseResult result = reader.process(readBuffer);
            if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                return jeus.io.handler.ParseResult.underflow(result.getValue());
            }
            final WJPMessage message = (WJPMessage) result.getMessage();
            if (message == null) {
                // discard;
                return null;
            }

            return message;
        } finally {
            // Runs on every exit path, including exceptions, returning the buffer to write mode
            // with any unconsumed bytes moved to the front.
            readBuffer.compact();
        }
    }

    @Override
    public void close() {
    }
}
