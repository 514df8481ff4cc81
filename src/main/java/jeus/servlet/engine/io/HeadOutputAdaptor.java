/*
 * Discards the response body and sends only the header. Each write first calls prepareBuffer,
 * which empties the body buffer, so body bytes never build up. The header is built, registered
 * with the web server output stream and written to out only when internalFlush is called with
 * last=true. Non-final flushes send nothing and return false. A forced non-final flush logs a
 * message with an application call trace.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * HeadOutputAdaptor writes only the header, and only when internalFlush() is called with last=true.
 * committed just means finishing commit of response.
 */

public class HeadOutputAdaptor extends UnlimitedlyBufferedOutputAdaptor {
    protected HeadOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream, byte[] header, byte[] body) {
        super(out, webServerOutputStream, header, body);
    }

    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        // Setting the count back to zero before every write makes each write start again at the
        // front of the body array, so earlier body bytes are overwritten rather than kept. min and
        // max are not used.
        bufferCount = 0;
        return httpBody.length;
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        try {
            if (!committed) {
                committed = true;
            }

            if (last) {
                // committed is false while prepareHeader runs and is set again only after the
                // header bytes have been written and flushed.
                committed = false;
                prepareHeader(last);
                webServerOutputStream.setWebServerHeader(true, headerCount, 0, httpHeader);
                out.write(httpHeader, 0, headerCount);
                out.flush();
                committed = true;

                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                            JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
                }
                // bufferCount is not reset here when last=true
                return true;
            } else {
                // If an HTTP body is submitted for a HEAD request, it is logged.
                if (forced) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                                JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
                    }
                }
                // Without last, nothing reaches out, so callers see no flush until the final one.
                return false;
            }
        } catch (IOException ioe) {
            reset0();
            throw ioe;
        }
    }
}
