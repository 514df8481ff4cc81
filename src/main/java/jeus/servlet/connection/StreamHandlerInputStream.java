/*
 * Gives blocking InputStream reads on top of a non-blocking stream handler. read0 first drains
 * whatever the channel already holds. Only when nothing arrived does it register read interest and
 * wait on a private lock, until onRead, onException or close signals or the socket's SO_TIMEOUT
 * passes. onRead is the selector side of this handshake: it records the event and turns read
 * interest off again.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.protocol.raw.NIORawInputStream;

public class StreamHandlerInputStream extends NIORawInputStream {
    private final Object lock = new Object();

    private boolean eof;
    /**
     * Set to -1 before each wait. A value of 0 or more after waking means onRead fired; -1 means
     * no read event came.
     */
    private int event = -1;
    private boolean closed;
    private IOException cause;
    private final NIOStreamHandler streamHandler;

    public StreamHandlerInputStream(NIOStreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    public void onRead(int data) {
        // Drops read interest and unregisters so the selector stops firing, then wakes any waiting
        // reader. The data argument is recorded as the event.
        synchronized (lock) {
            event = data;
            try {
                streamHandler.removeEventOp(SelectionKey.OP_READ);
                streamHandler.unregister();
            } catch (IOException e) {
                onException(e);
            }
            lock.notifyAll();
        }
    }

    public void onException(IOException ioe) {
        close0(ioe);
    }

	@Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

	@Override
    public int read(byte b[], int off, int length) throws IOException {
        if (eof) {
            return -1;
        }
        // A zero length returns 0, and other bad ranges throw. For example, off 6 and length 5 on
        // a 10-byte array throw, because 11 exceeds 10.
        if ((length <= 0) || (off < 0) || ((off + length) > b.length)) {
            if (length == 0) {
                return 0;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        }

        int n = read0(b, off, length);
        if (n > 0) {
            return n;
        } else {
            // A result of zero or less after close becomes a SocketException. Otherwise eof is
            // latched, so later reads return -1 without touching the channel.
            if (closed) {
                throw new SocketException("Socket closed");
            }
            eof = true;
            return -1;
        }
    }

	@Override
    public int read() throws IOException {
        if (eof) {
            return -1;
        }
        byte[] temp = new byte[1];
        int n = read(temp, 0, 1);
        if (n <= 0) {
            return -1;
        }
        return temp[0] & 0xff;
    }

	@Override
    public long skip(long numbytes) throws IOException {
        if (numbytes <= 0) {
            return 0;
        }

        long n = numbytes;
        // Skips through a scratch buffer of at most 1024 bytes. Skipping 3000 reads 1024, 1024 and
        // 952 bytes, or stops early at end of stream.
        int buflen = (int) Math.min(1024, n);
        byte data[] = new byte[buflen];
        while (n > 0) {
            int r = read(data, 0, (int) Math.min(buflen, n));
            if (r < 0) {
                break;
            }
            n -= r;
        }

        return numbytes - n;
    }

	@Override
    public int available() throws IOException {
        return 0;
    }
	@Override
    public void close() throws IOException {
        close0(null);
    }
    
    /**
     * Closes the handler, records the cause and wakes any reader blocked in read0, which then
     * throws that cause or a ClosedChannelException.
     */
    private void close0(IOException e) {
		synchronized (lock) {
			streamHandler.close(e);
	    	cause = e;
	    	closed =  true;
		    lock.notifyAll();
	    }
    }
    
    private int read0(byte[] buffer, int offset, int length) throws IOException {
        ByteBuffer chbuffer =
            ByteBuffer.wrap(buffer, offset, Math.min(buffer.length-offset, length));
        
        // read starts at 1 so the loop runs at least once. The loop stops when the channel returns
        // 0 or -1 or the buffer fills, and -1 becomes the result only if nothing was read.
        int read = 1;
        int total = 0;
        while (read > 0 && chbuffer.hasRemaining()) {
            read = streamHandler.readFromChannel(chbuffer);
            if (read > -1) {
                total += read;
            } else if (read == -1 && total == 0) {
                total = -1;
            }
        }
        
        if (total != 0 || !chbuffer.hasRemaining()) {
            return total;
        }
        
        // An SO_TIMEOUT of 0 makes Object.wait block with no time limit.
        long timeout = streamHandler.getSocket().getSoTimeout();
        
        synchronized (lock) {
            event = -1;
            streamHandler.register();
            streamHandler.addEventOp(SelectionKey.OP_READ);
            
            try {
                if (!closed) {
                    lock.wait(timeout);
                }
                if (cause != null) {
                    throw cause;
                }
                if (closed) {
                    throw new ClosedChannelException();
                }
                if (event < 0) {
                    throw new SocketTimeoutException(
                        "Socket timeout: " + timeout + "ms");
                }
            } catch (InterruptedException e) {
                onException(new IOException("interrupted", e));
                throw cause;
            } finally {
                event = -1;
            }

            total++;
            event = -1;
            read = 1;
        }
        
        while (read > 0 && chbuffer.hasRemaining()) {
            read = streamHandler.readFromChannel(chbuffer);
            if (read > -1) {
                total += read;
            }
            else if(read == -1 && total == 0) {
                total = -1;
            }
        }
        return total;
    }
}
