// Stand-in for the front web server that webtob-connectors register with over WJP v1 and v2: it takes HTTP/1.1 clients and relays their requests to the registered engine connections.
package frontserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import relay.Acceptor;

/**
 * Engine connections come in on the WJP port and register. v1: 96-byte headers of big-endian ints
 * (0 magic 9999, 4 sequence, 16 type, 20 status or svri, 24 client id, 32 content length, 84 size
 * of what follows); registration 101 is answered 1101 with the svri. v2: 12-byte headers (short
 * magic 5678, version 2, an info byte holding the type in its low bits, 0x80 last and 0x40 close
 * the client, the int size of what follows); registration type 1 is answered type 1 with the svri
 * attribute. A client's request on the HTTP port goes to an idle registered connection: v1 as one
 * type 301 message of length-prefixed M, R, P, H, E and S records, "0000" and the body; v2 as a
 * type 4 message with the length of its request part, method, protocol, URI, attributes and
 * headers, last unless the body follows in a type 5 message. The answer packets (v1 5301 more,
 * 5302 end, 2301 end and close, 1301 whole; v2 8 with the response attributes first, then 9) carry
 * the HTTP bytes that go back to the client. An engine's shutdown request met while relaying is
 * answered with the unregister reply.
 */
public class FrontWebServer extends Acceptor {
	private final ServerSocket wjp, http;
	private final BlockingQueue<Connection> idle = new LinkedBlockingQueue<>();
	private final AtomicInteger ids = new AtomicInteger(1);

	private record Connection(Socket socket, DataInputStream in, boolean v2) {
	}

	public FrontWebServer(int wjpPort, int httpPort) throws IOException {
		super("front-web-server");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		wjp = new ServerSocket(wjpPort, 50, loopback);
		http = new ServerSocket(httpPort, 50, loopback);
		accept(wjp, this::register);
		accept(http, this::relay);
	}

	/** Arguments: the WJP port and the HTTP port (0 or none: free ports). */
	public static void main(String[] args) throws Exception {
		FrontWebServer server = new FrontWebServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("wjp " + server.getWjpPort() + " http " + server.getHttpPort());
		Thread.currentThread().join();
	}

	public int getWjpPort() {
		return wjp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getLocalPort();
	}

	private void register(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		int magic = in.readUnsignedShort();
		boolean v2 = magic == 5678;
		byte[] header = new byte[v2 ? 12 : 96];
		in.readFully(header, 2, header.length - 2);
		ByteBuffer h = ByteBuffer.wrap(header);
		if (v2 ? header[2] != 2 || (header[3] & 15) != 1 : h.getInt(0) != 9999 || h.getInt(16) != 101) {
			throw new IOException("not a registration");
		}
		in.readFully(new byte[h.getInt(v2 ? 4 : 84)]);
		int svri = ids.getAndIncrement();
		byte[] reply = v2 ? ByteBuffer.allocate(20).putShort((short) 5678).put((byte) 2).put((byte) 1).putInt(8).putInt(0)
				.putShort((short) 1).put((byte) 5).put((byte) 3).putInt(svri).array()
				: h.putInt(16, 1101).putInt(20, svri).putInt(84, 0).array();
		write(socket.getOutputStream(), reply);
		idle.add(new Connection(socket, in, v2));
	}

