/*
 * Frames a servlet response body as HTTP/1.1 chunked transfer coding and writes it to the
 * underlying stream. The buffer holds a web-server header region, then a fixed-width chunk-size
 * field, then the body. On the first flush internalFlush serializes the HTTP header; on each flush
 * setChunkField writes the hex size into the field, appends CRLF and, on the last flush, the
 * terminating chunk. When the whole body fits in one last flush and chunking is not forced, the
 * body goes out unframed with a Content-Length instead. Response trailers, when present, replace
 * the terminating chunk and are written after the data by writeTrailers.
 */
package jeus.servlet.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.dump.HexaDump;
import jeus.util.message.JeusMessageBundles;

public class ChunkedOutputAdaptor extends ProtocolOutputAdaptor {
	/**
	 * Appended by setChunkField or writeAdditionalData to end the body when no trailers follow;
	 * with trailers, writeTrailers writes LAST_CHUNK_SIZE and CRLF itself and closes with its own
	 * CRLF.
	 */
	protected static final byte[] LAST_CHUNK = new byte[]{0x30, 0xd, 0xa, 0xd, 0xa};
	protected static final byte[] LAST_CHUNK_SIZE = new byte[]{0x30};
	protected static final byte[] REAL_LAST_CHUNK = new byte[]{0xd, 0xa, 0xd, 0xa};
	protected static final byte[] CRLF = new byte[]{0xd, 0xa};

	private static final int ALPHA = ' ';
	/**
	 * Template copied into httpBody right after the web-server header; the pad bytes before the
	 * trailing CRLF reserve room for the hex chunk size, so its width bounds the largest size that
	 * fits, and resizeChunkField widens it when more digits are needed.
	 */
	protected byte[] chunkSizeField = new byte[]{ALPHA, ALPHA, ALPHA, ALPHA, 0xD, 0xA};
	/**
	 * Count of leading pad bytes in the copied field that the hex digits leave unused; chunk
	 * writes start at webServerHeaderSize plus this value, so the padding is never sent.
	 */
	protected int chunkSizeStartOffset;
	/**
	 * Limit against which getFreeSpaceSize measures free space; it is bufferSize minus 32, so the
	 * array keeps room beyond the body for the CRLF and LAST_CHUNK that setChunkField appends in
	 * place.
	 */
	protected int realBufferSize;

