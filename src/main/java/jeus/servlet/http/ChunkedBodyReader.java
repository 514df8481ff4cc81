package jeus.servlet.http;

import jeus.io.buffer.Buffer;
import jeus.servlet.util.ParseResult;

/**
 * This class is used to parse a body that used chunk {@link Buffer} of a http request.<br>
 * For example,
 * <xmp>
 * GET / HTTP/1.1
 * Transfer-Encoding: chunked
 *
 * 4                (CHUNK SIZE)<CR><LF>
 * Wiki             (CHUNK DATA)<CR><LF>
 * 5                (CHUNK SIZE)<CR><LF>
 * pedia            (CHUNK DATA)<CR><LF>
 * E                (CHUNK SIZE)<CR><LF>
 * in chunks.       (CHUNK DATA)<CR><LF>
 * 0 : chunked data end
 *
 * </xmp>
 *
 */
public class ChunkedBodyReader {
	/**
	 * Starting capacity of the size-line buffer; it doubles when full.
	 */
	private final static int DEFAULT_CHUNK_SIZE_BUFFER_SIZE = 8;
	/**
	 * 16, the hex digits of Long.MAX_VALUE; size lines longer than this are rejected.
	 */
	private final static int MAX_CHUNK_SIZE_LENGTH = Long.toHexString(Long.MAX_VALUE).length();
	
	private static enum State {
		CHUNK_SIZE, 
		CHUNK_SIZE_CR, 
		CHUNK_SIZE_LF, 
		CHUNK,
		CHUNK_CR,
		CHUNK_LF,
		END;
	}
	
	private State state = State.CHUNK_SIZE;
	
	private byte[] buf;
	private int pos;
	
	/**
	 * -1 until a size line is parsed; a parsed 0 marks the last chunk.
	 */
	private int lastChunk = -1;
	private int remainChunk;
	private boolean endChunk; 
	/**
	 * True from a ';' of the size line on: chunk extensions are ignored.
	 */
	private boolean extension;
	
	public ChunkedBodyReader() {
		this.buf = new byte[DEFAULT_CHUNK_SIZE_BUFFER_SIZE];
	}
	
	/**
	 * Incremental parser whose state persists across calls. Each call yields at most one data
	 * slice, an empty chunk at the end, or underflow(0) if input ran out first.
	 */
	public ParseResult process(final Buffer buffer) {
		boolean exitFlag = false;
		Buffer chunk = null;
		
		// Reading again after the terminating chunk is an error.
		if(endChunk) {
			throw new EOFException("");
		}
		
		while (buffer.hasRemaining() && !exitFlag) {
			final byte b = buffer.get();

			switch (state) {
			case CHUNK_SIZE:
				if (b == '\r') {
					state = State.CHUNK_SIZE_LF;
				} else if (b == '\n') {
					remainChunk = chunkSize();
					state = State.CHUNK;
				} else {
					put(b);
				}
				break;
			case CHUNK_SIZE_LF:
				if (b == '\n') {
					remainChunk = chunkSize();
					// Size 0 is the last chunk: skip the data state and wait for the closing line
					// break.
					if (remainChunk == 0) {
						state = State.CHUNK_CR;
					} else {
						state = State.CHUNK;
					}
				}
				break;
			case CHUNK:
					// The byte just read is the first data byte, so step back to include it in the
					// slice.
					buffer.position(buffer.position()-1);
					// Takes whatever part of the chunk is present. For example, 5 bytes left of a
					// 14-byte chunk give a 5-byte slice, remainChunk 9, and a return.
					final int avail = (int) Math.min(buffer.remaining(),
							remainChunk);
					
					chunk = buffer.slice(buffer.position(), buffer.position() + avail);
					buffer.position(buffer.position()+avail);
					remainChunk -= avail;
					
					if (remainChunk == 0) {
						state = State.CHUNK_CR;
					} else {
						exitFlag = true;
					}
					
					break; 
			case CHUNK_CR:
					if (b == '\r') {
						state = State.CHUNK_LF;
					} else if (b == '\n') {
						exitFlag = chunk != null || lastChunk == 0;
						// chunkEnd sets endChunk only when the chunk just finished had size 0.
						chunkEnd();
						state = State.CHUNK_SIZE;
					}
					break;
			case CHUNK_LF:
					if (b == '\n') {
						exitFlag = chunk != null || lastChunk == 0;
						chunkEnd();
						state = State.CHUNK_SIZE;
					}
					break;
			}
		}
		
		if(endChunk) {
			return ParseResult.ok(new HttpChunk(Buffer.EMPTY_BUFFER));
		}
		
		if (chunk == null) {
			return ParseResult.underflow(0);
		}
		
		return ParseResult.ok(new HttpChunk(chunk));
	}
	
