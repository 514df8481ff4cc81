/*
 * Base for version-specific parsers. process takes the bytes available and returns either a
 * message or an underflow result giving how many more bytes to read.
 */
package jeus.servlet.webtob;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.servlet.util.ParseResult;
import jeus.util.logging.JeusLogger;

public abstract class WJPMessageReader {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(WJPMessageReader.class.getName());

    protected final WebtoBParsingPolicy policy;

    public WJPMessageReader(WebtoBParsingPolicy policy) {
        this.policy = policy;
    }

    public abstract ParseResult process(Buffer buffer) throws IOException;
}
