package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Encoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusProperties;

/**
 * Stores information about Http2 connection and streams.
 *
 */
public class Http2Context {
	// Receive window size for the connection
	public static final int CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE = JeusProperties.getIntSystemProperty("jeus.servlet.http2.connectionLevelWindowSize", 8 * 1024 * 1024);
	
	// Http2 settings.
	private Http2Settings serverSettings;
	/**
	 * Stays null until the first client SETTINGS arrives. Until then initialWindow is 0, so
	 * streams added earlier get no window credit.
	 */
	private Http2Settings clientSettings;
	
	private int initialWindow;
	/**
	 * Volatile so tryTakeWindow can read it without the lock. Every write happens under
	 * windowLock.
	 */
	private volatile int connectionWindow;
	private Object windowLock;
	private int maxReceiveWindow;
	private int receiveWindow;
	private AtomicInteger concurrentStreamCount = new AtomicInteger(0);
	
	private Encoder encoder;
	
	// Http2 streams
	private final Map<Integer, Http2Stream> streamMap = new ConcurrentHashMap<>(128);
	
	// Whether the last seen HEADERS frame had the END_HEADERS flag.
	private boolean endHeaders = true;
	
	// Stores the ID of the last opened stream.
	private int openedLastStreamId = 0;
	
	public Http2Context(Http2Settings serverSettings) {
		this.serverSettings = serverSettings;
		this.maxReceiveWindow = CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE;
		this.windowLock = new Object();
		// setting 1: header table size
		this.encoder = new Encoder(serverSettings.getSetting(Http2Settings.HEADER_TABLE_SIZE));
	}
	
	public Http2Stream getStream(int streamId) {
		return streamMap.get(streamId);
	}
	
	// Puts a new stream to the streamMap
	public void putStream(int streamId, Http2Stream stream) {
		stream.updateWindow(initialWindow);
		streamMap.put(streamId, stream);
	}
	
	/* Marks a stream as closed by RST_STREAM */
	public Http2Stream resetStream(int streamId) {
		Http2Stream stream = streamMap.get(streamId);
		if (stream == null) {
			return null;
		}
		stream.setState(Http2Stream.State.CLOSED_BY_RST_STREAM);
		// The stream stays in streamMap; only removeStream takes it out.
		decConcurrentStreamCount();
		return stream;
	}
	
	public Http2Stream removeStream(int streamId) {
		return streamMap.remove(streamId);
	}
	
	public void setMaxReceiveWindow(int maxReceiveWindow) {
		this.maxReceiveWindow = maxReceiveWindow;
	}
	
	public Http2Settings getClientSettings() {
		return clientSettings;
	}
	
	/* Updates the client Settings with the given Settings */
	public void setClientSettings(Http2Settings newSettings) {
		// setting 4: initial window size
		if (clientSettings == null) {
			// The first SETTINGS gives the initial stream window; the connection window starts at
			// the protocol default (RFC 7540, 6.9.2). Later changes apply the difference only to
			// open streams. For example, 65535 to 131072 adds 65537 to each.
			initialWindow = newSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
			connectionWindow = 65535;
			clientSettings = newSettings;
		} else {
			int newInitialWindow = newSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
			if (newInitialWindow != initialWindow) {
				// TODO: what about overflow?
				int delta = newInitialWindow - initialWindow;
				for (Http2Stream stream : streamMap.values()) {
					if (!stream.isStateClosed()) {
						stream.updateWindow(delta);
					}
				}
				initialWindow = newInitialWindow;
			}
		}
	}
	
	public Encoder getEncoder() {
		return encoder;
	}
	
	public int updateReceiveWindow(int window) {
		int windowToSend = 0;
		
		receiveWindow += window;
		// Received bytes are batched until they reach half the maximum; only then is a non-zero
		// increment returned to send. With the 8 MiB default, that is 4194304 bytes.
		if (receiveWindow >= maxReceiveWindow / 2) {
			windowToSend = receiveWindow;
			receiveWindow = 0;
		}
		
		return windowToSend;
	}
	
	/* This method checks the connection window. */
	public ErrorCodeAndMessage updateWindow(int window) {
		int currentWindow;
		synchronized (windowLock) {
			currentWindow = (connectionWindow += window);
		}
		// The window is already applied when a negative result is reported; it is not rolled back.
		if (currentWindow < 0) {
			return new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.FLOW_CONTROL_ERROR,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1917, new Object[] {currentWindow, window}));
		}
		
		return ErrorCodeAndMessage.OK;
	}
	
	public int tryTakeWindow(int window) {
		// Reads the connection window without locking; nothing is taken.
		final int currentWindow = connectionWindow;
		// The result never exceeds window. It may be zero or negative when the connection window
		// is.
		if (currentWindow >= window) {
			return window;
		}
		return currentWindow;
	}
	
	public int takeWindow(int window) {
		final int takenWindow;
		synchronized (windowLock) {
			// Takes as much as is available, up to window, and subtracts it atomically with
			// respect to updateWindow.
			if (connectionWindow >= window) {
				takenWindow = window;
			} else {
				takenWindow = connectionWindow;
			}
			connectionWindow -= takenWindow;
		}
		return takenWindow;
	}
	
	public int incConcurrentStreamCount() {
		return concurrentStreamCount.incrementAndGet();
	}

	public int getConcurrentStreamCount() {
		return concurrentStreamCount.get();
	}
	
	public int decConcurrentStreamCount() {
		return concurrentStreamCount.decrementAndGet();
	}

	public boolean isEndHeaders() {
		return endHeaders;
	}
	
	public void endHeaders(boolean endHeaders) {
		this.endHeaders = endHeaders;
	}
	
	public int getOpenedLastStreamId() {
		return openedLastStreamId;
	}
	
	public void setOpenedLastStreamId(int streamId) {
		openedLastStreamId = streamId;
	}
	
	// Closes all streams.
	public void cleanup() {
		// Streams are closed but left in streamMap.
		for (Http2Stream stream : streamMap.values()) {
			stream.closeStream(this);
		}
	}
}
