// Shared by the replacements of the servers the engine connects out to (stubs/txmonitor, stubs/frontserver): accepts sockets on daemon threads and closes them all.
package relay;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Acceptor implements Closeable {
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final String threadName;

	protected Acceptor(String threadName) {
		this.threadName = threadName;
	}

	protected interface Handler {
		void handle(Socket socket) throws Exception;
	}

	/** Serves each socket the server accepts on a thread of its own, closing it when the handler fails. */
	protected void accept(ServerSocket server, Handler handler) {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					open.add(socket);
					daemon(() -> {
						try {
							handler.handle(socket);
						} catch (Exception e) {
							close(socket);
						}
					});
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	protected void daemon(Runnable run) {
		Thread thread = new Thread(run, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	protected static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// closing
		}
	}

	/** Closes the given server sockets, then every accepted socket. */
	protected void close(ServerSocket... servers) {
		for (ServerSocket server : servers) {
			close(server);
		}
		open.forEach(Acceptor::close);
	}
}
