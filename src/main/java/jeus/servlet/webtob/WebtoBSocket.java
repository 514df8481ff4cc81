/*
 * Wraps a socket connection together with its protocol state. A WJP object builds control messages
 * and supplies the header size and the server and routing names, and fields hold the connection
 * id, svri, push type and hthId. Input is read through one lazily created buffered wrapper. The
 * socket's lifecycle is tied to a Rent: returnToContainer hands the socket back with retrieve, and
 * close, while the socket is open, closes it and discards it. Shutdown, suspend and resume
 * requests are written and flushed directly, and a failure is reported as false.
 */
package jeus.servlet.webtob;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.Rent;

public class WebtoBSocket extends ServletSocket {
	private final WJP wjp;
	private int connectionId;//sid
	private int svri;
	private int pushType;
	private int hthId;

	/**
	 * Set once by setShutdownReason; nothing here clears it.
	 */
	private boolean shutdownReason;

	/**
	 * Set once by setUnRegister and read through getUnRegister; nothing here clears it.
	 */
	private boolean unRegister;

	/**
	 * Not final: setSocketRent can replace it, and returnToContainer and close act on whichever
	 * Rent is current.
	 */
	private Rent<WebtoBSocket> socketRent;

	private InputStream bufferedInputStream;

	public WebtoBSocket(Socket socket, ConnectionDescriptor connectionDescriptor, WJP wjp, Rent<WebtoBSocket> socketRent) {
		super(socket, connectionDescriptor);
		this.wjp = wjp;
		this.socketRent = socketRent;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The stream is wrapped once and reused, so bytes already buffered are not lost between
		// calls. If opening fails, the exception is passed to the caller, and the next call
		// tries again.
		if (bufferedInputStream == null) {
			bufferedInputStream = new BufferedInputStream(socket.getInputStream());
		}
		return bufferedInputStream;
	}

	public void setSocketRent(Rent<WebtoBSocket> socketRent) {
		this.socketRent = socketRent;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public void setSvri(int svri) {
		this.svri = svri;
	}

	public int getSvri() {
		return svri;
	}

	public boolean isSuspendSupported() {
		return true;
	}

	public boolean isLongTypeLengthSupported() {
		return true;
	}

	public boolean isQueueSizeRequestSupported() {
		return false;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public int getPushType() {
		return pushType;
	}

	public void setHthId(int hthId) {
		this.hthId = hthId;
	}

	public int getHthId() {
		return hthId;
	}

	public String getHost() {
		// Address text from getInetAddress; InternalClientId and toString pair it with getPort.
		return getInetAddress().getHostAddress();
	}

	@Override
	public int getPort() {
		return super.getPort();
	}

	public int getHeaderSize() {
		return wjp.headerSize();
	}

	public void setShutdownReason() {
		shutdownReason = true;
	}

	public boolean hasShutdownReason() {
		return shutdownReason;
	}
	
	public void setUnRegister() {
		unRegister = true;
	}

	public boolean getUnRegister() {
		return unRegister;
	}

	public WJP getWJP() {
		return wjp;
	}

	public String getServerName() {
		return wjp.getServerName();
	}

	public String getRoutingId() {
		return wjp.getRoutingId();
	}

	public String getRoutingName() {
		return wjp.getRoutingName();
	}

	/**
	 * No SSL context is provided for this socket type, so callers always get null.
	 */
	public SSLContext getSSLContext() {
		return null;
	}

	@Override
	public void setIdleTimeout(long timeout) {
		// noop.
	}

	@Override
	protected void returnToContainer() {
		socketRent.retrieve(this);
	}

	@Override
	public void close() throws IOException {
		// Once the socket is closed, further close calls neither close it again nor discard it
		// from the Rent a second time.
		if (!socket.isClosed()) {
			super.close();
			socketRent.discard(this);
		}
	}

	/**
	 * Writes and flushes the whole message on the socket's output stream; an IOException is logged
	 * with the current thread's name and turned into false.
	 */
	private boolean sendUrgentMessage(byte[] message) {
		try {
			OutputStream out = getOutputStream();
			out.write(message);
			out.flush();
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3169_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3169_LEVEL, JeusMessage_WebContainer2._3169, Thread.currentThread().getName(), e);
			}
			return false;
		}
		return true;
	}

	public boolean sendShutdownRequest() {
		byte[] shutdownRequest = wjp.shutdownRequest();
		return sendUrgentMessage(shutdownRequest);
	}

	public boolean sendSuspendRequest() {
		byte[] suspendRequest = wjp.suspendRequest();
		return sendUrgentMessage(suspendRequest);
	}

	public boolean sendResumeRequest() {
		byte[] resumeRequest = wjp.resumeRequest();
		return sendUrgentMessage(resumeRequest);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		WebtoBSocket that = (WebtoBSocket) o;
		// Sockets with the same connection id, svri and hthId are equal even when the underlying
		// sockets differ, so hash-based collections keep only one of them.
		return connectionId == that.connectionId && svri == that.svri && hthId == that.hthId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectionId, svri, hthId);
	}

	@Override
	public String toString() {
		return getHost() + ":" + getPort() + ", sid=" + getConnectionId();
	}
}
