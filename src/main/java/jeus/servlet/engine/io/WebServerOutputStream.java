package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusProperties;

public abstract class WebServerOutputStream extends ServletOutputStream {
	public static final ThreadLocal<ReusableResponseObjects> REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL = new ThreadLocal<ReusableResponseObjects>();

	public static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8 * 1024;
	
	/**
	 * True while a wrapper is forwarding the flush; see forceFlush.
	 */
	public static final ThreadLocal<Boolean> forwardFlushPhase = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			// The initial value is FALSE, so get() never returns null in forceFlush.
			return Boolean.FALSE;
		}
	};
	
	protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");
	
	protected final static String ACCEPT_ENCODING_HEADER_NAME = "accept-encoding";
	protected final static String CONTENT_ENCODING_HEADER_NAME = "content-encoding";
	protected final static String ACCEPT_ENCODING_GZIP = "gzip";

    static final int DEFAULT_HEADER_BUF_SIZE = 1024;

	protected final int timeout;

    protected final ServletSocket socket;

    private final boolean isTargetIntermediary;

	protected HttpServletRequestImpl request;
	protected HttpServletResponseImpl response;
	
	/**
	 * current protocol output adaptor
	 */
	protected ProtocolOutputAdaptor adaptor;
	
	/**
	 * outputstream to send data
	 */
	protected OutputStream out;
	
	/**
	 * contents-length방식으로만 data전송 지시 flag
	 */
	protected boolean forceUnlimitedBuffering;
	
	/**
	 * buffering상태 
	 */
	protected boolean bufferedMode;

	/** 
	 * response header data buffer 
	 */
	protected byte[] httpHeader;
	
	/** 
	 * response body data buffer 
	 */
	protected byte[] httpBody;
	
	/**
	 * response body buffer 사이즈   
	 */
	protected int bufsize;
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	// add this for gzip	
	protected int maxNonChunkedCompressionSize;
	
	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * urgent message send buffer 
	 */
	protected volatile byte[] urgentMessage;
	
	/**
	 * buffering, chunked, keep-alive 지원 버젼 output adaptor 
	 */
	protected BufferedOutputAdaptor bufferedAdaptor;
	
	/**
	 * chunking data전송 지원 output adaptor 
	 */
	protected ChunkedOutputAdaptor chunkedAdaptor;
	
	/**
	 * buffering방식 data전송 지원 output adaptor 
	 */
	protected UnlimitedlyBufferedOutputAdaptor unlimitedlyBufferedOutputAdaptor;
	
	/**
	 * Head 메소드 요청 지원 adaptor 
	 */
	protected HeadOutputAdaptor headAdaptor;
	
	/**
	 * Status 1.0 및 keep-alive 지원 안하는 경우 처리 adaptor 
	 */
	protected TCPOutputAdaptor tcpAdaptor;
	
	/**
	 * Ajp13 Output Adaptor
	 */
	protected Ajp13OutputAdaptor ajp13OutputAdaptor;
	
	/**
	 * Http/2 Stream 프로토콜 지원 adaptor 
	 */
	protected Http2StreamOutputAdaptor http2StreamAdaptor;
	
	/**
	 * compression stream(gzip)에 의한 데이터 전송 계산 처리 
	 */
	protected boolean isCompressionStream;

    /**
     * servlet 3.1 write listener wrapper(request thread에서 생성함).
     */
    WriteListenerWrapper writeListenerWrapper;

    boolean isWriteEventCallbackRegistered;

    /**
     * response body에서 String 내용중 Multi-byte를 처리하기 위해 사용되는 임시 Buffer
     */
    private char[] stringConversionBuffer;

    /**
     * servlet 에서 print로 String 기록시 사용되는 instance
     */
    private ServletOutputStreamWriter cwriter;

    private boolean finalFlush;

    private WriteEventListenerImpl writeEventListenerImpl;

    /**
     * 기본 생성자(only 응용경우).
     *
     * @param socket 응용 socket
     * @param bufsize buffer size
     * @param timeout write 시 지연시 socket time-out timer 설정 값
     * @param isTargetIntermediary If true, RequestDispatcher target is intermediary servlet
     * @throws IOException
     */
    protected WebServerOutputStream(ServletSocket socket, int bufsize, int timeout, boolean isTargetIntermediary) throws IOException {
        this.socket = socket;
        out = socket.getOutputStream();
		this.bufsize = bufsize;
		this.timeout = timeout;
        this.isTargetIntermediary = isTargetIntermediary;

		// Header and body buffers are allocated once per thread and reused by every later stream
		// on that thread. The bufsize given to later constructors is ignored here, and
		// forceUnlimitedBuffering is taken from the first stream created on the thread.
		ReusableResponseObjects reusableResponseObjects = REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.get();        
		
		if (reusableResponseObjects == null) {
			// Initialize

			int initBodyBufferSize;
			// A positive bufsize is raised to at least 1024 (bufsize 500 gives a 1024-byte body).
			// A bufsize of 0 gives 8192 bytes and forces unlimited buffering, and a negative
			// bufsize gives 8192 bytes.
			if (bufsize > 0) {
				initBodyBufferSize = bufsize;
				if (initBodyBufferSize < DEFAULT_HEADER_BUF_SIZE) {
					initBodyBufferSize = DEFAULT_HEADER_BUF_SIZE;
				}
			} else if (bufsize == 0) {
				initBodyBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
				forceUnlimitedBuffering = true;
			} else {
				initBodyBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
			}

			httpHeader = new byte[DEFAULT_HEADER_BUF_SIZE];
			httpBody = new byte[initBodyBufferSize];

			reusableResponseObjects = new ReusableResponseObjects(httpHeader, httpBody, forceUnlimitedBuffering);
			REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(reusableResponseObjects);
		} else {

			// Re-use.
			httpHeader = reusableResponseObjects.getHttpHeader();
			httpBody = reusableResponseObjects.getHttpBody();
			forceUnlimitedBuffering = reusableResponseObjects.isForceUnlimitedBuffering();
		}
	}
	
	/**
	 * 필요한 루틴에서 호출하여 여러 output adaptor를 생성한다.
	 */
	protected void initializeAdaptor() {
		// All adaptors share the same header and body arrays, so only one of them may be writing
		// at a time.
		chunkedAdaptor = new ChunkedOutputAdaptor(out, this, httpHeader, httpBody);
        bufferedAdaptor = new BufferedOutputAdaptor(out, this, httpHeader, httpBody, false);
		unlimitedlyBufferedOutputAdaptor = new UnlimitedlyBufferedOutputAdaptor(out, this, httpHeader, httpBody);
	}
	
	/**
	 * 급한 message출력 buffer 설정
	 * @param msg message
	 */
	public void setUrgentMessage(byte[] msg) {
		urgentMessage = msg;
	}
	
	/**
	 * 급한 message 전송 
	 */
	public void sendUrgentMessage() {
		// The fields are copied to locals because urgentMessage is volatile and can be replaced by
		// another thread between the check and the write.
		OutputStream out = this.out;
		byte[] msg = urgentMessage;
		if (msg != null && out != null) {
			try {
				out.write(msg);
				out.flush();

				// The message is cleared only after a successful write. After an IOException it
				// stays set and is sent again on the next call.
				urgentMessage = null;
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3169_LEVEL))
					logger.log(JeusMessage_WebContainer2._3169_LEVEL, JeusMessage_WebContainer2._3169, Thread.currentThread().getName(), ioe);
			}
		}
	}
	
	/**
	 * header 사이즈 재조정 
	 * @param newsize 새로운 사이즈
	 * @return buffer
	 */
	public byte[] resizeHttpHeader(int newsize) {
		httpHeader = new byte[newsize];
		return httpHeader;
	}
	
	/**
	 * 요청 및 응답 data 설정  
	 * @param request request 객체
	 * @param response response 객체
	 */
	public void setRequestAndResponse(HttpServletRequestImpl request, HttpServletResponseImpl response) {
		this.request = request;
		this.response = response;
	}
	
	/**
	 * 요청/응답 상태에 맞는 blocking output adaptor를 선택한다.
	 * 
	 * @return true, if the body buffer is changed
	 */
	protected boolean selectBlockingOutputAdaptor() {
	    // The adaptor is chosen only once, at the first write, flush or listener registration.
	    // Headers such as content length that are set after that point no longer affect how the
	    // body is framed. A false return means nothing changed.
	    if (adaptor != null) {
	        return false;
        }

		if (isCompressionStream) {
			long contentLength = response.getContentLengthLong();
			// A compressed body is fully buffered only when its declared length is known and below
			// maxNonChunkedCompressionSize. An unknown length (-1), a zero length or a larger
			// length goes out chunked.
			if (contentLength > 0 && contentLength < maxNonChunkedCompressionSize) {
				adaptor = unlimitedlyBufferedOutputAdaptor;
				bufferedMode = false;
			} else {
				adaptor = chunkedAdaptor;
				bufferedMode = true;
			}

			adaptor.setBodyBuffer(httpBody);
			adaptor.setOutputStream(out);
			
			return true;
		} else {
			
			String method = request.getMethod();
			long contentLength = response.getContentLengthLong();
			ProtocolVersion protocolVersion = request.getProtocolVersion();

			if (protocolVersion == ProtocolVersion.HTTP20) {
                if (http2StreamAdaptor == null) {
                    http2StreamAdaptor = new Http2StreamOutputAdaptor(out, this, httpHeader, httpBody);
                }
                adaptor = http2StreamAdaptor;
                bufferedMode = true;
				// A content length of -1 means no length was set, so no limit is given to the
				// HTTP/2 adaptor.
				if (contentLength != -1L) {
					adaptor.setMaxContentLength(contentLength);
				}
			} else if (method == null) {
				// With no request method, the whole body is buffered.
				adaptor = unlimitedlyBufferedOutputAdaptor;
				bufferedMode = false;

			} else if (method.equalsIgnoreCase("HEAD")) {
				// HEAD 요청

				if (headAdaptor == null)
					headAdaptor = new HeadOutputAdaptor(out, this, httpHeader, httpBody);

				adaptor = headAdaptor;
				bufferedMode = false;

			} else {

				switch (protocolVersion) {

					case HTTP09:
					case EMPTY:
						// HTTP 0.9 및 버젼 없음은 TCP 방식으로 처리함
						if (tcpAdaptor == null) {
							tcpAdaptor = new TCPOutputAdaptor(out, this, httpHeader, httpBody, false);
						}

						adaptor = tcpAdaptor;
						bufferedMode = false;
						break;

					default:
						if (forceUnlimitedBuffering) {
							// 무제한 buffering 방식
							adaptor = unlimitedlyBufferedOutputAdaptor;
							bufferedMode = false;

						} else if (contentLength != -1) {
							// 길이 설정으로 즉시 출력 가능 방식
							
							WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();

							// With a known length, HTTP/1.1 may still be forced to chunked by a
							// property. In that case the declared length is not passed to the
							// adaptor.
							if (protocolVersion == ProtocolVersion.HTTP11
									&& prop.FORCE_CHUNKED_RESPONSE.value) {
								adaptor = chunkedAdaptor;
								bufferedMode = true;
							} else {

								adaptor = bufferedAdaptor;
								bufferedMode = true;
								adaptor.setMaxContentLength(contentLength);
							}

						} else {

							// 버젼별 처리 방법 설정
							if (protocolVersion == ProtocolVersion.HTTP10) {
								// HTTP1.0
					            WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
					            // HTTP/1.0 with no length cannot use chunking. Buffering
					            // everything lets a Content-Length be sent when
					            // ENSURE_CONTENT_LENGTH is set.
					            if (props.ENSURE_CONTENT_LENGTH.value) {
									adaptor = unlimitedlyBufferedOutputAdaptor;
									bufferedMode = false;
								} else {
									adaptor = bufferedAdaptor; // chunking 지원 안함
									bufferedMode = true;
								}


							} else if (hasNoContentStatus()) {
								adaptor = bufferedAdaptor;
								bufferedMode = true;

							} else {
								// HTTP1.1
								adaptor = chunkedAdaptor;
								bufferedMode = true;
							}
						}
						break;
				}
			}

			// The shared adaptors are created by initializeAdaptor(), which must run before the
			// first write, or adaptor may be null here.
			assert adaptor != null;
			
			prepareAdaptorMembers();
			
			return true;
		}

	}

	protected final void prepareAdaptorMembers() {
		// set output stream and body buffer on the selected adaptor.
		adaptor.setBodyBuffer(httpBody);
		adaptor.setOutputStream(out);
	}

    boolean hasNoContentStatus() {
        // While a connection is upgrading or upgraded, the status is never treated as bodiless.
        if (!socket.isUpgrading() && !socket.isUpgraded()) {
			int statusCode = response.getStatus();

			// 1xx, 204, 205, 304 responses carry no message body
			return statusCode < 200 || statusCode == 204 || statusCode == 205
					|| statusCode == 304;
		}
		return false;
	}
	
	/**
	 * 전송 contents 개수 조회 
	 */
	public long getContentCount() {
		if (adaptor != null)
			return adaptor.getContentCount();
		else
			return 0L;
	}
	
	/**
	 * buffer 사이즈 설정 
	 * @return buffer 사이즈 
	 */
	public int getBufferSize() {
		// 내부적으로 adaptor.bodyBuffer를 참조하고 있으므로 반드시 adaptor의 내용을 참조해야 한다
		if (adaptor != null)
			return adaptor.getBufferSize();
		else
			return httpBody.length;
	}
	
	/**
	 * buffer 사이즈 설정 
	 * @param size buffer 사이즈
	 * @throws IllegalStateException 예외
	 */
	public void setBufferSize(int size) throws IllegalStateException {

		WebProperties properties = PropertyUtil.getContainerProperties();
		// When the property is set, a non-empty adaptor is rejected even for sizes that would be
		// ignored below.
		if (properties.CHECK_ADAPTOR_SET_BEFORE_SETTING_BUFFER.value) {
			if (adaptor != null && adaptor.isEmpty() == false)
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3425));
		}

		// Outside DVT mode, a request for a smaller or equal size is ignored, so the buffer never
		// shrinks.
		if (!JeusProperties.DVT_ENABLED) {
			if (size <= httpBody.length)
				return;
		}

		if (adaptor != null && adaptor.isEmpty() == false)
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3425));

		// A size of 0 only changes framing if it comes before the adaptor is chosen. The existing
		// body buffer is kept.
		if (size == 0) {
			// JSP case
			forceUnlimitedBuffering = true;
		} else {
			// The size is rounded up to a multiple of 8192, so 10000 becomes 16384 and 8192 stays
			// 8192.
			size = roundup8k(size);
			httpBody = new byte[size];

			if (adaptor != null) { 
				// An adaptor that is already selected holds its own reference to the body buffer,
				// so it must be handed the new array.
				adaptor.setBodyBuffer(httpBody);
			}
		}
	}

	private int roundup8k(int size) {
		final int EIGHT_KILO = 8 * 1024;
		if (size % EIGHT_KILO != 0) {
			size = ((size / EIGHT_KILO) + 1) * EIGHT_KILO;
		}
		return size;
	}
	
	/**
	 * 응답 정보 설정 
	 * @return 응답 정보 전송 outputstream
	 * @throws IOException
	 */
	public ResponseInfo getResponseInfo() throws IOException {
		ResponseInfo responseInfo = new ResponseInfo(request, response);
		responseInfo.addDateHeader().addServerHeader().addConnectionHeader(socket.isKeepAlive());
		
		return responseInfo;
	}
	
	/**
	 * 출력 버퍼에 기록(1byte)
	 * @param b byte1
	 * @throws IOException 예외
	 */
	public void write(int b) throws IOException {
		selectBlockingOutputAdaptor();
		adaptor.write(b);
	}
	
	/**
	 * 출력 버퍼에 기록(byte 배열)
	 * @param b 바이트 배열
	 * @throws IOException 예외
	 */
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}
	
	/**
	 * 출력 버퍼에 기록(byte 배열: offset, len지정)
	 * @param b byte 배열
	 * @param off offset
	 * @param len 설정 길이
	 * @throws IOException 예외
	 */
	public void write(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		
		// The off + len < 0 test catches int overflow. A zero length returns before an adaptor is
		// chosen, so an empty write does not fix the framing mode.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return;
		
		selectBlockingOutputAdaptor();
		adaptor.write(b, off, len);
	}
	
	/**
	 * Char[] 방식 정보 기록
	 * @param cbuf char[] 내용
	 * @param off offset
	 * @param len 길이
	 * @param ctb ctb
	 * @throws IOException 예외
	 */
	protected void write(char[] cbuf, int off, int len, CharsetEncoder ctb) throws IOException {
		selectBlockingOutputAdaptor();
		adaptor.writeStringBlocking(cbuf, off, len, ctb);
	}

    public void setCharWriter(ServletOutputStreamWriter cwriter) {
        this.cwriter = cwriter;
    }

    public void print(String s) throws IOException {
        // A null string prints as "null", as PrintStream does. The writer is flushed into this
        // stream on every call.
        if (s == null)
            s = "null";
        cwriter.write(s);
        cwriter.flushBuffer();
    }
	
	/**
	 * flush 요청 처리  
	 * @throws IOException 예외
	 */
	public void flush() throws IOException {
		selectBlockingOutputAdaptor();

		adaptor.flush(true, false);
	}

	/**
	 * OutputStreamWrapper를 위해 사용하는 flush method
	 * @throws IOException 예외
	 */
	public final void forceFlush() throws IOException {
		selectBlockingOutputAdaptor();

		// forwardFlushPhase is true means the wrapper flushes content.
		adaptor.flush(forwardFlushPhase.get() == false, false);
	}

    public final boolean finalFlush() throws IOException {
        // The final flush runs at most once until unclose() resets the flag. Later calls return
        // true without touching the adaptor.
        if (finalFlush) {
            return true;
        } else {
            finalFlush = true;
        }

        selectBlockingOutputAdaptor();

        beforeFinalFlush();

        return adaptor.flush(true, true);
    }

    protected void beforeFinalFlush() {
    }

    /**
	 * 이미 응답한 상태인지 확인 
	 * @return true:commit상태
	 */
	public boolean isCommitted() {
		return adaptor != null && adaptor.isCommitted();
	}
	
	/**
	 * 모두 reset 한다. 
	 * @throws IllegalStateException 예외
	 */
	public void reset() throws IllegalStateException {
		if (adaptor != null)
			adaptor.reset();
	}

    /**
     * Callback method implementation of {@link javax.servlet.ServletResponse#resetBuffer()}
     *
     * @throws IllegalStateException
     * @see javax.servlet.ServletResponse#resetBuffer()
     */
    public void resetContent() throws IllegalStateException {
        if (adaptor != null)
            adaptor.resetContent();
    }

    /**
	 * 출력 소켓과 연결 해지한다. 
	 */
	public void finish() {
		// Any pending urgent message goes out before the connection is finished or upgraded.
		sendUrgentMessage();

		if(socket.isUpgradeRequested()) {
		    // On protocol upgrade the buffered adaptor is switched to the new stream and becomes
		    // current. Keep-alive connections are left open here.
		    bufferedAdaptor.upgrade(out);
		    adaptor = bufferedAdaptor;
		    bufferedMode = true;
        } else if (!socket.isKeepAlive()) {
            webServerFinish();
        }
	}
	
	public void close() throws IOException {
		if (adaptor != null) {
            WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
            // Unless writing after a forward is allowed, closing commits the whole response before
            // the buffer is closed.
            if (!props.ALLOW_RESPONSE_WRITE_AFTER_FORWARD.value) {
                finalFlush();
            }
			adaptor.closeBuffer();
		}
	}

    /**
     * After <code>closeBuffer</code> is called, flush method is allowed.
     */
    public void unclose() {
        // This reopens the buffer and allows another final flush after close().
        if (adaptor != null) {
            adaptor.uncloseBuffer();
        }
        finalFlush = false;
    }
	
	public abstract int getWebServerHeaderSize();
	public abstract void setWebServerHeader(boolean isKeepAlive, int contentLength, int statusCode, byte[] statusText);
	
	/**
	 * 해당 web server별 stream 종료 작업 처리
	 */
	protected abstract void webServerFinish();
	
	/**
	 * request 객체 조회
	 * @return request 객체
	 */
	public HttpServletRequestImpl getRequest() {
		return request;
	}

    /**
     * 필요하다면 생성한다
     *
     * @return stringConversionBuffer 용 버퍼
     */
    protected final char[] getStringConversionBuffer() {
        // The buffer is created on first use and holds 8192 chars.
        if (stringConversionBuffer == null) {
            stringConversionBuffer = new char[DEFAULT_OUTPUT_BUFFER_SIZE];
        }
        return stringConversionBuffer;
    }

    /**
     * WebSocket protocol 지원용 송신 이벤트 등록 메소드.
     *
     * @param callback WebSocket stack에서 구현한 callback listener
     * @throws IOException
     * @see ListenerOutputStream
     */
    public void registerWriteEventCallback(WriteEventCallback callback) throws IOException {
        if (callback == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3487));
        }
        if (writeListenerWrapper != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3490));
        }

        ServletSocket servletSocket = request.getSocket();
        if (!servletSocket.isSupportServletNIO()) {
            // AIO등은 가능하지 않다
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3443));
        }

        // asyncStarted일 때만 호출 가능하다.
        if (!servletSocket.isAsyncStarted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3488));
        }

        if (response.isUsingWriter()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3439));
        }

        String currentAdaptorString;
        if (adaptor == null) {
            // The adaptor is selected only to learn the mode and its name, then cleared. This lets
            // the real choice happen at the first write, when the final content length is known.
            selectBlockingOutputAdaptor();
            currentAdaptorString = adaptor.toString();
            // buffer내용이 기록되지 않은 상태에서 바로 호출하면 buffered 모드로
            // 설정한다.
            // 하지만 최종 전송되는 body의 용량에 따라서 chunked 사용 등이 결정될 수 있으므로
            // null 처리를 하여, commit이 발생되도록 한다.
            adaptor = null;
        } else {
            currentAdaptorString = adaptor.toString();
        }
        // Non-blocking output requires a streaming adaptor (bufferedMode true). HEAD, HTTP/0.9,
        // unlimited-buffering and compressed fully buffered responses are rejected here.
        if (bufferedMode == false) { // 외부에서 buffer mode를 지정한 경우를 위해 추가
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3449, new Object[]{currentAdaptorString}));
        }

        // ////////////////////////////////////////////////////////////////////////////////////
        try {

            if (writeEventListenerImpl == null) {
                writeEventListenerImpl = new WriteEventListenerImpl();
            }
            // Only a ListenerSocket is expected here, since the stream handler is taken from that
            // type.
            NIOStreamHandler streamHandler = ((ListenerSocket)socket).getStreamHandler();
            writeEventListenerImpl.addListener(callback);

            // An already installed handler listener is kept. The new callback is only queued.
            if (streamHandler.getWriteEventListener() == null) {
                streamHandler.setWriteEventListener(writeEventListenerImpl);
            }   
            
            isWriteEventCallbackRegistered = true;
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3489_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3489_LEVEL, JeusMessage_WebContainer2._3489, request.getRequestURI(), e);
            }

            if (writeEventListenerImpl != null) {
                writeEventListenerImpl = null;
            }
            bufferedMode = false;
            isWriteEventCallbackRegistered = false;
            throw e;
        }

    }

    private class WriteEventListenerImpl implements WriteEventListener {
        private ConcurrentLinkedQueue<WriteEventCallback> callbacks;

        public WriteEventListenerImpl() {
            callbacks = new ConcurrentLinkedQueue<WriteEventCallback>();
        }

        public void onWriteAvailable(NIOStreamHandler handler) throws IOException {
            if (!callbacks.isEmpty()) {
                // Only one queued callback runs per write-available event, and its output is
                // flushed before the next event is awaited.
                WriteEventCallback listener = callbacks.poll();
                listener.onWriteAvailable();
                WebServerOutputStream.this.flush();    // flush after each callback
            }

            // The handler is registered again while callbacks remain queued, so each pending
            // callback gets its own event.
            if (!callbacks.isEmpty()) {
                handler.setWriteEventListener(this);
            }
        }

        public void addListener(WriteEventCallback listener) throws IOException {
            callbacks.offer(listener);
        }

    }


	public boolean isReady() {
		// nio stream handler에서 지원
		if (writeListenerWrapper==null) {
			return false;
		}
    	
    	return socket.checkWriteAvailable();
	}
	
    public void setWriteListener(WriteListener writeListener) {
        if (writeListener == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3437));
        }

        if (isWriteEventCallbackRegistered) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3490));
        }

        ServletSocket servletSocket = request.getSocket();
        if (!servletSocket.isSupportServletNIO()) {
            // AIO등은 가능하지 않다
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3443));
        }

        if (writeListenerWrapper != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3442));
        }

        // asyncStarted일 때만 호출 가능하다.
        // upgrade 호출 된 경우에도 호출 가능하다
        if (!servletSocket.isAsyncStarted() && !servletSocket.isUpgrading()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3445));
        }

        if (response.isUsingWriter()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3439));
        }

        String currentAdaptorString;
        if (adaptor == null) {
            // The adaptor is selected only to learn the mode and its name, then cleared. This lets
            // the real choice happen at the first write, when the final content length is known.
            selectBlockingOutputAdaptor();
            currentAdaptorString = adaptor.toString();
            // buffer내용이 기록되지 않은 상태에서 바로 호출하면 buffered 모드로
            // 설정한다.
            // 하지만 최종 전송되는 body의 용량에 따라서 chunked 사용 등이 결정될 수 있으므로
            // null 처리를 하여, commit이 발생되도록 한다.
            adaptor = null;
        } else {
            currentAdaptorString = adaptor.toString();
        }
        // Non-blocking output requires a streaming adaptor (bufferedMode true). HEAD, HTTP/0.9,
        // unlimited-buffering and compressed fully buffered responses are rejected here.
        if (bufferedMode == false) { // 외부에서 buffer mode를 지정한 경우를 위해 추가
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3449, new Object[]{currentAdaptorString}));
        }

        Context context = request.getContext();
        ContextLoader contextLoader = context.getContextLoader();
        Executor executor = context.getAsyncBackgroundProcessorPool();
        writeListenerWrapper = new WriteListenerWrapper(writeListener, executor, contextLoader);

        // ////////////////////////////////////////////////////////////////////////////////////
        try {
            socket.setWriteListenerWrapper(writeListenerWrapper);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3436_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3436_LEVEL, JeusMessage_WebContainer2._3436, request.getRequestURI(), writeListener.getClass(), e);
            }
            // revert resulting state
            writeListenerWrapper = null;
            bufferedMode = false;
            writeListener.onError(e);
        }


    }

    public boolean isNonblockingMode() {
        // see WriteListenerWrapper implementation
        return writeListenerWrapper != null || isWriteEventCallbackRegistered;
    }

    public void setRequestProcessor(RequestProcessor requestProcessor) {
        // do nothing by default.
    }

    public boolean isTargetIntermediary()
    {
        return isTargetIntermediary;
    }

    public void waitWriteEvent(int timeout) throws IOException
    {
        // The output stream must be a ListenerOutputStream, since the stream handler is taken from
        // it.
        NIOStreamHandler streamHandler = ((ListenerOutputStream) out).getStreamHandler();

        WriteEventCompletionHandler writeEventCompletionHandler = new WriteEventCompletionHandler();
        writeEventCompletionHandler.waitWriteEvent(streamHandler, timeout);

        Throwable reason = writeEventCompletionHandler.getReason();
        // A non-IOException failure is wrapped so callers only have to handle IOException.
        if (reason != null) {
            if (reason instanceof IOException)
                throw (IOException) reason;
            else
                throw new IOException(reason);
        }
    }

    private static class WriteEventCompletionHandler implements CompletionHandler<Void> {
        private final Object lock = new Object();
        private Throwable reason;

        @Override
        public void completed(Void result) {
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void failed(Throwable reason) {
            synchronized (lock) {
                this.reason = reason;
                lock.notify();
            }
        }

        public Throwable getReason() {
            return reason;
        }

        /**
         * CompletionHandler를 감싸서 동기적으로 처리하는 메소드.
         *
         * @param streamHandler
         * @param timeout
         * @throws IOException
         */
        public void waitWriteEvent(NIOStreamHandler streamHandler, int timeout) throws IOException {
            // The asynchronous write is issued while holding the lock, so the completion callback
            // cannot notify before this thread is waiting.
            synchronized (lock) {
                streamHandler.writeAsynchronously(ZERO_BYTE_BUFFER, timeout, this);
                try {
                    // lock을 이용해 대기한다.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    // 대기 중 인터럽트됨
                    // timeout 설정값을 제공한다
                    throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3182, new Object[]{Integer.valueOf(timeout)}), e);
                }
            }
        }

    }

    /**
     * This zero-length buffer is shared by all waits. It carries no data and is written only to be
     * told when the socket can take more output.
     */
    private static final ByteBuffer[] ZERO_BYTE_BUFFER = new ByteBuffer[]{ByteBuffer.allocate(0)};

}
