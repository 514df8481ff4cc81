package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * Frames waiting in a connection's write queue. The {@link Http2WriteProcessor} takes frames from
 * an output while it is writable, until it is done.
 */
public interface Http2Output {
    int getStreamId();

    /**
     * The connection the frames go to.
     */
    NIOStreamHandler getStreamHandler();

    /**
     * Whether frames can be made now; false while flow control leaves no window.
     */
    boolean isWritable();

    /**
     * The next frames to send: frame headers and payloads in wire order. They may be fewer than
     * all, when the window allows only part.
     */
    Buffer[] getWritableFrame() throws IOException;

    /**
     * True once every frame has been taken.
     */
    boolean isDone();

    /**
     * True when the stream is gone, so the frames are not to be sent.
     */
    boolean isStreamClosed();

    /**
     * Called after the last frames of a done output went out.
     */
    void complete();

    /**
     * Releases what is left when the output is dropped.
     */
    void clear();
}
