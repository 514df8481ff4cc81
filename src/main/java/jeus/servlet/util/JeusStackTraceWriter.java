package jeus.servlet.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A PrintWriter that gathers what is written (stack traces, page parts) in memory, to be taken
 * with getString. It locks on the writer it is made for, so that its users are serialized with it.
 */
public class JeusStackTraceWriter extends PrintWriter {
    private final StringWriter buffer;

    public JeusStackTraceWriter(Writer lockWriter) {
        this(new StringWriter(), lockWriter);
    }

    private JeusStackTraceWriter(StringWriter buffer, Writer lockWriter) {
        super(buffer);
        this.buffer = buffer;
        this.lock = lockWriter;
    }

    public String getString() {
        synchronized (lock) {
            flush();
            return buffer.toString();
        }
    }

    public void clear() {
        synchronized (lock) {
            buffer.getBuffer().setLength(0);
        }
    }
}
