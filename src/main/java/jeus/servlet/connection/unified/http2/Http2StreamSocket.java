/*
 * Presents one HTTP/2 stream to the servlet engine as a socket: reads come from a per-stream
 * Http2StreamInputStream, and writes go to the connection-wide output stream shared with the
 * connection's other streams. Incoming data arrives through onRead, which queues it and then calls
 * the non-blocking read listener if one is set. Write readiness comes from the listener socket's
 * single NIOStreamHandler, so write listeners for different streams are chained on that handler
 * rather than replacing each other. Settings, stream id and message reader are held for the code
 * that handles this stream.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jeus.io.buffer.Buffer;
import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.connection.http.HttpListenerSocket;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;

public class Http2StreamSocket extends ServletSocket {
    protected final WebAdaptor webAdaptor;
    protected Http2StreamInputStream inputStream;
    protected Http2ConnectionOutputStream outputStream;
    private final Http2MessageReader http2MessageReader;
    private final Http2Settings clientSettings;
    private final Http2Settings serverSettings;
    private final int streamId;
    private final NIOStreamHandler listenerStreamHandler;

    public Http2StreamSocket(HttpListenerSocket listenerSocket, Http2Settings clientSettings,
                             Http2Settings serverSettings, int streamId,
                             Http2ConnectionOutputStream http2ConnectionOutputStream, Http2MessageReader http2MessageReader) throws IOException {
        super(listenerSocket.getSocket(), listenerSocket.getWebAdaptor().getConnectionDescriptor());
        webAdaptor = listenerSocket.getWebAdaptor();
        this.clientSettings = clientSettings;
        this.serverSettings = serverSettings;
        this.streamId = streamId;
        this.http2MessageReader = http2MessageReader;
        inputStream = new Http2StreamInputStream(this);
        // The output stream is not created here; it is the one passed in, shared by the streams of
        // the connection.
        outputStream = http2ConnectionOutputStream;
        listenerStreamHandler = listenerSocket.getStreamHandler();
        supportServletNIO = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public boolean isKeepAlive() {
        // Always reported as keep-alive, since ending the request does not end the HTTP/2
        // connection.
        return true;
    }

    @Override
    public void close() throws IOException {
        // Only the input side is closed, by queuing its end marker; the shared connection output
        // stream and the underlying socket are left open.
        inputStream.close();
    }

    @Override
    public void setReadListenerWrapper(ReadListenerWrapper wrapper) throws IOException {
        readListenerWrapper = wrapper;

        if (checkDataAvailable()) {
            readListenerWrapper.onDataAvailable();
        }
    }

    @Override
    public boolean checkDataAvailable() {
        try {
            if (inputStream.available() > 0) {
                return true;
            } else {
                if (!isEof()) {
                    return false;
                }
                readListenerWrapper.onAllDataRead();
                return false;
            }
        } catch (IOException e) {
            if (readListenerWrapper != null) {
                readListenerWrapper.onError(e);
            }
            return false;
        }
    }

    @Override
    public void setWriteListenerWrapper(WriteListenerWrapper wrapper) throws IOException {
        writeListenerWrapper = wrapper;
        // The listener goes on the listener socket's stream handler, which all streams of the
        // connection share. A listener another stream set there and that was not called yet is
        // kept, and called first.
        synchronized (listenerStreamHandler) {
            final WriteEventListener previous = listenerStreamHandler.getWriteEventListener();
            listenerStreamHandler.setWriteEventListener(new WriteEventListener() {
                @Override
                public void onWriteAvailable(NIOStreamHandler streamHandler) throws IOException {
                    if (previous != null) {
                        previous.onWriteAvailable(streamHandler);
                    }
                    try {
                        writeListenerWrapper.onWritePossible();
                    } catch (IOException ioe) {
                        writeListenerWrapper.onError(ioe);
                    }
                }
            });
        }
    }

    /**
     * When writing is blocked, the listener is set again so onWritePossible fires once the
     * handler can write again.
     */
    @Override
    public boolean checkWriteAvailable() {
        // If writing is blocked, the wrapper is registered again so that onWritePossible fires
        // when the handler can write.
        boolean available = listenerStreamHandler.isWriteAvailable();
        if (!available) {
            try {
                setWriteListenerWrapper(writeListenerWrapper);
            } catch (IOException ioe) {
                writeListenerWrapper.onError(ioe);
            }
        }
        return available;
    }

    /**
     * Unlike setWriteListenerWrapper, this replaces any listener on the shared handler with one
     * that calls only this stream's wrapper, and does nothing when no wrapper is set.
     */
    private void setWriteEventListener() throws IOException {
        listenerStreamHandler.setWriteEventListener(new WriteEventListener() {

            @Override
            public void onWriteAvailable(NIOStreamHandler streamHandler) throws IOException {
                if (writeListenerWrapper == null) {
                    return;
                }

                try {
                    writeListenerWrapper.onWritePossible();
                } catch (IOException ioe) {
                    writeListenerWrapper.onError(ioe);
                }
            }
        });
    }

    /**
     * The buffer is queued before the listener runs, so a listener that reads at once finds it; an
     * empty buffer is the end marker and is reported as onAllDataRead.
     */
    public void onRead(Buffer data) {
        inputStream.appendBuffer(data);

        if (readListenerWrapper != null) {
            try {
                if (!data.hasRemaining()) {
                    readListenerWrapper.onAllDataRead();
                } else {
                    readListenerWrapper.onDataAvailable();
                }
            } catch (IOException ioe) {
                readListenerWrapper.onError(ioe);
            }
        }
    }

    /**
     * With a listener the error is passed to it; otherwise an IOException closes the input, so a
     * blocked reader ends instead of waiting for the timeout.
     */
    public void onException(Exception e) {
        if (readListenerWrapper != null) {
            readListenerWrapper.onError(e);
        } else if (e instanceof IOException) {
            inputStream.close();
        }
    }

    public Http2Settings getClientSettings() {
        return clientSettings;
    }

    public Http2Settings getServerSettings() {
        return serverSettings;
    }

    public int getStreamId() {
        return streamId;
    }

    public Http2MessageReader getHttp2MessageReader() {
        return http2MessageReader;
    }

    @Override
    public void setRequestHeader(RequestHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    public NIOStreamHandler getListenerStreamHandler() {
        return listenerStreamHandler;
    }
}