	/**
	 * Process body data with chunked encoding.
	 * The length of http body is obtained from chunk size
	 * @param buffer a buffer containing a buffer of origin request over a network
	 * @return ParseResult result of parsing buffer
	 */
	public ParseResult process(final Buffer buffer, final HttpRequest req) {
		boolean exitFlag = false;
		Buffer chunk = null;
		
		if(endChunk) {
			throw new EOFException("");
		}
		// Same state machine, plus trailer handling when the request declares a Trailer header.
		boolean hastrailer = req.getHeader("Trailer") != null;
		while (buffer.hasRemaining() && !exitFlag) {
			final byte b = buffer.get();

			switch (state) {
			case CHUNK_SIZE:
				if (b == '\r') {
					state = State.CHUNK_SIZE_LF;
				} else if (b == '\n') {
					remainChunk = chunkSize();
					state = State.CHUNK;
				} else {
					put(b);
				}
				break;
			case CHUNK_SIZE_LF:
				if (b == '\n') {
					remainChunk = chunkSize();
					if (remainChunk == 0) {
						state = State.CHUNK_CR;
					} else {
						state = State.CHUNK;
					}
				}
				break;
			case CHUNK:
					buffer.position(buffer.position()-1);
					final int avail = (int) Math.min(buffer.remaining(),
							remainChunk);
					
					chunk = buffer.slice(buffer.position(), buffer.position() + avail);
					buffer.position(buffer.position()+avail);
					remainChunk -= avail;
					
					if (remainChunk == 0) {
						state = State.CHUNK_CR;
					} else {
						exitFlag = true;
					}
					
					break; 
			case CHUNK_CR:
					if (b == '\r') {
						state = State.CHUNK_LF;
					} else if (b == '\n') {
						exitFlag = chunk != null || lastChunk == 0;
						chunkEnd();
						state = State.CHUNK_SIZE;
					} else {
						exitFlag = true;
						chunkEnd();
						state = State.CHUNK_SIZE;
					}
					break;
			case CHUNK_LF:
					if (b == '\n') {
						exitFlag = chunk != null || lastChunk == 0;
						chunkEnd();
						state = State.CHUNK_SIZE;
					}
					break;
			}
		}

		if(endChunk) {
			if (hastrailer) {				
				// give back the first byte of the trailer fields
				buffer.position(buffer.position()-1);
			}
			return ParseResult.ok(new HttpChunk(Buffer.EMPTY_BUFFER));
		}
		if (chunk == null) {
			return ParseResult.underflow(0);
		}
		
		return ParseResult.ok(new HttpChunk(chunk));
	}
	
	protected void reset() {
		state = State.CHUNK_SIZE;
		lastChunk = -1;
		remainChunk = 0;
		endChunk = false;
		resetBuffer();
	}

	private int chunkSize() {
		String hexString = new String(buf, 0, pos);
	
		// Parsed as an int. A negative value such as "-1", or one that is no int, is rejected with status 400.
		try {
			lastChunk = Integer.parseInt(hexString, 16);
		} catch (NumberFormatException e) {
			lastChunk = -1;
		}
		resetBuffer();

		if (lastChunk < 0) {
			throw new HttpRequestReaderException("Invalid chunk size: " + hexString, 400);
		}

		return lastChunk;
	}
	
	private void chunkEnd() {
		if (lastChunk == 0) {
			endChunk = true;
		}
	}
	
	private void put(final byte b) {
		if (extension || b == ';') {
			extension = true;
			return;
		}
		// Resets before throwing so a later size line starts from an empty buffer.
		if (pos >= MAX_CHUNK_SIZE_LENGTH) {
			resetBuffer();
			throw new HttpRequestReaderException("Chunk size line is too long", 400);
		}
		buf[pos++] = b;
		// Grows 8 -> 16 -> 32; the length cap stops growth beyond that.
		if(pos == buf.length) {
			expandBuffer();
		}
	}
	
	private void resetBuffer() {
		pos = 0;
		extension = false;
	}
	
	private void expandBuffer() {
		final byte[] newBuffer = new byte[buf.length * 2];
		System.arraycopy(buf, 0, newBuffer, 0, pos);
		buf = newBuffer;
	}
}
