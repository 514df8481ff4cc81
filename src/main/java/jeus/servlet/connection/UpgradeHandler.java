package jeus.servlet.connection;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;

/**
 * Base for protocol upgrades registered on a socket.
 */
public abstract class UpgradeHandler {
    protected UpgradeHandler() {
    }
    
	/**
	 * Upgrade from the current protocol to the new one.
	 */
    public abstract HttpResponse upgrade(NIOStreamHandler streamHandler, HttpRequest request) throws IOException;
	
	/**
	 * Process incoming Bytes with the current Protocol.
	 */
    public abstract ParseResult process(Buffer buffer) throws IOException;
	
	/**
	 * Dispatches a parsed result of the stream handler.
	 */
    public abstract void dispatch(Object parseResult, StreamHandler streamHandler);
    
    /**
     * ListenerSocket.registerUpgradeHandler copies this value onto the stream handler's
     * sequential-process flag.
     */
    public boolean isRequireSequentialProcess() {
        return true;
    }
}