	private void relay(Socket client) throws IOException, InterruptedException {
		InputStream in = new BufferedInputStream(client.getInputStream());
		int clientId = ids.getAndIncrement();
		for (int seq = 1;; seq++) {
			String line = readLine(in);
			if (line == null) {
				return;
			}
			String[] request = line.split(" ", 3);
			List<String[]> headers = new ArrayList<>();
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int colon = h.indexOf(':');
				headers.add(new String[] { h.substring(0, colon).trim(), h.substring(colon + 1).trim() });
			}
			byte[] body = body(in, headers);
			Boolean close;
			do {
				Connection connection = take();
				try {
					close = answer(connection, message(connection.v2, client, clientId, seq, request, headers, body), client.getOutputStream());
				} catch (IOException e) {
					close(connection.socket);
					throw e;
				}
				if (close == null || connection.socket.isOutputShutdown()) {
					close(connection.socket);
				} else {
					idle.add(connection);
				}
			} while (close == null);
			String connectionHeader = header(headers, "Connection");
			if (close || "close".equalsIgnoreCase(connectionHeader)
					|| "HTTP/1.0".equals(request[2]) && !"keep-alive".equalsIgnoreCase(connectionHeader)) {
				client.close();
				return;
			}
		}
	}

	/** The request as one WJP message of the connection's version, its WJP header(s) included. */
	private byte[] message(boolean v2, Socket client, int clientId, int seq, String[] request, List<String[]> headers, byte[] body)
			throws IOException {
		String[] target = request[1].split("\\?", 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream message = new DataOutputStream(bytes);
		String remote = client.getInetAddress().getHostAddress(), local = client.getLocalAddress().getHostAddress();
		if (v2) {
			string(message, request[0], true);
			string(message, request[2], true);
			string(message, target[0], false);
			message.writeShort(target.length > 1 ? 9 : 8);
			message.write(new byte[] { 1, 3 });
			message.writeInt(clientId);
			message.write(new byte[] { 2, 3 });
			message.writeInt(seq);
			attribute(message, 3, remote);
			message.write(new byte[] { 4, 3 });
			message.writeInt(client.getPort());
			attribute(message, 6, local);
			message.write(new byte[] { 7, 3 });
			message.writeInt(http.getLocalPort());
			attribute(message, 8, "http");
			message.write(new byte[] { 11, 4 });
			message.writeLong(body.length);
			if (target.length > 1) {
				attribute(message, 12, target[1]);
			}
			message.writeShort(headers.size());
			for (String[] h : headers) {
				string(message, h[0], true);
				string(message, h[1], false);
			}
		} else {
			record(message, 'M', request[0]);
			record(message, 'R', request[1]);
			record(message, 'P', request[2]);
			for (String[] h : headers) {
				record(message, 'H', h[0] + "\t" + h[1]);
			}
			record(message, 'E', "REMOTE_ADDR\t" + remote);
			record(message, 'E', "REMOTE_PORT\t" + client.getPort());
			record(message, 'E', "SERVER_PORT\t" + http.getLocalPort());
			record(message, 'E', "REQUEST_SCHEME\thttp");
			record(message, 'S', local);
			message.writeBytes("0000");
		}
		byte[] part = bytes.toByteArray();
		ByteBuffer whole = ByteBuffer.allocate((v2 ? 16 : 96) + part.length + (v2 && body.length > 0 ? 12 : 0) + body.length);
		if (v2) {
			whole.putShort((short) 5678).put((byte) 2).put((byte) (body.length > 0 ? 4 : 0x84)).putInt(4 + part.length).putInt(0).putInt(part.length).put(part);
			if (body.length > 0) {
				whole.putShort((short) 5678).put((byte) 2).put((byte) 0x85).putInt(body.length).putInt(0);
			}
		} else {
			whole.putInt(0, 9999).putInt(4, seq).putInt(16, 301).putInt(24, clientId).putInt(32, body.length)
					.putInt(84, part.length + body.length).position(96);
			whole.put(part);
		}
		return whole.put(body).array();
	}

	private Connection take() throws IOException, InterruptedException {
		while (true) {
			Connection connection = idle.poll(10, TimeUnit.SECONDS);
			if (connection == null) {
				throw new IOException("no engine connection");
			}
			if (usable(connection)) {
				return connection;
			}
		}
	}

	/** An idle engine connection has nothing to read; one that the engine closed or unregisters is dropped. */
	private static boolean usable(Connection connection) {
		try {
			connection.socket.setSoTimeout(1);
			connection.in.mark(1);
			connection.in.read();
		} catch (SocketTimeoutException e) {
			try {
				connection.in.reset();
				connection.socket.setSoTimeout(0);
				return true;
			} catch (IOException closed) {
				// dropped below
			}
		} catch (IOException e) {
			// dropped below
		}
		close(connection.socket);
		return false;
	}

	/**
	 * Sends the request and relays the answer packets to the client: true when the engine asks to
	 * close the client, null when the engine connection ended before answering (another one may
	 * take the request).
	 */
	private static Boolean answer(Connection connection, byte[] message, OutputStream client) throws IOException {
		boolean v2 = connection.v2, first = true;
		try {
			write(connection.socket.getOutputStream(), message);
		} catch (IOException e) {
			return null;
		}
		while (true) {
			byte[] header = new byte[v2 ? 12 : 96];
			try {
				connection.in.readFully(header);
			} catch (IOException e) {
				if (first) {
					return null;
				}
				throw e;
			}
			ByteBuffer h = ByteBuffer.wrap(header);
			int type = v2 ? header[3] & 15 : h.getInt(16);
			byte[] payload = new byte[v2 && type == 0 ? h.getShort(6) & 0xffff : h.getInt(v2 ? 4 : 84)];
			connection.in.readFully(payload);
			if (v2 ? type == 0 && header[4] == 4 : type == 105) {
				// the engine unregisters: answer the unregister reply and take the connection out of use
				byte[] reply = v2 ? new byte[] { 0x16, 0x2E, 2, 0, 5, 0, 0, 0, 0, 0, 0, 0 } : h.putInt(16, 1105).array();
				write(connection.socket.getOutputStream(), reply);
				connection.socket.shutdownOutput();
				continue;
			}
			if (v2 ? type != 8 && type != 9 : type != 1301 && type != 2301 && type != 5301 && type != 5302) {
				throw new IOException("unexpected message " + type);
			}
			int skip = v2 && type == 8 ? 2 + ((payload[0] & 0xff) << 8 | payload[1] & 0xff) : 0;
			client.write(payload, skip, payload.length - skip);
			client.flush();
			first = false;
			if (v2 ? (header[3] & 0x80) != 0 : type != 5301) {
				return v2 ? (header[3] & 0x40) != 0 : type == 2301;
			}
		}
	}

	/** The request body, a chunked one decoded and given a Content-Length instead. */
	private static byte[] body(InputStream in, List<String[]> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(header(headers, "Transfer-Encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				body.write(in.readNBytes(size));
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
			headers.removeIf(h -> h[0].equalsIgnoreCase("Transfer-Encoding"));
			headers.add(new String[] { "Content-Length", String.valueOf(body.size()) });
			return body.toByteArray();
		}
		String length = header(headers, "Content-Length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
	}

	private static String header(List<String[]> headers, String name) {
		return headers.stream().filter(h -> h[0].equalsIgnoreCase(name)).map(h -> h[1]).findFirst().orElse(null);
	}

	/** A line without its CRLF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			line.write(b);
		}
		String text = line.toString(StandardCharsets.ISO_8859_1);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	/** v1 record: four length digits, the id and the data. */
	private static void record(DataOutputStream out, char id, String data) throws IOException {
		out.writeBytes(String.format("%04d%c", data.length(), id));
		out.writeBytes(data);
	}

	/** v2 string, with the 0 byte that stands for "named, not by table index" in front when named. */
	private static void string(DataOutputStream out, String value, boolean named) throws IOException {
		if (named) {
			out.write(0);
		}
		out.writeShort(value.length());
		out.writeBytes(value);
	}

	private static void attribute(DataOutputStream out, int id, String value) throws IOException {
		out.write(new byte[] { (byte) id, 0 });
		string(out, value, false);
	}

	private static void write(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	@Override
	public void close() {
		close(wjp, http);
	}
}
