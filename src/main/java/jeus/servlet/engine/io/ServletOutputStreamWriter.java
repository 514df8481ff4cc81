/*
 * A character writer for response bodies that encodes characters into a WebServerOutputStream
 * through a CharsetEncoder. Strings are copied in chunks into the stream's conversion buffer and
 * flushed chunk by chunk, while char arrays and single characters go to the stream at once.
 * setEncoding picks the encoder and is ignored once the superclass reports a flush, so it must
 * come before output is sent. Every write, flush, clear and close holds the superclass lock and
 * does nothing while closed is set, until unclose reopens both the writer and the stream.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public final class ServletOutputStreamWriter extends ServletStreamWriter {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

    private static final Charset jvmDefaultCharset;
    /**
     * The servlet default is ISO-8859-1, and the JVM default charset is used only if that lookup
     * fails.
     */
    private static final Charset servletDefaultCharset;

    static {
        jvmDefaultCharset = Charset.defaultCharset();
        Charset _defaultCharset;
        try {
            _defaultCharset = Charset.forName("ISO-8859-1");
        } catch (Exception e) {
            _defaultCharset = jvmDefaultCharset;
        }
        servletDefaultCharset = _defaultCharset;
    }

    private final WebServerOutputStream webServerOutputStream;

    /**
     * Belongs to the output stream and is handed over by it; write(String) stages characters here
     * and write(int) uses its first slot.
     */
    private final char[] stringConversionBuffer;

    private final int maxBufferLen;
    private int nextOffset; // next writable position in the buffer

    private CharsetEncoder charsetEncoder;
    private String encoding;

    private boolean closed;

    public ServletOutputStreamWriter(WebServerOutputStream webServerOutputStream) {
        super(webServerOutputStream);
        this.webServerOutputStream = webServerOutputStream;
        this.stringConversionBuffer = webServerOutputStream.getStringConversionBuffer();
        this.maxBufferLen = stringConversionBuffer.length;
    }

    public void jspInit(int capacity) {

    }

    CharsetEncoder getCharsetEncoder() {
        return this.charsetEncoder;
    }

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * A repeated call with the same name, or null again, keeps the existing encoder. Null selects
     * the JVM default charset but leaves encoding null. The aliases ISO-8859-1 and 8859_1 are
     * normalised, so "8859_1" is stored as "ISO-8859-1". An unknown name is logged and falls back
     * to ISO-8859-1.
     */
    public void setEncoding(String enc) {
        if (flushed) {
            return;
        }

        // Just return if an encoder is already set for the same encoding
        if (this.charsetEncoder != null) {
            if (enc == null && encoding == null) {
                return;
            }
            if (enc != null && encoding != null && enc.equals(encoding)) {
                return;
            }
        }

        CharsetEncoder charsetEncoder;
        if (enc == null) {
            charsetEncoder = jvmDefaultCharset.newEncoder();
        } else {
            try {
                if ("ISO-8859-1".equalsIgnoreCase(enc) || enc.equals("8859_1")) {
                    charsetEncoder =
                            servletDefaultCharset.newEncoder();
                    enc = "ISO-8859-1";
                } else {
                    charsetEncoder = Charset.forName(enc).newEncoder();
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3514_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3514_LEVEL,
                            JeusMessage_WebContainer2._3514,
                            enc,
                            servletDefaultCharset.name(),
                            e);
                }
                charsetEncoder = servletDefaultCharset.newEncoder();
                enc = servletDefaultCharset.name();
            }
        }

        // REPLACE makes characters the charset cannot encode come out as the encoder's replacement
        // bytes instead of raising an error mid-response.
        charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE);
        charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        this.charsetEncoder = charsetEncoder;
        this.encoding = enc;
    }

    private void flushBufferInternal() throws IOException {
        // An empty staging area sends nothing, so flush and close on an idle writer add no empty
        // write.
        if (this.nextOffset == 0) {
            return;
        }

        this.webServerOutputStream.write(this.stringConversionBuffer, 0, this.nextOffset, this.charsetEncoder);

        this.nextOffset = 0;
    }

    @Override
    public void flushBuffer() throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            this.flushBufferInternal();
        }
    }

    @Override
    public void write(final int c, final boolean autoFlush) throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            stringConversionBuffer[0] = (char) c;
            webServerOutputStream.write(this.stringConversionBuffer, 0, 1, this.charsetEncoder);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len, boolean autoFlush) throws IOException {
        // The (off + len) < 0 test catches int overflow. A zero length returns before taking the
        // lock, even on a closed writer.
        if (off < 0 || off > cbuf.length || len < 0 ||
                (off + len) > cbuf.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            this.webServerOutputStream.write(cbuf, off, len, this.charsetEncoder);
        }
    }

    @Override
    public void write(final String s, int off, final int len, final boolean autoFlush) throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            int b = off, t = off + len;
            while (b < t) {
                // Each pass fills up to the free space and flushes it. For example, with a buffer
                // of 4 chars and a 10-char string, the passes send 4, 4 and then 2, and nextOffset
                // is 0 again afterwards.
                int d = min(this.maxBufferLen - this.nextOffset, t - b);
                s.getChars(b, b + d, this.stringConversionBuffer, this.nextOffset);
                b += d;
                this.nextOffset += d;
                this.flushBufferInternal();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            this.flushBufferInternal();

            this.webServerOutputStream.flush();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            // Staged characters are sent before the stream closes. closed is set only after both
            // steps succeed, so a failure leaves the writer open.
            this.flushBufferInternal();
            this.webServerOutputStream.close();
            this.closed = true;
        }
    }

    public void unclose() {
        synchronized (this.lock) {
            this.closed = false;
            this.webServerOutputStream.unclose();
        }
    }

    @Override
    public void clear() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            this.webServerOutputStream.resetContent();
            this.nextOffset = 0;
        }
    }

    @Override
    public void clearBuffer() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }

            this.webServerOutputStream.resetContent();
            this.nextOffset = 0;
        }
    }

    @Override
    public int getUsed() {
        return this.nextOffset;
    }
}