	protected ChunkedOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body) {
		super(out, webServer, header, body, 2, false);
		// Runs after the super constructor because the chunk field and limits are derived from
		// bufferSize and webServerHeaderSize.
		prepareChunkBuffer();
	}

	private void prepareChunkBuffer() {
		// bufferCount starts past the header region and the blank chunk-size field, so the first
		// body byte lands after the field. Example: header size 8, field 6, bufferSize 8192 gives
		// bufferCount 14, realBufferSize 8160 and realMaxBufferLength 8146.
		bufferCount = webServerHeaderSize + resizeChunkField(bufferSize, false);
		realBufferSize = bufferSize - 32;
		realMaxBufferLength = realBufferSize - bufferCount;
	}

	/* [ body allocate ~ body real buffer start ==> body buffer length ]
	 * | webServerHeaderSize | chunksize | realBuffer |
	 * | wjpheader           |  32       |            |
	 */
	final int resizeChunkField(int newBufferSize, boolean fillValue) {
		// The field must hold the hex text of the buffer size plus bigByteArrayWriteFactor. For
		// 8192 with a factor of 0 the text is 4 digits, matching the default 6-byte field; 65536
		// needs 5 digits and a 7-byte field.
		String newBufferSizeString = Integer.toHexString(newBufferSize + bigByteArrayWriteFactor);
		int n = newBufferSizeString.length();
		byte[] field = chunkSizeField;

		// field cannot be resized. So create a new one.
		// so number of length pad's does not remain.
		if (field.length != n + 2) {
			field = new byte[n + 2];
			if (fillValue) {
				// fill the text value with newBufferSizeString, CR and LF.
				for (int i = 0; i < n; i++) {
					field[i] = (byte) newBufferSizeString.charAt(i);
				}
			} else {
				// means do not set the text value, fill with ALPHA instead.
				Arrays.fill(field, (byte) ALPHA);
			}
			field[n] = 0xD;
			field[n + 1] = 0xA;
			chunkSizeField = field;
		}

		// The offset returns to 0 because the field is blank until setChunkField writes a size;
		// callers add the returned length to webServerHeaderSize to find the first body byte.
		chunkSizeStartOffset = 0;
		return field.length;
	}

	public void setBodyBuffer(byte[] buffer) {
		super.setBodyBuffer(buffer);
		// A new array may differ in size, so the field width, bufferCount and limits are
		// recomputed, and any count tied to the old array is dropped.
		prepareChunkBuffer();
	}

	boolean isEmpty() {
		// True only before commit while no body byte lies past the chunk field and no header bytes
		// have been serialized past the web-server header.
		return !committed && ((bufferCount <= (webServerHeaderSize + chunkSizeField.length) && (headerCount <= webServerHeaderSize)));
	}

	protected int prepareBuffer(int size, long timeout) throws IOException {
		// Flushes once to make room, then throws an IOException if size still exceeds the free
		// space; the return value is the free byte count, not size.
		int remaining = getFreeSpaceSize();
		if (remaining < size) {
			flush(true, false);
		}
		remaining = getFreeSpaceSize();
		if (remaining < size) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100, size, remaining));
		}
		return remaining;
	}

	protected int getFreeSpaceSize() {
		return realBufferSize - bufferCount;
	}

	protected void prepareHeader(boolean last) throws IOException {
		// The header is serialized once; headerCount past the web-server header region means that
		// already happened.
		if (headerCount > webServerHeaderSize) {
			return;
		}

		ResponseInfo res = webServerOutputStream.getResponseInfo();
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		boolean forceChunkedResponse = props.FORCE_CHUNKED_RESPONSE.value;

		// A last flush before commit means the whole body is in the buffer, so its exact length
		// can go out as Content-Length, unless the status carries no content (length 0) or
		// trailers require chunked coding.
		if (last && !forceChunkedResponse) {
			long contentLength = (bufferCount - webServerHeaderSize - chunkSizeField.length);
			if (contentLength >= 0) {
				if (webServerOutputStream.hasNoContentStatus()) {
					res.addContentLength(0L);
				} else if (!trailersExist()) {
					res.addContentLength(contentLength);
				} else if (webServerOutputStream.response.getHeader("Transfer-Encoding") == null) {
					res.addTransferEncodingChunked();
				}
			}
		} else {
			if (webServerOutputStream.response.getHeader("Transfer-Encoding") == null) {
				res.addTransferEncodingChunked();
			}
			// the body goes in chunks, so a length set after the first write (an error page's) must not be sent too
			res.removeContentLength();
		}
		serializeHeader(res);

		if (logger.isLoggable(JeusMessage_WebContainer2._3272_LEVEL)) {
			// The logged text skips the wjpHeader response attributes that precede the HTTP header
			// lines in httpHeader.
			int headerLength = (headerCount - webServerHeaderSize);
			int offset = webServerHeaderSize;
			WJPHeader wjpHeader = this.wjpHeader;
			if (wjpHeader != null) {
				int responseAttributesLen = wjpHeader.getResponseAttributesLen();
				headerLength -= responseAttributesLen;
				offset += responseAttributesLen;
			}
			logger.log(JeusMessage_WebContainer2._3272_LEVEL
					, JeusMessage_WebContainer2._3272, String.valueOf(headerCount), new String(httpHeader, offset, headerLength));
		}
	}

	public boolean internalFlush(boolean immediate, boolean last) throws IOException {
		return internalFlush(immediate, last, null, 0, 0);
	}

	public boolean internalFlush(boolean immediate, boolean last, byte[] additionalChunk, int offset, int length) throws IOException {
		boolean flushed = false;
		// Body bytes past the chunk field; a caller's additional chunk counts too, so a flush
		// carrying only that chunk does not return early.
		int contentLength = getContentLengthOfHttpBody();

		if (additionalChunk != null) {
			contentLength += length;
		}

		// A non-final, non-immediate flush with nothing to send does nothing and reports false.
		if (!immediate && !last && contentLength <= 0) {
			return false;
		}

		boolean isTraceLoggable = logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL);
		StringBuilder dumpString = isTraceLoggable ? new StringBuilder(): null;
		OutputStream outputStream = out;

		try {
			if (!committed) {
				prepareHeader(last);
				byte[] header = httpHeader;
				int headerLength = headerCount;

				WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
				// On the first flush, framing is used whenever chunking is forced or trailers
				// exist; otherwise only a non-last flush is framed, while a last one writes raw
				// bytes matching the Content-Length set in prepareHeader.
				boolean forceChunkedResponse = props.FORCE_CHUNKED_RESPONSE.value || trailersExist();

				int totalLength;
				if (forceChunkedResponse) {
					totalLength = headerLength + setChunkField(last, contentLength, (additionalChunk != null));
				} else {
					totalLength = last ? headerLength + contentLength : (headerLength + setChunkField(last, contentLength, (additionalChunk != null)));
				}
				if (additionalChunk != null) {
					totalLength += CRLF.length;

					if (last) {
						if (forceChunkedResponse) {
							totalLength += length;
						}
						if (!trailersExist()) {
							totalLength += LAST_CHUNK.length;
						}
					} else {
						totalLength += length;
					}
				}
				// totalLength, passed to setWebServerHeader, sums the serialized header, the
				// framed or raw body and the additional chunk's bytes and terminators.
				webServerOutputStream.setWebServerHeader(last, totalLength, 0, header);

				// Small responses pass through the serialization buffer so header and body reach
				// the stream together.
				if (totalLength <= HEADER_BODY_SERIALIZATION_THRESHOLD) {
					outputStream = getHeaderBodySerializationBuffer(outputStream);
				}
				outputStream.write(header, 0, headerLength);
				if (dumpString != null) {
					dumpString.append(HexaDump.dump(header, 0, headerLength));
				}

				// Body bytes are written when present, or on a last flush without an additional
				// chunk, where setChunkField may have placed only LAST_CHUNK in the buffer.
				if (contentLength > 0 || (additionalChunk == null && last)) {
					if (forceChunkedResponse) {
						// Starting at the chunk-size offset skips the unused pad bytes before the
						// hex digits.
						int realBufferLength = bufferCount - (webServerHeaderSize + chunkSizeStartOffset);
						outputStream.write(httpBody, (webServerHeaderSize + chunkSizeStartOffset), realBufferLength);
						if (dumpString != null) {
							dumpString.append("\n").append(HexaDump.dump(httpBody, (webServerHeaderSize + chunkSizeStartOffset), realBufferLength));
						}
					} else {
						if (last) {
							// Unframed last flush: the body starts after the whole chunk field,
							// which holds no size text here.
							outputStream.write(httpBody, (webServerHeaderSize + chunkSizeField.length), contentLength);
							if (dumpString != null) {
								dumpString.append("\n").append(HexaDump.dump(httpBody, (webServerHeaderSize + chunkSizeField.length), contentLength));
							}
						} else {
							int realBufferLength = bufferCount - (webServerHeaderSize + chunkSizeStartOffset);
							outputStream.write(httpBody, (webServerHeaderSize + chunkSizeStartOffset), realBufferLength);
							if (dumpString != null) {
								dumpString.append("\n").append(HexaDump.dump(httpBody, (webServerHeaderSize + chunkSizeStartOffset), realBufferLength));
							}
						}
					}
				}

				if (additionalChunk != null) {
					// writeAdditionalData writes straight to out, so the serialization buffer is
					// flushed first to keep header and body ahead of the extra chunk.
					if (outputStream != out) {
						outputStream.flush();
					}
					writeAdditionalData(last, additionalChunk, offset, length, dumpString);
				}

				if (dumpString != null) {
					logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
							webServerOutputStream.getRequest().getRequestURI(), dumpString.toString(), new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
				} else if (isTraceLoggable) {
					logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740,
							webServerOutputStream.getRequest().getRequestURI(), false, last, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
				}

				outputStream.flush();
				flushed = true;
				// committed sends every later call to the else branch, which writes chunks only.
				committed = true;
			} else { // this is the second time ...
				// After commit each flush is a chunk sent behind the buffer's own web-server
				// header region; no HTTP header is written again.
				int totalLength = setChunkField(last, contentLength, (additionalChunk != null));
				if (additionalChunk != null) {
					totalLength += (length + CRLF.length);
					if (last) {
						if (!trailersExist()) {
							totalLength += LAST_CHUNK.length;
						}
					}
				}
				webServerOutputStream.setWebServerHeader(last, (webServerHeaderSize + totalLength), 0, httpBody);

				if (totalLength > 0) {
					// In this case, the chunksize field should be new allocated in the buffer!!
					// So, we should send the data in the divisions.
					if (chunkSizeStartOffset > 0) {
						// send only to the allocated head Space
						outputStream.write(httpBody, 0, webServerHeaderSize);
						// Two writes skip the pad bytes between the web-server header and the hex
						// digits. Example: header size 8, offset 1 sends bytes 0 to 7, then from 9
						// to bufferCount.
						int offsetValue = webServerHeaderSize + chunkSizeStartOffset;
						outputStream.write(httpBody, offsetValue, (bufferCount - offsetValue));
						if (dumpString != null) {
							dumpString.append(HexaDump.dump(httpBody, 0, webServerHeaderSize)).append("\n")
									.append(HexaDump.dump(httpBody, offsetValue, (bufferCount - offsetValue)));
						}
					} else {
						// With no padding the header region, size field and data are contiguous.
						outputStream.write(httpBody, 0, bufferCount);
						if (dumpString != null) {
							dumpString.append(HexaDump.dump(httpBody, 0, bufferCount));
						}
					}
					if (additionalChunk != null) {
						writeAdditionalData(last, additionalChunk, offset, length, dumpString);
					}

					if (dumpString != null) {
						logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
								webServerOutputStream.getRequest().getRequestURI(), dumpString.toString(), new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
					} else if (isTraceLoggable) {
						logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740,
								webServerOutputStream.getRequest().getRequestURI(), true, last, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
					}

					outputStream.flush();
					flushed = true;
				}
			}
			// Trailers follow the data and end the body, which is why setChunkField and
			// writeAdditionalData omit LAST_CHUNK when trailers exist.
			if (trailersExist() && last) {
				writeTrailers(webServerOutputStream.response.getTrailerFields().get());
			}

			if (flushed) {
				if (webServerOutputStream.writeListenerWrapper != null) {
					// With a write listener wrapper present, a fresh array of the same size
					// replaces httpBody instead of refilling the one just handed to the stream.
					httpBody = new byte[httpBody.length];
				}
				initializeBufferCount();
			}
		} catch (IOException ioe) {
			if (isTraceLoggable) {
				logger.log(JeusMessage_WebContainer2._3746_LEVEL, JeusMessage_WebContainer2._3746,
						webServerOutputStream.getRequest().getRequestURI(), committed, last, outputStream, ioe);
			}
			// Counters return to an empty buffer before rethrowing, discarding buffered body and
			// serialized header; committed keeps its value.
			reset0();
			throw ioe;
		}
		return flushed;
	}

	private void reset0() { // IOException
		headerCount = webServerHeaderSize;
		bufferCount = webServerHeaderSize + chunkSizeField.length;
		chunkSizeStartOffset = 0;
		contentCount = 0;
	}

	final int getContentLengthOfHttpBody() {
		// Read before setChunkField runs, because the CRLF or LAST_CHUNK it appends would be
		// counted afterward.
		return (bufferCount - webServerHeaderSize - chunkSizeField.length);
	}

	protected void initializeBufferCount() {
		bufferCount = webServerHeaderSize + chunkSizeField.length;
	}

	private void writeAdditionalData(boolean last, byte[] additionalData, int offset, int length, StringBuilder debugString) throws IOException {
		// Completes a chunk whose size setChunkField wrote without a trailing CRLF: the data, its
		// CRLF, then LAST_CHUNK on the last flush when no trailers will close the body.
		OutputStream outputStream = out;
		outputStream.write(additionalData, offset, length);
		if (debugString != null) {
			debugString.append("\n").append(HexaDump.dump(additionalData, offset, length));
		}
		outputStream.write(CRLF);
		if (debugString != null) {
			debugString.append("\n").append(HexaDump.dump(CRLF));
		}
		if (last) {
			if (!trailersExist()) {
				outputStream.write(LAST_CHUNK);
				if (debugString != null) {
					debugString.append("\n").append(HexaDump.dump(LAST_CHUNK));
				}
			}
		}
	}

	// return how long the total size is (void length field)
	protected final int setChunkField(boolean last, int bodySize, boolean chunkExist) {
		int len = 0;
		// last && chunkExist ==> do not send lastChunk.
		if (bodySize > 0) {
			// Recopying the blank field overwrites digits a previous flush left in httpBody.
			// Example: 6-byte field, bodySize 300 gives hex 12c and offset 6-2-3=1, and the method
			// returns len minus that one pad byte.
			System.arraycopy(chunkSizeField, 0, httpBody, webServerHeaderSize, chunkSizeField.length);
			// chunk size as hex text.
			byte[] chunksize = Integer.toHexString(bodySize).getBytes();
			// reset new start point of the chunkSizeField.
			chunkSizeStartOffset = chunkSizeField.length - 2 - chunksize.length;
			System.arraycopy(chunksize, 0, httpBody, (webServerHeaderSize + chunkSizeStartOffset), chunksize.length);
			// if the chunkExist is true, CR/LF will be sent via additionalData.
			if (!chunkExist) {
				System.arraycopy(CRLF, 0, httpBody, bufferCount, CRLF.length);
				bufferCount += CRLF.length;
			}
			// len counts from the field start to the buffer end, padding included.
			len = bufferCount - webServerHeaderSize;
		}

		// the last chunk is sent with out additional data or trailers.
		if (last && !chunkExist && !trailersExist()) {
			if (len > 0) {
				System.arraycopy(LAST_CHUNK, 0, httpBody, bufferCount, LAST_CHUNK.length);
				bufferCount += LAST_CHUNK.length;
				len = bufferCount - webServerHeaderSize;
			} else {
				System.arraycopy(LAST_CHUNK, 0, httpBody, webServerHeaderSize, LAST_CHUNK.length);
				bufferCount = (webServerHeaderSize + LAST_CHUNK.length);
				len = LAST_CHUNK.length;
				chunkSizeStartOffset = 0;
			}
		}

		// cut off the space of chunkSizeField.
		return (len - chunkSizeStartOffset);
	}

	protected void reset() throws IllegalStateException {
		// Also discards serialized headers; like resetContent it throws IllegalStateException once
		// committed.
		resetContent();
		headerCount = webServerHeaderSize;
	}

	protected void resetContent() throws IllegalStateException {
		// Buffered body may be discarded only before anything has reached the stream.
		if (committed) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
		}

		bufferCount = webServerHeaderSize + chunkSizeField.length;
		chunkSizeStartOffset = 0;
		contentCount = 0;
	}

	/**
	 * writeTrailers matches trailer names in lower case against this set and skips any match.
	 */
	private static final Set<String> disallowedTrailerFieldNames = new HashSet<String>();
	static {
		disallowedTrailerFieldNames.add("age");
		disallowedTrailerFieldNames.add("cache-control");
		disallowedTrailerFieldNames.add("content-length");
		disallowedTrailerFieldNames.add("content-encoding");
		disallowedTrailerFieldNames.add("content-range");
		disallowedTrailerFieldNames.add("content-type");
		disallowedTrailerFieldNames.add("date");
		disallowedTrailerFieldNames.add("expires");
		disallowedTrailerFieldNames.add("location");
		disallowedTrailerFieldNames.add("retry-after");
		disallowedTrailerFieldNames.add("trailer");
		disallowedTrailerFieldNames.add("transfer-encoding");
		disallowedTrailerFieldNames.add("vary");
		disallowedTrailerFieldNames.add("warning");
	}

	private boolean trailersExist() {
		HttpServletResponseImpl response = webServerOutputStream.response;
		// Trailers count only when the response supports them and the supplier yields a non-empty
		// map; the supplier is called again on each check.
		return (response.isTrailerFieldsSupported()
				&& response.getTrailerFields() != null
				&& response.getTrailerFields().get().size() > 0);
	}

	private void writeTrailers(Map<String, String> stringStringMap) throws IOException {
		Iterator<String> trailerNames = stringStringMap.keySet().iterator();
		// Emits the zero-size chunk line, each allowed trailer as name, colon, value and CRLF,
		// then a closing CRLF, and flushes out.
		out.write(LAST_CHUNK_SIZE);
		out.write(CRLF);
		while (trailerNames.hasNext()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String trailerName = trailerNames.next();
			if (disallowedTrailerFieldNames.contains(trailerName.toLowerCase())) {
				continue;
			}
			String trailerValue = stringStringMap.get(trailerName);
			baos.write((trailerName + ": " + trailerValue).getBytes());
			baos.write(CRLF);
			out.write(baos.toByteArray());
		}
		out.write(CRLF);
		out.flush();
	}
}
