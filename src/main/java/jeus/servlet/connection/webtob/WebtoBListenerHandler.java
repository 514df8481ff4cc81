/*
 * Takes over WebtoB connections once the pool has registered them, and turns their incoming bytes
 * into WJP v2 frames and request processing. completed rewraps each connection in a
 * WebtoBListenerSocket with a fresh NIOStreamHandler on the same channel. That handler's reader
 * parses frames, and its receiver acts on the results: pings get a pong, some control messages
 * close the stream, data buffers go to the socket, and anything else runs a WebtoBRequestProcessor
 * inline. The processor is handed the shared SingleRent, which the receiver fills just before
 * running it. Errors during setup or later reception ask the pool manager to reconnect to the same
 * remote host and port.
 */
package jeus.servlet.connection.webtob;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.engine.WebtoBRequestProcessor;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.engine.io.ListenerInputStream;
import jeus.servlet.util.ParseResult;
import jeus.servlet.util.Rent;
import jeus.servlet.webtob.ConnectionPoolManager;
import jeus.servlet.webtob.FutureWebtoBSocket;
import jeus.servlet.webtob.WJP;
import jeus.servlet.webtob.WJPMessage;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.WebtoBSocketWrapper;
import jeus.servlet.webtob.v2.WJPV2Message;
import jeus.servlet.webtob.v2.WJPV2MessageReader;
import jeus.servlet.webtob.v2.WJPV2Response;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class WebtoBListenerHandler implements RegisteredConnectionHandler {

    /** used for logging messages */
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(WebtoBListenerHandler.class);
    private final Selector selector;
    private final WebAdaptor webAdaptor;
    private final ConnectionPoolManager connectionPoolManager;
    /**
     * While this is null, requests are processed on the receiving thread.
     */
    private Executor executor;
    /**
     * Bounded by the connection pool size; once it is full, offer drops a wrapper instead of
     * blocking.
     */
    private BlockingQueue<WebtoBSocket> socketQueue;
    /**
     * Shared by every connection of this handler and by their socket wrappers. It carries the
     * current socket to the request processor.
     */
    private SingleRent singleRent;

    public WebtoBListenerHandler(Selector selector, WebAdaptor webAdaptor,
            ConnectionPoolManager connectionPoolManager) {
        this.selector = selector;
        this.webAdaptor = webAdaptor;
        this.connectionPoolManager = connectionPoolManager;

        WebtoBConnectionDescriptor webtobConnectionDescriptor = (WebtoBConnectionDescriptor) webAdaptor
                .getConnectionDescriptor();
        this.socketQueue = new ArrayBlockingQueue<>(webtobConnectionDescriptor.getConnectionPoolDescriptor().getSize());
        this.singleRent = new SingleRent();

    }

    /**
     * Creates a new NIOStreamHandler that reuses the channel but uses this class's receiver and
     * codec. The handler is registered with the selector before the wrapper is built and queued.
     */
    @Override
    public void completed(NIOStreamHandler streamHandler, WJP wjp) {
        Socket socket = streamHandler.getSocket();
        WebtoBListenerSocket listenerSocket = new WebtoBListenerSocket(socket, webAdaptor);

        try {
            NIOStreamHandler handler = new NIOStreamHandler(listenerSocket, streamHandler.getChannel(),
                    new WebtoBContentReceiver(), new WebtoBContentHandlerCreator(), JeusNetProperties.WRITE_LIMIT,
                    JeusNetProperties.WRITE_RESTART, JeusNetProperties.WRITE_REPEAT_COUNT);

            listenerSocket.setStreamHandler(handler);
            handler.registerTo(selector);

            WebtoBSocketWrapper webtobSocket = new WebtoBSocketWrapper(listenerSocket, webAdaptor.getConnectionDescriptor(), wjp, singleRent);
            listenerSocket.setWebtoBSocket(webtobSocket);
            socketQueue.offer(webtobSocket);
        } catch (IOException e) {
            // If building or registering the handler fails, the raw socket is closed and the pool
            // is asked to reconnect to the same host and port.
            IOUtil.closeSilently(socket);
            connectionPoolManager.reconnect(socket.getInetAddress().getHostAddress(), socket.getPort());
        }
    }

    @Override
    public void failed(Throwable t) {

    }

    private class WebtoBContentReceiver implements StreamContentReceiver {

        @Override
        public boolean requireSequentialProcess() {
            return true;
        }

        /**
         * Chooses an action by the type of the parsed object: Ping, Control, Buffer, or anything
         * else. Anything else is a WJPMessage or the socket itself, as returned by the parser, and
         * leads to request processing.
         */
        @Override
        public void receiveContent(Object obj, StreamHandler reader, byte[] streamId) {
            WebtoBListenerSocket socket = (WebtoBListenerSocket) (reader.getSocket());

            try {
                if (obj instanceof WJPV2Message.Ping) {

                    ByteBuffer buffer = WJPV2Response.writePong();
                    // Completion is reported right after the pong is queued, because no request
                    // processor runs for a ping.
                    reader.write(buffer);
                    ((NIOStreamHandler) reader).notifyMessageProcessDone();
                } else if (obj instanceof WJPV2Message.Control) {
                    WJPV2Message.Control control = (WJPV2Message.Control) obj;

                    // Only control types 1 and 2 close the stream; other control messages are
                    // ignored.
                    if (control.getControlType() == 1
                            || control.getControlType() == 2) {
                        reader.close(new EOFException());
                    }
                } else if (obj instanceof Buffer) {
                    // Data frames go to the socket's read path, including Buffer.EMPTY_BUFFER for
                    // a final zero-length frame.
                    socket.onRead((Buffer) obj);
                } else {
                    // With no executor the request runs on this thread. The socket's wrapper is
                    // first offered to singleRent, and singleRent is then handed to the processor.
                    if (executor == null) {
                        singleRent.offer(socket.getWebtoBSocket());
                        WebtoBRequestProcessor processor = new WebtoBRequestProcessor(
                                webAdaptor.getWebContainerManager(), webAdaptor.getConnectionDescriptor(), singleRent);
                        processor.run();
                    }
                }
            } catch (IOException e) {
                // An I/O failure while replying or processing closes the stream with that
                // exception.
                reader.close(e);
            }
        }

        /**
         * Passes the exception to the socket, then asks the pool to reconnect to the same remote
         * address and port.
         */
        @Override
        public void receiveException(Exception e, StreamHandler reader) {
            WebtoBListenerSocket socket = ((WebtoBListenerSocket) reader.getSocket());
            socket.onException(e);
            connectionPoolManager.reconnect(socket.getInetAddress().getHostAddress(), socket.getPort());
        }
    }

    /**
     * Supplies each connection's reader and writer and plain heap buffers, and creates no timeout
     * action.
     */
    private static class WebtoBContentHandlerCreator implements StreamContentHandlerCreator {
        @Override
        public StreamContentReader createContentReader(StreamHandler handler, int socketId) throws IOException {
            return new WebtoBStreamContentReader((NIOStreamHandler) handler);
        }

        @Override
        public StreamContentWriter createContentWriter(StreamHandler handler, int socketId) {
            return new WebtoBStreamContentWriter();
        }

        @Override
        public ByteBuffer createByteBuffer(int readBufferSize) {
            return ByteBuffer.allocate(readBufferSize);
        }

        @Override
        public Buffer createBuffer(int readBufferSize) {
            return Buffer.allocate(readBufferSize);
        }

        @Override
        public TimeoutAction createTimeoutAction() {
            return null;
        }
    }

    /**
     * Cuts WebtoB frames out of the read buffer. Each frame starts with a 12-byte header; its
     * fourth byte holds the message type in the low nibble and a last-frame flag in the top bit.
     * For non-zero types, a 4-byte length follows at byte offset 4.
     */
    private static class WebtoBStreamContentReader implements StreamContentReader {
        private final WebtoBListenerSocket socket;
        private final WJPV2MessageReader reader;

        public WebtoBStreamContentReader(NIOStreamHandler streamHandler) {
            socket = (WebtoBListenerSocket) streamHandler.getSocket();
            reader = new WJPV2MessageReader(null);
        }

        @Override
        public boolean hasOwnBuffer() {
            return false;
        }

        /**
         * Receives the read buffer in write mode. It is flipped for reading and compacted in
         * finally, so consumed bytes are dropped and any partial frame stays for the next call. An
         * underflow result carries the total number of bytes the frame needs.
         */
        @Override
        public Object parseMessage(Buffer readBuffer) throws Throwable {
            ListenerInputStream listenerInputStream = (ListenerInputStream) socket.getInputStream();

            // Any exception while parsing is propagated to the caller.
            try {
                readBuffer.flip();

                // 12 byte 공통 header
                if (readBuffer.remaining() < 12) {
                    // header를 읽기가 가능한 상황이 아님.
                    return jeus.io.handler.ParseResult.underflow(12);
                }

                // Mark and reset let the header fields be peeked without consuming them, so the
                // frame slice below starts at the header.
                readBuffer.mark();
                readBuffer.getShort();
                readBuffer.get();
                byte info = readBuffer.get();
                // For example, info 0x85 gives type 5 with the last flag set.
                byte messageType = (byte) (info & 0x0f);
                boolean last = (info & 0x80) == 0x80;
                boolean closeClient = (info & 0x40) == 0x40;

                // type 0 메시지는 length 필드가 없음
                int length = 0;
                if (messageType != 0) {
                    length = readBuffer.getInt();
                }

                readBuffer.reset();

                // With 20 bytes available and a length of 16, the 28 bytes required are not all
                // there yet. So underflow(28) is returned and nothing is consumed.
                if (readBuffer.remaining() < 12 + length) {
                    return jeus.io.handler.ParseResult.underflow(12 + length);
                }

                Buffer frame = readBuffer.slice(readBuffer.position(),
                        readBuffer.position() + 12 + length);
                // The read position moves past the whole frame, so compact removes it once parsing
                // returns.
                readBuffer.position(readBuffer.position() + 12 + length);
                // Types 0 and 2 go through the WJP v2 reader. When a message is complete, the
                // frame is freed and the message is returned; on underflow, the reader's required
                // size is reported.
                if (messageType == 0 || messageType == 2) {
                    ParseResult parseResult = reader.process(frame);
                    if (parseResult.getResult() == ParseResult.Result.UNDERFLOW) {
                        // message not finished
                        return jeus.io.handler.ParseResult.underflow(parseResult.getValue());
                    } else {
                        frame.free();
                        return (WJPMessage) parseResult.getMessage();
                    }
                }

                // Type 4 frames are appended to the socket's input stream, and the method then
                // returns the socket itself.
                if (messageType == 4) {
                    if (last) {
                        socket.eof();
                    }
                    listenerInputStream.appendBuffer(frame);
                }
                // For type 5, a non-empty frame is returned as a Buffer for the receiver's read
                // path. An empty last frame becomes Buffer.EMPTY_BUFFER, and an empty non-last
                // frame returns the socket.
                if (messageType == 5) {

                    if (last) {
                        socket.eof();
                    }
                    if (length == 0) {
                        if (last) {
                            return Buffer.EMPTY_BUFFER;
                        }
                        return socket;
                    }
                    return frame;
                }

                // Other types return the socket, which sends the receiver into request processing.
                return socket;
            } catch (Exception e) {
                // parse 실패 시 예외를 전달
                throw e;
            } finally {
                readBuffer.compact();
            }
        }

        @Override
        public void close() {
            IOUtil.closeSilently(socket);
        }
    }

    /**
     * Passes raw buffers through unchanged and wraps byte arrays without copying. Object writes
     * yield an empty array, and no object streams are provided.
     */
    private static class WebtoBStreamContentWriter implements StreamContentWriter {

        @Override
        public boolean useCustomSerialization(Object toBeWritten) {
            return false;
        }

        @Override
        public PacketIterator getBufferAsByte(Object toBeWritten, byte[] streamId) throws IOException {
            return null;
        }

        @Override
        public Object[] getBufferToBeWrite(Object toBeWritten, byte[] streamId) throws IOException {
            return new Object[0];
        }

        @Override
        public Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] streamId) throws IOException {
            return new ByteBuffer[]{toBeWritten};
        }

        @Override
        public Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] streamId) throws IOException {
            return new Buffer[]{
                    toBeWritten
            };
        }

        @Override
        public Object[] getBufferToBeWrite(byte[] toBeWritten, int offset, int length, byte[] streamId)
                throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(toBeWritten, offset, length);
            return new ByteBuffer[]{buffer};
        }

        @Override
        public ObjectOutput makeObjectOutput(OutputStream outputStream) throws IOException {
            return null;
        }

        @Override
        public ObjectInput makeObjectInput(InputStream inputStream) throws IOException {
            return null;
        }
    }

    /**
     * 단일 요청만 처리하는 Rent 구현체.
     */
    private static class SingleRent implements Rent<WebtoBSocket> {
        /**
         * Capacity one: while a socket is waiting, further offers are dropped. Each rent returns a
         * FutureWebtoBSocket over this same queue.
         */
        private BlockingQueue<WebtoBSocket> queue;

        public SingleRent() {
            this.queue = new LinkedBlockingQueue<>(1);
        }

        @Override
        public Future<WebtoBSocket> rent() {
            return new FutureWebtoBSocket(queue);
        }

        @Override
        public void offer(WebtoBSocket item) {
            queue.offer(item);
        }

        /**
         * Returning or discarding a socket has no effect here.
         */
        @Override
        public void retrieve(WebtoBSocket item) {
        }

        @Override
        public void discard(WebtoBSocket item) {
        }

    }
}
