package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;
import jeus.util.handler.CompletionHandler;

/**
 * Frames are only queued for a separate writer. Plain byte writes are unsupported.
 */
public class Http2ConnectionOutputStream extends OutputStream {
	// HTTP/2 context.
	private final Http2Context http2Context;
	// An instance which handles the socket write operations.
	private final NIOStreamHandler nioStreamHandler;
	// A collection which holds ready to write HTTP/2 frames.
	private final LinkedBlockingQueue<Http2Output> writeQueue;
	
	public Http2ConnectionOutputStream(NIOStreamHandler nioStreamHandler, Http2Context http2Context, LinkedBlockingQueue<Http2Output> writeQueue) {
		this.nioStreamHandler = nioStreamHandler;
		this.http2Context = http2Context;
		this.writeQueue = writeQueue;
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/*
	 * This method generates a HEADERS frame and calls the enqueue method.
	 *
	 * In this method, headers are encoded (HPACK) to reduce the header size. Then the HEADERS frame is generated.
	 * An HTTP/2 message exchange appears as follows.
	 *    +--------+-----------+
	 *    |        | HEADERS   |
	 *    | Client |---------->|
	 *    |        | DATA      | Server
	 *    |        |---------->|
	 *    |        | DATA      |
	 *    |        |---------->|
	 *    +--------+-----------+
	 *    ---> Non-blocking, Multiplexed
	 */
	public synchronized void writeHeaders(int streamId, List<byte[]> headers, boolean last) throws IOException {
		// Synchronized because the HPACK encoder's dynamic table is per connection. Blocks must be
		// encoded and queued in the same order the peer decodes them.
		Encoder encoder = http2Context.getEncoder();
		ServletUnsynchronizedByteArrayOutputStream encodedHeaderOutputStream = new ServletUnsynchronizedByteArrayOutputStream(1024);
		limitHeaderTable(encoder, encodedHeaderOutputStream);
		// headers alternates name, value. An odd-sized list throws on the last name.
		for (int i = 0; i < headers.size(); i += 2) {
			encoder.encodeHeader(encodedHeaderOutputStream, headers.get(i), headers.get(i + 1), false);
		}
		// A last frame ends the stream, so the concurrent stream count drops here before queuing.
		if (last) {
			http2Context.decConcurrentStreamCount();
		}
		enqueue(new Http2HeadersOutput(http2Context, nioStreamHandler, streamId, last, encodedHeaderOutputStream.getAsSimpleByteBuffer()));
	}
	
	/*
	 * This method generates a DATA output for the given buffers and calls the enqueue method.
	 */
	public void writeData(int streamId, List<Buffer> datas, boolean last) {
		writeData(streamId, datas, last, null);
	}
	
	public void writeData(int streamId, List<Buffer> datas, boolean last, CompletionHandler<Void> handler) {
		// This method is unsynchronized, but the count itself is atomic.
		if (last) {
			http2Context.decConcurrentStreamCount();
		}
		enqueue(new Http2DataOutput(http2Context, nioStreamHandler, streamId, last, datas, handler));
	}
	
	/*
	 * This method is called when a PUSH_PROMISE frame is about to be written.
	 * When the server wants to push data to the client,
	 * it first starts a new stream on the server side, by sending a PUSH_PROMISE frame.
	 */
	public synchronized void writePushPromise(int streamId, Http2Stream pushStream, List<byte[]> headers) throws IOException {
		final int promisedStreamId = pushStream.getStreamId();
		Encoder encoder = http2Context.getEncoder();
		
		// The promised stream is registered before the promise is queued. putStream also credits
		// it with the initial window.
		http2Context.putStream(pushStream.getStreamId(), pushStream);
		ServletUnsynchronizedByteArrayOutputStream encodedHeaderOutputStream = new ServletUnsynchronizedByteArrayOutputStream(1024);
		
		// encode promised stream ID
		final ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(promisedStreamId);
		encodedHeaderOutputStream.write(buf.array());
		limitHeaderTable(encoder, encodedHeaderOutputStream);
		
		for (int i = 0; i < headers.size(); i += 2) {
			encoder.encodeHeader(encodedHeaderOutputStream, headers.get(i), headers.get(i + 1), false);
		}
		
		enqueue(new Http2PushPromiseOutput(http2Context, nioStreamHandler, streamId, encodedHeaderOutputStream.getAsSimpleByteBuffer()));
	}
	
	/*
	 * Keeps the encoder's table within the client's SETTINGS_HEADER_TABLE_SIZE (at most the default
	 * size); a change is signalled at the start of the header block.
	 */
	private void limitHeaderTable(Encoder encoder, OutputStream block) throws IOException {
		Http2Settings clientSettings = http2Context.getClientSettings();
		if (clientSettings != null) {
			encoder.setMaxHeaderTableSize(block, (int) Math.min(Integer.toUnsignedLong(clientSettings.getSetting(Http2Settings.HEADER_TABLE_SIZE)),
					Http2Settings.DEFAULT_HEADER_TABLE_SIZE));
		}
	}
	
	/* This method generates a WINDOW_UPDATE frame. */
	public void writeWindowUpdate(int streamId, int window) {
		enqueue(new Http2WindowOutput(nioStreamHandler, streamId, window));
	}
	
	/* Puts the generated HTTP/2 frame to the queue to be processed later. */
	private void enqueue(Http2Output output) {
		writeQueue.offer(output);
	}
	
}
