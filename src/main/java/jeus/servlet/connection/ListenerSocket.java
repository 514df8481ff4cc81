/*
 * Adapts an NIO stream handler to the servlet socket interface. setStreamHandler must run before
 * the stream, timeout or event methods, because it creates the input stream that buffers received
 * data and the output stream that writes through the handler. Data arrives through onRead, which
 * appends it to the input stream and notifies any servlet read listener. Read interest on the
 * selector is switched off and on around this, so the handler reads only when the request needs
 * more. A swappable TimeoutHandler decides what an idle timeout does, and returnToContainer resets
 * this state for the next request.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.util.logging.Level;

import jeus.io.buffer.Buffer;
import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.http.ReadListenerUpgradeHandler;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.io.ListenerInputStream;
import jeus.servlet.engine.io.ListenerOutputStream;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

public abstract class ListenerSocket extends ServletSocket {
    private final static  JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    protected NIOStreamHandler listenerStreamHandler;

    protected final WebAdaptor webAdaptor;
    
    private TimeoutHandler timeoutHandler;

    protected ListenerInputStream inputStream;
    protected ListenerOutputStream outputStream;
    
    public ListenerSocket(Socket socket, WebAdaptor webAdaptor) {
        super(socket, webAdaptor.getConnectionDescriptor());

        this.webAdaptor = webAdaptor;
        // Starts with the idle handler, which closes the connection on timeout; setTimeoutHandler
        // can swap in another.
        this.timeoutHandler = TimeoutHandler.IDLE.getInstance();
    }
    
    public void setStreamHandler(NIOStreamHandler streamHandler) {
    	this.listenerStreamHandler = streamHandler;
    	this.inputStream = new ListenerInputStream(this);
    	this.outputStream = new ListenerOutputStream(streamHandler);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }
    
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }
    
    public WebAdaptor getWebAdaptor() {
        return this.webAdaptor;
    }
    
    public TimeoutHandler getTimeoutHandler() {
        return timeoutHandler;
    }

    public void setTimeoutHandler(TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }
    
    @Override
    public void setIdleTimeout(long timeout) {
        // if same as it is, don't need to change.. 
        if (listenerStreamHandler.getIdleTimeout() == timeout) {
            return;
        }
        // An equal timeout has already returned without touching the selector. A positive value
        // updates the handler's entry in the selector's timeout list; zero or a negative value
        // removes the handler from that list.
        if (timeout > 0) {
            listenerStreamHandler.getSelector().updateTimeoutOfStreamHandler(listenerStreamHandler, timeout);
        } else {
            listenerStreamHandler.getSelector().removeStreamHandlerFromTimeoutCheckList(listenerStreamHandler);
        }
    }

    @Override
    public long getIdleTimeout() {
        return listenerStreamHandler.getIdleTimeout();
    }

    @Override
    public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
        super.registerUpgradeHandler(upgradeHandler);
        // The upgrade handler decides whether the stream handler must process parsed messages one
        // at a time; the base UpgradeHandler answers true.
        listenerStreamHandler.setRequireSequentialProcess(upgradeHandler.isRequireSequentialProcess());

    }

    @Override
    public void setReadListenerWrapper(ReadListenerWrapper wrapper) throws IOException {
		this.readListenerWrapper = wrapper;

        // During an upgrade, the listener is driven by a dedicated upgrade handler. Otherwise data
        // already buffered is announced at once, and checkDataAvailable re-arms read interest when
        // nothing is buffered yet.
        if (isUpgrading()) {
			ReadListenerUpgradeHandler upgradeHandler = new ReadListenerUpgradeHandler(this, wrapper);
			registerUpgradeHandler(upgradeHandler);
		} else if (checkDataAvailable()) {
			// If there is Data received already call onDataAvailable
			this.readListenerWrapper.onDataAvailable();
		}
    }
    
    @Override
    public boolean checkDataAvailable() {
        // Returns true only when bytes are already buffered. With nothing buffered, end of stream
        // fires onAllDataRead and returns false. Otherwise read interest is re-armed so a later
        // onRead delivers onDataAvailable. An IOException goes to the read listener's onError and
        // also yields false.
        try {
			// remove readEvent in case to stop reading more data than
			// content-length. If more data is required registerReadEvent is called later.
			removeEventop();
			int av = this.inputStream.available();
			// if available is already > 0 event is already removed. No update of keys is
			// required
			if (av > 0) {
				return true;
			}			
			// av == 0
			if (isEof()) {
				removeEventop();
				this.readListenerWrapper.onAllDataRead();
				return false;
			}
            
			registerReadEvent();
		} catch (IOException ex) {
			if (this.readListenerWrapper != null) {
				this.readListenerWrapper.onError(ex);
			}
		}
        // Default to false
        return false;
    }

    @Override
    public void setWriteListenerWrapper(WriteListenerWrapper wrapper) throws IOException {
		this.writeListenerWrapper = wrapper;
		setWriteEventListener();
    }
    
    @Override
    public boolean checkWriteAvailable() {
		// When the handler cannot take a write now, a write event listener is installed again, so
		// onWritePossible is called once writing becomes possible, and false is returned.
		boolean available = listenerStreamHandler.isWriteAvailable();
		if (available == false) {
			try {
				setWriteEventListener();
			} catch (IOException ex) {
				this.writeListenerWrapper.onError(ex);
			}
		}
		return available;
    }
	
	/**
	 * Each call installs a fresh anonymous listener. It reads writeListenerWrapper when the
	 * callback fires, so a later setWriteListenerWrapper is seen, and a null wrapper makes the
	 * callback do nothing.
	 */
	private void setWriteEventListener() throws IOException {
		// Register a WriteEventListener to the StreamHandler
		listenerStreamHandler.setWriteEventListener(new WriteEventListener() {
			public void onWriteAvailable(NIOStreamHandler handler) throws IOException {
				if (writeListenerWrapper != null) {
					try {
						writeListenerWrapper.onWritePossible();
					} catch (IOException ex) {
						writeListenerWrapper.onError(ex);
					}
				}
			}
		});
	}
    
    public void setBodyBuffer(Buffer bodyBuffer) {
        inputStream.appendBuffer(bodyBuffer);
    }
    
    /**
     * Registers the handler with its selector, marks the current message as processed, then adds
     * read interest. unregisterReadEvent undoes these steps in reverse order.
     */
    public void registerReadEvent() throws IOException {
    	this.listenerStreamHandler.register();
    	this.listenerStreamHandler.notifyMessageProcessDone();
    	this.listenerStreamHandler.addEventOp(SelectionKey.OP_READ);
    }
    
    public void unregisterReadEvent() throws IOException {
    	this.listenerStreamHandler.removeEventOp(SelectionKey.OP_READ);
    	this.listenerStreamHandler.unregister();
    }
    
    public void removeEventop() throws IOException {
		this.listenerStreamHandler.removeEventOp(SelectionKey.OP_READ);
    }
    
	public void onRead(final Buffer data) {
    	// Null data tells that the trailers are in, waking getTrailerFields. Otherwise the data is
    	// buffered before the listener is told, and an IOException from the listener goes to its onError.
    	if (data == null) {
    		// The wake-up happens under this socket's own monitor, so only threads waiting on this
    		// socket are woken.
    		synchronized (this) {
    			notifyAll();
    		}
    	} else {
			this.inputStream.appendBuffer(data);
			// stream id 0 is used
			inputStream.onRead(0);
			if (readListenerWrapper != null) {
				try {
					readListenerWrapper.onDataAvailable();
				} catch (IOException ex) {
					readListenerWrapper.onError(ex);
				}
			}
    	}
    }

    /**
     * With a read listener set, every exception goes to its onError. Without one, only
     * IOExceptions are passed to the input stream, and other exception types are dropped.
     */
    public void onException(Exception e) {
		if (readListenerWrapper != null) {
			readListenerWrapper.onError(e);
		} else if (e instanceof IOException) {
            inputStream.onException((IOException) e);
    }

    }

    /**
     * Read once when the class loads, from the system property; when true, each close logs the
     * socket with an ApplicationCallTrace at SEVERE.
     */
    private static final boolean leaveCloseTrace = Boolean.getBoolean("jeus.servlet.connection.leaveCloseTrace");

    @Override
    public void close() throws IOException {

        if(leaveCloseTrace) {
            logger.log(Level.SEVERE, toString(), new ApplicationCallTrace());
        }

        // The finally block closes the input stream quietly and closes the stream handler with no
        // cause, even if the superclass close throws.
        try {
            super.close();
        } finally {
            IOUtil.closeSilently(inputStream);
            listenerStreamHandler.close(null);
        }
    }
    
    public NIOStreamHandler getStreamHandler() {
    	return listenerStreamHandler;
    }
    @Override
    public void beforeFinish() {
    	super.beforeFinish();
    }
    
    @Override
    public void afterFinish() {
        super.afterFinish();
    }
    
    @Override
    public void returnToContainer() {
		// prevent timeout handler from doing anything
		listenerStreamHandler.access();

		// do not overwrite the timeout handler when protocol has been upgraded
		if (! isUpgraded()) {
			// Reset to the idle handler so the next request on this connection is again closed on
			// idle timeout.
			timeoutHandler = TimeoutHandler.IDLE.getInstance();
        }

        try {
			inputStream.prepareForNextRequest();
        } catch (Exception e) {
            // should never happen
        }
        
        // Re-registers the handler with its selector and marks the message as processed so the
        // handler can take the next request; an IOException here is routed through onException.
        try {
            listenerStreamHandler.register();
            listenerStreamHandler.notifyMessageProcessDone();
        } catch (IOException e) {
            onException(e);
        }
    }
    
    public String toString() { 
    	return "ListenerSocket[" + this.socket + "]"; 
    }
}
