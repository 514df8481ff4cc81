/*
 * Runs a worker's request loop over a WebtoB connection. createSocket gets its socket through a
 * one-slot WorkerRent, which hands back the worker's previous socket or, when the slot holds the
 * discard marker, rents a new one from the manager rent. Once connected, internalPrepareProcessing
 * turns keep-alive on before each request, checkIfRequestTypeNeedsToStop and
 * handleThrowableByProtocol may turn it off or end the loop, and threadExitCallback closes the
 * socket at exit. Suspend, resume and shutdown requests from other threads go over the same
 * socket. A suspend that cannot be sent yet is kept in suspendRequested and sent before the next
 * request.
 */
package jeus.servlet.engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.Rent;
import jeus.servlet.webtob.FutureWebtoBSocket;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

public class WebtoBRequestProcessor extends RequestProcessor {

	/**
	 * WebtoB Thread Pool Logger.
	 */
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");

	/**
	 * Set by createOutputStream and cleared by cleanupForAsynchronousProcessing;
	 * canRequestShutdown allows a shutdown request only while it is non-null.
	 */
	private volatile WebtoBOutputStream webtobOut;

	/**
	 * Current connection, replaced on every createSocket; volatile because suspendWork,
	 * resumeWork, terminate and toString read it from other threads.
	 */
	private volatile WebtoBSocket webtobSocket;
	
	/**
	 * True while a suspend is owed but not yet sent: suspendWork sets it when sending fails,
	 * internalPrepareProcessing sends it and resumeWork cancels it.
	 */
	private volatile boolean suspendRequested;
	
	/**
	 * Lock that orders suspend and resume requests with the deferred suspend sent in
	 * internalPrepareProcessing.
	 */
	private final Object suspendSync = new Object();
	
	/**
	 * Per-worker rent whose single slot keeps this worker's socket between connections.
	 */
	private final Rent<WebtoBSocket> workerRent;
	
	/**
	 * Shared rent that supplies new sockets and receives discarded ones.
	 */
	private final Rent<WebtoBSocket> managerRent;

	public WebtoBRequestProcessor(
			WebContainerManager webContainerManager
			, ConnectionDescriptor connectionDescriptor
			, Rent<WebtoBSocket> socketRent
	) {
		super(webContainerManager, connectionDescriptor);
		// Starts as reconnecting, so canRequestShutdown stays false until the first socket is
		// obtained.
		reconnecting = true;
		this.managerRent = socketRent;
		this.workerRent = new WorkerRent(socketRent);
	}

	protected ServletSocket createSocket() throws IOException {
		// Stays reconnecting for the whole rent; if renting throws, the flag remains true and
		// canRequestShutdown keeps refusing shutdown requests.
		reconnecting = true;
		
		try {
			Future<WebtoBSocket> futureSocket = workerRent.rent();
			webtobSocket = futureSocket.get();
			
			// The worker queue starts with the discard marker and gets it back after every
			// discard, so the first call, and any call after a discard, goes on to the manager
			// rent.
			if (webtobSocket == SOCKET_DISCARDED) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3966_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3966_LEVEL, JeusMessage_WebContainer2._3966, threadId);
				}

				futureSocket = managerRent.rent();
				webtobSocket = futureSocket.get();
				
				if (webtobSocket == null) {
					// A null from the manager means no socket could be supplied, and it is
					// reported as an IOException like other connection failures.
					throw new IOException();
				}
				
				if (logger.isLoggable(JeusMessage_WebContainer2._3967_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3967_LEVEL, JeusMessage_WebContainer2._3967, threadId, webtobSocket);
				} 
				
