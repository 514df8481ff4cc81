// Stand-in for the host server's pipe socket to the front web server: a Socket over a Unix domain socket channel.
package jeus.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class WebtoBDomainSocket extends Socket {
	private final String path;
	private final int hthPort;
	private final int hthId;
	private SocketChannel channel;
	private volatile int soTimeout;
	private InputStream in;
	private OutputStream out;

	public WebtoBDomainSocket(String path, int hthPort, int hthId) {
		this.path = path;
		this.hthPort = hthPort;
		this.hthId = hthId;
	}

	/** Connects to the socket file at the path; blocking waits for the connection to complete. */
	public synchronized void connect(boolean blocking) throws IOException {
		SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			ch.configureBlocking(true);
			ch.connect(UnixDomainSocketAddress.of(path));
			ch.configureBlocking(false);
		} catch (IOException e) {
			ch.close();
			throw e;
		}
		channel = ch;
		in = new ChannelInput();
		out = new ChannelOutput();
	}

	private SocketChannel channel() throws SocketException {
		if (channel == null) {
			throw new SocketException("Socket is not connected");
		}
		if (!channel.isOpen()) {
			throw new SocketException("Socket is closed");
		}
		return channel;
	}

	/** Waits until the channel is ready for op, at most the read timeout for reads. */
	private void await(int op, int timeout) throws IOException {
		try (Selector selector = Selector.open()) {
			channel().register(selector, op);
			if (selector.select(timeout) == 0 && timeout > 0) {
				throw new SocketTimeoutException("Read timed out");
			}
		}
	}

	private class ChannelInput extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
			int n;
			while ((n = channel().read(buffer)) == 0) {
				await(SelectionKey.OP_READ, soTimeout);
			}
			return n;
		}

		@Override
		public void close() throws IOException {
			WebtoBDomainSocket.this.close();
		}
	}

	private class ChannelOutput extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
			while (buffer.hasRemaining()) {
				if (channel().write(buffer) == 0) {
					await(SelectionKey.OP_WRITE, 0);
				}
			}
		}

		@Override
		public void close() throws IOException {
			WebtoBDomainSocket.this.close();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		channel();
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		channel();
		return out;
	}

	/**
	 * A negative timeout is stored here without any check, unlike java.net.Socket, which throws
	 * IllegalArgumentException for it.
	 */
	@Override
	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	/**
	 * Returns the stored value even after the socket is closed, unlike java.net.Socket, which
	 * throws SocketException once closed.
	 */
	@Override
	public int getSoTimeout() {
		return soTimeout;
	}

	/** No Nagle on a local pipe: nothing to set. */
	@Override
	public void setTcpNoDelay(boolean on) {
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		return option(StandardSocketOptions.SO_SNDBUF, null);
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		option(StandardSocketOptions.SO_SNDBUF, size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		return option(StandardSocketOptions.SO_RCVBUF, null);
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		option(StandardSocketOptions.SO_RCVBUF, size);
	}

	private int option(java.net.SocketOption<Integer> name, Integer value) throws SocketException {
		try {
			if (value != null) {
				channel().setOption(name, value);
			}
			return channel().getOption(name);
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			throw new SocketException(e.toString());
		}
	}

	@Override
	public boolean isConnected() {
		return channel != null;
	}

	@Override
	public boolean isClosed() {
		return super.isClosed() || (channel != null && !channel.isOpen());
	}

	@Override
	public synchronized void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
		super.close();
	}

	@Override
	public String toString() {
		return "WebtoBDomainSocket[path=" + path + ", hthPort=" + hthPort + ", hthId=" + hthId + "]";
	}
}
