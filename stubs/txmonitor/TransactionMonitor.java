// Stand-in for the transaction monitor a TmaxConnector serves: registration, CLH connections and relayed service calls, in the connector's wire format.
package txmonitor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import relay.Acceptor;

/**
 * Every message is a 64-byte header of big-endian ints (0 MAGIC "TMAX", 4 time, 8 MSGTYPE,
 * 12 TYPE, 16 SVCICD, 20 ETC, 24 SVCIFLAGS, 28 RCODE, 32 ASIZE, 36 SVCILEN, 40 XID_SEQNO,
 * 44 SUBTYPE name of 20 bytes) and SVCILEN body bytes. A server registers on the monitor port
 * (100, answered 1100 with its process index in SVCICD, its client id in RCODE, the connections per
 * CLH in ETC, the CLH count in ASIZE and the CLH port as body), then each of its connections on the
 * CLH port (101, answered 1101). A client's message on the client port goes to an idle server
 * connection as it is, and the server's reply goes back to the client (a one-way notify, 177, ahead
 * of the reply is read and ignored); with no server connection within 10 s the client is closed.
 */
public class TransactionMonitor extends Acceptor {
	private static final int MAGIC = 0x544D4158, MSGTYPE = 8, SVCICD = 16, ETC = 20, RCODE = 28, ASIZE = 32, SVCILEN = 36;
	private final ServerSocket monitor, clh, clients;
	private final BlockingQueue<Socket> idle = new LinkedBlockingQueue<>();
	private final int connectionsPerClh;

	public TransactionMonitor(int connectionsPerClh, int monitorPort, int clientPort, int clhPort) throws IOException {
		super("tmax-monitor");
		this.connectionsPerClh = connectionsPerClh;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		monitor = new ServerSocket(monitorPort, 50, loopback);
		clh = new ServerSocket(clhPort, 50, loopback);
		clients = new ServerSocket(clientPort, 50, loopback);
		accept(monitor, this::register);
		accept(clh, this::registerConnection);
		accept(clients, this::relay);
	}

	/** Arguments: the monitor port, the client port and the CLH port (0 or none: free ports); one connection per CLH. */
	public static void main(String[] args) throws Exception {
		int[] ports = new int[3];
		for (int i = 0; i < Math.min(args.length, 3); i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		TransactionMonitor monitor = new TransactionMonitor(1, ports[0], ports[1], ports[2]);
		System.out.println("monitor " + monitor.getMonitorPort() + " client " + monitor.getClientPort() + " clh " + monitor.clh.getLocalPort());
		Thread.currentThread().join();
	}

	public int getMonitorPort() {
		return monitor.getLocalPort();
	}

	public int getClientPort() {
		return clients.getLocalPort();
	}

	private void register(Socket server) throws IOException {
		DataInputStream in = new DataInputStream(server.getInputStream());
		ByteBuffer header = read(in, 100);
		header.putInt(MSGTYPE, 1100).putInt(SVCICD, 1).putInt(RCODE, 1).putInt(ETC, connectionsPerClh).putInt(ASIZE, 1).putInt(SVCILEN, 4);
		write(server.getOutputStream(), header.array(), ByteBuffer.allocate(4).putInt(clh.getLocalPort()).array());
		while (in.read() >= 0) {
			// the registration connection stays open while the server lives
		}
	}

	private void registerConnection(Socket connection) throws IOException {
		ByteBuffer header = read(new DataInputStream(connection.getInputStream()), 101);
		write(connection.getOutputStream(), header.putInt(MSGTYPE, 1101).array(), new byte[0]);
		idle.add(connection);
	}

	private void relay(Socket client) throws IOException, InterruptedException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		while (true) {
			ByteBuffer request = read(in, 0);
			byte[] body = body(in, request);
			Socket connection = idle.poll(10, TimeUnit.SECONDS);
			if (connection == null) {
				throw new IOException("no server connection");
			}
			write(connection.getOutputStream(), request.array(), body);
			DataInputStream server = new DataInputStream(connection.getInputStream());
			ByteBuffer reply = read(server, 0);
			if (reply.getInt(MSGTYPE) == 177) {
				body(server, reply);
				reply = read(server, 0);
			}
			byte[] replyBody = body(server, reply);
			idle.add(connection);
			write(client.getOutputStream(), reply.array(), replyBody);
		}
	}

	/** Reads a header; with msgtype not 0, it must be of that type. */
	private static ByteBuffer read(DataInputStream in, int msgtype) throws IOException {
		byte[] header = new byte[64];
		in.readFully(header);
		ByteBuffer buffer = ByteBuffer.wrap(header);
		if (buffer.getInt(0) != MAGIC || (msgtype != 0 && buffer.getInt(MSGTYPE) != msgtype)) {
			throw new IOException("unexpected message " + buffer.getInt(MSGTYPE));
		}
		return buffer;
	}

	private static byte[] body(DataInputStream in, ByteBuffer header) throws IOException {
		byte[] body = new byte[header.getInt(SVCILEN)];
		in.readFully(body);
		return body;
	}

	private static void write(OutputStream out, byte[] header, byte[] body) throws IOException {
		out.write(header);
		out.write(body);
		out.flush();
	}

	@Override
	public void close() {
		close(monitor, clh, clients);
	}
}
