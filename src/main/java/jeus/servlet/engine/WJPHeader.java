/*
 * Declares the contract for one WJP protocol header exchanged with the front web server.
 * parseHeader takes the raw header bytes, and the getters then expose fields such as message type,
 * content length, sequence number and client id. They also expose control states such as ping,
 * shutdown, client close and WebSocket. An HTTP request body is read into a servlet request, or a
 * WebSocket frame into a Buffer. The write methods put WJP response headers and attributes into a
 * caller's byte array.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;

import jeus.io.buffer.Buffer;
import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.exception.NotAllowedRequestException;

public interface WJPHeader {
    /*
     * Parse header bytes and store some result values.
     */
    void parseHeader(byte[] headerBuffer, boolean isLongTypeLengthBodySupported) throws IOException;

    /*
     * Read http request data according to WJP protocol into the servlet request.
     */
    long readHttpRequest(InputStream wjpInputStream, WebtoBServletRequest servletRequest) throws IOException, NotAllowedRequestException;

    Buffer readWebSocketRequest(InputStream wjpInputStream) throws IOException;

    byte[] makePongMessage(byte[] pingMsg, boolean sendJeusInformation);

    int getHeaderSize();
    
    int getMessageType();
    
    boolean isSystemMessage();

    boolean isPing();
    
    boolean isWebSocket();
    
    boolean isWebtoBShutdown();
    
    byte getShutdownReason();
    
    boolean isClientClosed();
    
    boolean isUnregisterReply();
    
    boolean isSuspendReply();

    boolean isLast();
    
    long getContentLength();
    
    int getRequestSequenceNumber();
    
    int getClientId();
    
    int getSvciFlags();
    
    int getEtcFlag();
    
    int getSvciCd();
    
    void writeWjpResponseHeader(byte dest[], int off, int len, long contentLen, boolean last, 
    		boolean committed, WebtoBServletRequest servletRequest, WebtoBOutputStream output);

    int writeResponseAttributes(byte[] dest, int pos, ResponseInfo responseInfo, int httpHeaderLen, boolean checkCacheable);

    int getResponseAttributesLen();
    
    boolean isHttp2();
}
