/*
 * Runs one worker connection to a web server's CLH port over the Tmax protocol. createSocket
 * registers a socket only when none is held, through reconnect and registerCLH, which sends a
 * registration header and checks the reply type. The inherited request loop then builds Tmax
 * request, response and output-stream objects over that socket. The socket is closed on a close
 * request or when a request is not kept alive. Before the worker runs, the pool may call recover
 * to settle in-doubt XA branches and sendNotify to announce the worker; both reuse the same
 * socket. socket, running and reconnecting are fields shared with the base class.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxOutputStream;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.servlet.tcp.TmaxServletRequestImpl;
import jeus.servlet.tcp.TmaxServletResponse;
import jeus.servlet.tmax.TmaxSocket;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class TmaxRequestProcessor extends RequestProcessor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.tmax");

    private final TmaxConnector connector;
    private final TmaxHeader tmaxHeader;
    private final TCPDispatcherConfig config;

    /**
     * Port on the web server address that registerCLH connects to; it also appears in the connect
     * and reconnect log messages.
     */
    private final int myCLHPort;

    /**
     * Slot id written into the ETC field of the registration and notify headers; it stays 0 if
     * setCpCId is never called before the first createSocket.
     */
    private int cpcId;

    public TmaxRequestProcessor(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
                                TCPDispatcherConfig config, TmaxConnector connector, int port) {
        super(webContainerManager, connectionDescriptor);
        this.config = config;
        this.myCLHPort = port;
        this.connector = connector;
        // The header layout is fetched once and reused for every header this processor builds,
        // while createRequest asks the connector for it on each call.
        this.tmaxHeader = this.connector.getTmaxHeader();
    }

    @Override
    protected ServletSocket createSocket() throws IOException {
    	// A new connection is registered only when no socket is held. reconnect blocks until
    	// registration succeeds, retries run out, a non-IO failure occurs or running turns false.
    	// Any of these failures surfaces as an IOException with no message.
    	if (socket == null) {
GET_SOCKET:
    		if (reconnect()) {
    		    break GET_SOCKET;
    		} else {
    		    throw new IOException();
    		}
    	}
        return socket;
	}

    @Override
	public HttpServletRequestImpl createRequest(RequestHeader requestHeader) {
		return new TmaxServletRequestImpl(webContainerManager, connectionDescriptor, this.config, this.connector.getTmaxHeader(), requestHeader);
	}

	@Override
	protected HttpServletResponseImpl createResponse(WebServerOutputStream os) {
		return new TmaxServletResponse(webContainerManager, this.config, os);
	}

	@Override
	public WebServerOutputStream createOutputStream(ServletSocket socket, int bufSize) throws IOException {
		// Output is framed with the shared Tmax header layout and uses the post-data read timeout
		// from the connection descriptor.
		return new TmaxOutputStream(tmaxHeader, socket, connectionDescriptor.getPostdataReadTimeout());
	}

	public void setCpCId(int id){
    	this.cpcId = id;
    }

	@Override
	protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
		// 108: close request from the web server
		if (requestType == 108) {
			// Closing and nulling the socket, together with clearing running, ends the worker and
			// keeps createSocket from handing back a closed socket.
			IOUtil.closeSilently(socket);
			socket = null;
			running = false;
			return true;
		} else if (requestType < 0) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean handleThrowableByProtocol(Throwable t) {
		// Returns true only while processing has not yet reached the EXECUTION_WRAPPER_FOUND
		// state.
		return requestProcessorState.isPreviousThan(RequestProcessorState.EXECUTION_WRAPPER_FOUND);
	}

	/**
	 * Do corresponding procedure for closing socket according to protocol.
	 */
	@Override
	protected void afterCleanupRequest() {
		// The socket is kept for the next request only when the request body was fully read and
		// keep-alive is on. Otherwise it is nulled, so the next createSocket call registers a new
		// connection.
		if (!socket.isRequestReadDone() || !socket.isKeepAlive()) {
			IOUtil.closeSilently(socket);
			socket = null;
		}
	}

	/**
	 * Passes the request's Tmax header on to the response.
	 */
	@Override
	protected void prepareRequest() {
		((TmaxServletResponse) response).setTmaxHeader(((TmaxServletRequestImpl) request).getHeader());
	}

	/**
	 * Opens a new socket to the CLH port and sends a header of message type 101. The header
	 * carries the type, spri, cpcId, an XA flag, the server group name and, for TMS, the client
	 * id. It then reads one reply header and requires type 1101. The socket field is replaced
	 * before the handshake, so a failed handshake leaves an open socket that reconnect closes.
	 */
	private void registerCLH() throws IOException {
    	socket = new TmaxSocket(new Socket(connector.getWebServerAddress(), myCLHPort), this.connectionDescriptor);
    	OutputStream out = socket.getOutputStream();
    	InputStream in = socket.getInputStream();

    	byte[] header = TmaxUtil.makeHeader(tmaxHeader, 101);
    	// TMS connections write type value 26 and others 25, whereas sendNotify and recover always
    	// write 26.
    	if (this.connectionDescriptor.isTms()) {
    		TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());
    	} else {
    		TmaxUtil.writeInt(header, 25, tmaxHeader.TYPE_OFFSET());
    	}
    	int spri = connector.getSpri();
    	TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());
    	TmaxUtil.writeInt(header, cpcId, tmaxHeader.ETC_OFFSET());
    	String xaResourceClass = this.connectionDescriptor.getXAResourceClass();
    	// The service flag is set only when an XA resource class is configured; an empty class
    	// name counts as none.
    	if (xaResourceClass != null && !xaResourceClass.equals("")) {
    		TmaxUtil.writeInt(header, 1, tmaxHeader.SVCIFLAGS_OFFSET());
    	}
    	String svgname = this.connectionDescriptor.getServerGroupName();
    	if (svgname != null) {
    		TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
    	}
    	if (this.connectionDescriptor.isTms()) {
    		int clid = connector.getClid();
    		TmaxUtil.writeInt(header, clid, tmaxHeader.RCODE_OFFSET());
    	}
    	out.write(header);
    	out.flush();

    	// Blocks for the reply. A failed read or a wrong message type ends as an IOException,
    	// which reconnect treats as retryable.
    	byte[] reply = TmaxUtil.recvHeader(tmaxHeader, in);

    	int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
    	if (msgtype != 1101) {
    		throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920, new Object[] {Integer.valueOf(msgtype)}));
    	}

        if (logger.isLoggable(JeusMessage_WebContainer2._3902_LEVEL))
            logger.log(JeusMessage_WebContainer2._3902_LEVEL, JeusMessage_WebContainer2._3902, new String[] {threadId, String.valueOf(myCLHPort), String.valueOf(socket.getLocalPort())});
    }

    /**
     * Calls registerCLH until it succeeds, running or reconnecting turns false, or the attempt
     * budget is spent. Without a backup server descriptor there is no limit. With one, a count of
     * 3 allows three failed attempts, each followed by a sleep of the reconnect interval, and then
     * returns false; a count of 0 returns false at once. A failure that is not an IOException ends
     * the loop immediately with false.
     */
    private boolean reconnect() {
        String clientInfo = connector.getWebServerAddress() + ":" + myCLHPort;
        if (logger.isLoggable(JeusMessage_WebContainer2._3903_LEVEL))
            logger.log(JeusMessage_WebContainer2._3903_LEVEL, JeusMessage_WebContainer2._3903, new String[] {threadId, clientInfo});
    	int count = connectionDescriptor.getReconnectCountForBackup();
        ConnectionDescriptor backupServerDescriptor = connectionDescriptor.getBackupServerDescriptor();
        boolean infinite = (backupServerDescriptor == null);
        reconnecting = true;
        while (running && reconnecting && (infinite || count > 0)) {
            try {
                registerCLH();
                reconnecting = false;
                if (logger.isLoggable(JeusMessage_WebContainer2._3904_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3904_LEVEL, JeusMessage_WebContainer2._3904, new String[] {threadId, clientInfo});
                return true;
            } catch (Throwable t) {
                // The socket opened by the failed registerCLH call is closed and dropped, so the
                // next attempt opens its own socket.
                IOUtil.closeSilently(socket);
                socket = null;
                if (logger.isLoggable(JeusMessage_WebContainer2._3905_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3905_LEVEL, JeusMessage_WebContainer2._3905, new String[] {threadId, clientInfo}, t);
                if (!(t instanceof IOException)) {
                    return false;
                }
                try {
                    Thread.sleep(connectionDescriptor.getReconnectInterval());
                } catch (InterruptedException ignored) { }
                if (!infinite) {
                    count--;
                }
            }
        }
        return false;
    }

    /**
     * One-way message with no reply read. It goes out on the socket from createSocket(), which
     * registers one when there is none yet.
     */
    public void sendNotify() throws IOException {
        OutputStream out = createSocket().getOutputStream();
    	byte[] header = TmaxUtil.makeHeader(tmaxHeader, 177);
    	int spri = connector.getSpri();
    	// Unlike registerCLH, the type is 26 regardless of TMS, and neither the XA flag nor a
    	// client id is written.
    	TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());
    	TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());
    	TmaxUtil.writeInt(header, cpcId, tmaxHeader.ETC_OFFSET());

    	String svgname = this.connectionDescriptor.getServerGroupName();
    	if (svgname != null) {
    		TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
    	}

    	out.write(header);
    	out.flush();
    }

    /**
     * Sends the in-doubt branches in xidList as one message of type 173 and applies the web
     * server's verdict to each branch. The list must not be empty, because the first Xid seeds the
     * header. The read timeout is set to 30000 ms and restored in the finally block.
     */
    public void recover(Vector xidList) throws IOException {
        OutputStream out = createSocket().getOutputStream();
    	InputStream is = socket.getInputStream();
        int originalTimeout = socket.getSoTimeout();
        try {
            socket.setSoTimeout(30000);
        } catch (SocketException ignored) { }

        if (logger.isLoggable(JeusMessage_WebContainer2._3906_LEVEL))
            logger.log(JeusMessage_WebContainer2._3906_LEVEL, JeusMessage_WebContainer2._3906, new String[] {threadId});
    	byte[] header = TmaxUtil.makeHeader(tmaxHeader, 173);
    	int spri = this.connector.getSpri();
    	TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());
    	// Takes an int from the first four bytes of the first global transaction id; an empty list
    	// fails here with an exception from elementAt.
    	int firstGtxId = TmaxUtil.readInt(((Xid)(xidList.elementAt(0))).getGlobalTransactionId(), 0);
    	TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());
    	TmaxUtil.writeInt(header, firstGtxId, tmaxHeader.ETC_OFFSET());
    	TmaxUtil.writeInt(header, xidList.size(), tmaxHeader.RCODE_OFFSET());
    	// Count and payload size go into the header: for example, 3 Xids give count 3 and 60
    	// bytes, matching the data array built below.
    	TmaxUtil.writeInt(header, xidList.size() * 20, tmaxHeader.ASIZE_OFFSET());
    	TmaxUtil.writeInt(header, xidList.size() * 20, tmaxHeader.SVCILEN_OFFSET());

    	String svgname = this.connectionDescriptor.getServerGroupName();
    	if (svgname != null) {
    		TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
    	}
    	byte[] data = new byte[xidList.size() * 20];

    	// each entry is 20 bytes: 8-byte global transaction id at +4, 4-byte branch qualifier at +12
    	for (int l = 0; l < xidList.size(); l++) {
    		byte[] gtxIdBytes = ((Xid)(xidList.elementAt(l))).getGlobalTransactionId();
    		System.arraycopy(gtxIdBytes, 0, data, l * 20 + 4, 8);

    		byte [] brId = ((Xid)(xidList.elementAt(l))).getBranchQualifier();
    		// Each global id needs at least 8 bytes and each branch qualifier at least 4, or
    		// arraycopy throws. Bytes 0 to 3 of every outgoing entry stay zero.
    		System.arraycopy(brId, 0, data, l * 20 + 12, 4);
    	}

        out.write(header);
        out.flush();
    	out.write(data);
    	out.flush();

    	try {
    	byte[] recvHeader = TmaxUtil.recvHeader(tmaxHeader, is);
    	int replyMsgType = TmaxUtil.readInt(recvHeader, tmaxHeader.MSGTYPE_OFFSET());
    	if (replyMsgType != 1173) {
    		throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3921, new Object[] {Integer.valueOf(replyMsgType)}));
    	}

    	// The reply's RCODE field gives the number of 20-byte result entries, which need not equal
    	// the number sent. Each entry holds an int verdict at offset 0 and an 8-byte global id at
    	// offset 4.
    	int count = TmaxUtil.readInt(recvHeader, tmaxHeader.RCODE_OFFSET());
    	try {
    		data = TmaxUtil.recvData(is, 20 * count);
    	} catch (IOException ioException) {
    		throw ioException;
    	}
        if (data != null) {
        	XAResource xaResource = this.connector.getXar();
        	Xid xid = null;
        	int type;
        	byte[] gtxId = new byte[8];
        	XAException xaFailure = null;

        	for (int i = 0; i < count; i++) {
        		xid = null;
        		type = TmaxUtil.readInt(data, i * 20);
        		System.arraycopy(data, i * 20 + 4, gtxId, 0, 8);
        		// A result is matched to a sent Xid by its first 8 global-id bytes only. The first
        		// match is handled and the break below ends the search.
        		for (int j = 0; j < xidList.size(); j++) {
        			byte[] tmpId = ((Xid)(xidList.elementAt(j))).getGlobalTransactionId();
        			boolean sameFlag = true;
        			for (int x = 0; x < 8; x++) {
        				if (tmpId[x] != gtxId[x]) {
        					sameFlag = false;
        					break;
        				}
        			}
        			if (!sameFlag) {
        				continue;
        			}
        			xid = (Xid)(xidList.elementAt(j));

        			try {
        				// 113: commit, 114/115: rollback, -1/0: nothing to do
        				switch (type) {
        				case 113:
        					xaResource.commit(xid, false);
        					if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL))
        						logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907, new String[] {TmaxUtil.byteArrayToHexString(gtxId), JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3916)});
        					break;
        				case 114:
        					xaResource.rollback(xid);
        					if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL))
        						logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907, new String[] {TmaxUtil.byteArrayToHexString(gtxId), JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3917)});
        					break;
        				case 115:
        					xaResource.rollback(xid);
        					if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL))
        						logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907, new String[] {TmaxUtil.byteArrayToHexString(gtxId), JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3917)});
        					break;
        				case -1:
        				case 0:
        					if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL))
        						logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907, new String[] {TmaxUtil.byteArrayToHexString(gtxId), JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3918)});
        					break;
        				default:
        					// An unknown verdict throws out of recover at once, because only
        					// XAException is caught, so later entries are not processed.
        					throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3922, new Object[] {threadId, Integer.valueOf(type)}));
        				}
        			} catch (XAException xaException) {
        				// An XAException on one entry is printed and the remaining entries are still
        				// processed; the first one is then thrown as the cause of an IOException.
        				xaException.printStackTrace();
        				if (xaFailure == null) {
        					xaFailure = xaException;
        				}
        			}
        			break;
        		}

        		// No sent Xid carried this global id, so the entry is only logged.
        		if (xid == null) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3909_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3909_LEVEL, JeusMessage_WebContainer2._3909, new String[] {threadId, TmaxUtil.byteArrayToHexString(gtxId)});
        		}
        	}
        	// Only the first XAException becomes the cause; any later ones were just printed.
        	if (xaFailure != null) {
        		throw new IOException(xaFailure);
        	}
        }

    	} finally {
        try {
            socket.setSoTimeout(originalTimeout);
        } catch (SocketException ignored) { }
    	}
    }

    @Override
    public void terminate() {
        // Clearing running stops the request loop and any further reconnect attempts; the socket
        // is left as it is.
        running = false;
    }

    @Override
    public String toString() {
        return String.valueOf(socket);
    }
}