				// Links the new socket to workerRent: WorkerRent.retrieve puts it back in the
				// one-slot queue for the next createSocket, and WorkerRent.discard returns it to
				// the manager and restores the marker.
				webtobSocket.setSocketRent(workerRent);
			}
		} catch (InterruptedException | ExecutionException e) {
			// Interruption or a failed future is rethrown as IOException, so callers see one
			// failure type.
			throw new IOException(e);
		}

		reconnecting = false;
		return webtobSocket;
	}

	public HttpServletRequestImpl createRequest(RequestHeader requestHeader) {
		return new WebtoBServletRequest(webContainerManager, connectionDescriptor, requestHeader);
	}

	@Override
	protected HttpServletResponseImpl createResponse(WebServerOutputStream outputStream) {
		return new HttpServletResponseImpl(webContainerManager, outputStream);
	}

	@Override
	public WebServerOutputStream createOutputStream(ServletSocket socket, int bufferSize)
			throws IOException {
		webtobOut = new WebtoBOutputStream((WebtoBSocket)socket, connectionDescriptor.getOutputBufferSize(), connectionDescriptor.getPostdataReadTimeout(), connectionDescriptor);
		return webtobOut;
	}

	protected void internalPrepareProcessing() throws IOException {
		// Checked once without the lock and again under it, so a resumeWork that cancels the
		// pending suspend in the meantime is not overridden.
		if (suspendRequested) {
			synchronized (suspendSync) {
				if (suspendRequested) {
					webtobSocket.sendSuspendRequest();
					if (logger.isLoggable(JeusMessage_WebContainer2._3970_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3970_LEVEL, JeusMessage_WebContainer2._3970, threadId);
					}
					suspendRequested = false;
				}
			}
		}

		// Keep-alive is turned back on before every request; checkIfRequestTypeNeedsToStop and
		// handleThrowableByProtocol may switch it off for this round.
		webtobSocket.keepAlive(true);
	}

	protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
		WebtoBServletRequest wjpRequest = (WebtoBServletRequest) request;
		WJPHeader wjpHeader = wjpRequest.getWjpHeader();
		boolean needStop = false;

		// Every system message stops processing. Shutdown and client-close also drop keep-alive,
		// while an unregister reply marks the socket unregistered and ends the running loop.
		if (wjpHeader.isSystemMessage()) {
			if (wjpHeader.isWebtoBShutdown() || wjpHeader.isClientClosed()) {
				webtobSocket.keepAlive(false);
			} else if (wjpHeader.isUnregisterReply()) {
				webtobSocket.setUnRegister();
				running = false;
			}
			needStop = true;
		}

		return needStop;
	}

	protected WebThread currentWebThread() {
		return thread;
	}

	protected void cleanupForAsynchronousProcessing() {
		// Dropping the stream reference makes canRequestShutdown false while the request goes on
		// asynchronously.
		webtobOut = null;
		super.cleanupForAsynchronousProcessing();
	}

	public void threadExitCallback() {
		// An unregistered socket is left open; any other held socket is closed when the thread
		// exits.
		if (webtobSocket != null && !webtobSocket.getUnRegister()) {
			IOUtil.closeSilently(webtobSocket);
		}
	}

	public boolean suspendWork() {
		// A thread that has not been created counts as alive; only an existing thread that is no
		// longer alive makes the call fail at once.
		final boolean alive = thread == null || thread.isAlive();
		if (!alive) {
			return false;
		}
		
		synchronized (suspendSync) {
			// If there is no socket, the current request was already read, or sending fails, the
			// suspend is put off to internalPrepareProcessing and false is returned.
			if (webtobSocket == null || webtobSocket.isRequestReadDone() || !webtobSocket.sendSuspendRequest()) {
				suspendRequested = true;
				return false;
			}
			if (logger.isLoggable(JeusMessage_WebContainer2._3970_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3970_LEVEL, JeusMessage_WebContainer2._3970, threadId);
			}
		}
		return true;
	}
	
	public void resumeWork () {
		synchronized (suspendSync) {
			// A deferred suspend that was never sent is simply cancelled, so no resume request is
			// sent for it.
			if (suspendRequested) {
				suspendRequested = false;
				return;
			}
			
			if (webtobSocket != null) {
				webtobSocket.sendResumeRequest();
				if (logger.isLoggable(JeusMessage_WebContainer2._3971_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3971_LEVEL, JeusMessage_WebContainer2._3971, threadId);
				}
			}
		}
	}
	
	public void terminate() {
		// setRunningToFalse returns true when the processor was already stopped, and in that case
		// no shutdown request is sent.
		if (setRunningToFalse()) {
			return;
		}

		if (webtobSocket != null && canRequestShutdown()) {
			webtobSocket.sendShutdownRequest();
		}
	}
	
	protected boolean setRunningToFalse() {
		if (!running) {
			return true;
		}
		running = false;
		return false;
	}
	
	boolean canRequestShutdown() {
		// A shutdown goes only to a connected worker that is mid-request and has a response
		// stream. It is not sent during a reconnect, after the request has been read, or before
		// the output stream exists.
		return !reconnecting && webtobSocket != null && !webtobSocket.isRequestReadDone() && webtobOut != null;
	}

	protected boolean handleThrowableByProtocol(Throwable throwable) {
		// An I/O failure other than a missing file, outside the SERVICE state, ends keep-alive so
		// the connection is not reused. The method always returns false, leaving the throwable
		// unhandled here.
		if (throwable instanceof IOException && !(throwable instanceof FileNotFoundException) && RequestProcessor.RequestProcessorState.SERVICE != requestProcessorState) {
			webtobSocket.keepAlive(false);
		}
		return false;
	}

	/**
	 * threadId/socket, or threadId/reconnecting when no socket is held
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(20);
		builder.append(threadId).append('/');
		if (webtobSocket != null) {
			builder.append(webtobSocket.toString());
		} else {
			builder.append("reconnecting");
		}
		return builder.toString();
	}

	public String getAddress() {
		if (webtobSocket != null) {
			// Gives host:port of the current socket, or null while no socket is held.
			return webtobSocket.getHost() + ":" + webtobSocket.getPort();
		}
		return null;
	}
	
	// Marker meaning the worker holds no usable socket and must rent one from the manager
	private static final WebtoBSocket SOCKET_DISCARDED = new WebtoBSocket(new Socket(), null, null, null);

	/**
	 * Rent given to the socket as its own rent. Its one-element queue holds either this worker's
	 * last socket or the discard marker, and each rent returns a FutureWebtoBSocket over that
	 * queue.
	 */
	private static class WorkerRent implements Rent<WebtoBSocket> {
		
		private final Rent<WebtoBSocket> fromManager;

		private final BlockingQueue<WebtoBSocket> socketQueue;
		
		public WorkerRent(Rent<WebtoBSocket> fromManager) {
			this.fromManager = fromManager;
			this.socketQueue = new ArrayBlockingQueue<WebtoBSocket>(1);
			// Seeded with the marker so the first createSocket rents from the manager.
			this.socketQueue.offer(SOCKET_DISCARDED);
		}
		
		@Override
		public Future<WebtoBSocket> rent() {
			return new FutureWebtoBSocket(socketQueue);
		}

		@Override
		public void offer(WebtoBSocket item) {
		}

		@Override
		public void retrieve(WebtoBSocket item) {
			socketQueue.offer(item);
		}

		@Override
		public void discard(WebtoBSocket item) {
			fromManager.discard(item);
			// After the socket goes back to the manager, the marker is queued so the next
			// createSocket rents a new socket.
			socketQueue.offer(SOCKET_DISCARDED);
		}

	}
}
