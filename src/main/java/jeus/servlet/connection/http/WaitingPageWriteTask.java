/*
 * Sends a complete HTTP 200 response whose body is the page from WaitingPageBuilder. The headers
 * and body are written together, and the task waits until the write finishes. An IOException ends
 * the task without any error page.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.WriteResult;
import jeus.servlet.engine.WaitingPageBuilder;
import jeus.servlet.http.HttpResponse;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.util.ResponseUtil;

public class WaitingPageWriteTask extends AbstractWriteTask {

    public WaitingPageWriteTask(NIOStreamHandler streamHandler) {
        super(streamHandler, 200);
    }

    @Override
    public void run() {
        WaitingPageBuilder builder = new WaitingPageBuilder();
        byte[] errorPage = builder.build();
        // Content-Length is the byte count of the built page.
        int contentLength = errorPage.length;

        HttpResponse httpResponse = new HttpResponse(statusCode);
        httpResponse.setHeader("Date", ResponseUtil.getCurrentDateString());
        httpResponse.setHeader("Content-Length", String.valueOf(contentLength));
        httpResponse.setHeader("Content-Type", "text/html");
        httpResponse.setHeader("Cache-Control", "no-cache");

        // The header bytes are serialized from the response object alone; the page bytes go out as
        // a separate buffer.
        byte[] headerInfo = httpResponse.serialize(null);

        try {
            // Header and body are passed as one two-buffer write, and waitDone blocks until that
            // write completes.
            WriteResult<ByteBuffer> writeResult = streamHandler.write(new ByteBuffer[]{ByteBuffer.wrap(headerInfo), ByteBuffer.wrap(errorPage)}, 3000L);
            writeResult.waitDone();

            // access log
            AccessLogger accessLogger = containerManager.getAccessLogger();
            if (accessLogger != null && accessLogger.isLoggable(Level.INFO)) {
            }
        } catch (IOException e) {
            // ignore exception
        }
    }
}
