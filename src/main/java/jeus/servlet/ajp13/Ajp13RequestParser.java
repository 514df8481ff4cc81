/*
 * Decodes the payload of an AJP13 forward-request packet into an Ajp13Request. Fields are read
 * strictly in wire order: method code, protocol, URI, client address and host, server name and
 * port, SSL flag, then a counted list of headers, then coded optional attributes up to a
 * terminator byte. The request line and headers become an HttpRequest, and the connection details
 * and attributes gathered on an Ajp13Request.Builder are laid over it.
 */
package jeus.servlet.ajp13;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;
import jeus.servlet.util.ByteString;

public class Ajp13RequestParser {

    /**
     * Marks the end of the attribute list; as a signed byte it equals -1, which is what buf.get
     * returns for 0xFF.
     */
    private static final byte SC_A_ARE_DONE = (byte) 0xFF;

    /*
     * Codes of the optional request attributes.
     */
    private static final byte SC_A_CONTEXT = 1;
    private static final byte SC_A_SERVLET_PATH = 2;
    private static final byte SC_A_REMOTE_USER = 3;
    private static final byte SC_A_AUTH_TYPE = 4;
    private static final byte SC_A_QUERY_STRING = 5;
    private static final byte SC_A_JVM_ROUTE = 6;
    private static final byte SC_A_SSL_CERT = 7;
    private static final byte SC_A_SSL_CIPHER = 8;
    private static final byte SC_A_SSL_SESSION = 9;
    private static final byte SC_A_REQ_ATTRIBUTE = 10;
    private static final byte SC_A_SSL_KEY_SIZE = 11;
    private static final byte SC_A_STORED_METHOD = 13;

    private final Ajp13ParsingPolicy policy;

    public Ajp13RequestParser(Ajp13ParsingPolicy policy) {
        this.policy = policy;
    }

    /**
     * Relies on the payload position being at the type byte, as Ajp13Message leaves it; every read
     * advances the buffer, so reordering any read misaligns everything after it.
     */
    public ParseResult process(Ajp13Message message) {
        Buffer buf = message.getPayload();

        // skip packet type
        buf.get();

        byte methodCode = buf.get();
        String methodStr = Ajp13Util.getMethod(methodCode);
        String protocolStr = Ajp13Util.getString(buf);
        String requestURI = Ajp13Util.getString(buf);

        RequestLine requestLine = new RequestLine(methodStr, requestURI, protocolStr);

        String remoteAddr = Ajp13Util.getString(buf);
        String remoteHost = Ajp13Util.getString(buf);
        String serverName = Ajp13Util.getString(buf);
        int serverPort = buf.getShort();
        // Only a byte of exactly 1 means SSL; any other value, 2 included, counts as plain.
        boolean isSsl = buf.get() == 1;

        CaseInsensitiveHeaderNameMap<ByteString> requestHeaderMap =
                new CaseInsensitiveHeaderNameMap<>();

        // Each header is a name followed by a string value; the value is kept as raw bytes in a
        // ByteString rather than decoded to a String.
        int numHeaders = buf.getShort();
        for (int i = 0; i < numHeaders; i++) {
            String headerName = Ajp13Util.getHeaderName(buf);
            byte[] headerValue = Ajp13Util.getStringByteArray(buf);
            ByteString headerValueByteString = new ByteString(headerValue);
            requestHeaderMap.put(headerName, headerValueByteString);
        }


        Ajp13Request.Builder ajp13RequestBuilder = new Ajp13Request.Builder();

        ajp13RequestBuilder.remoteAddr(remoteAddr).remoteHost(remoteHost)
                .serverName(serverName).serverPort(serverPort).ssl(isSsl);

        // Each attribute code is followed by its value, so every case must consume exactly that
        // value to keep the next code aligned.
        while (true) {
            byte attributeCode = buf.get();

            if (attributeCode == SC_A_ARE_DONE) {
                break;
            }

            switch (attributeCode) {
                case SC_A_REMOTE_USER:
                    String remoteUser = Ajp13Util.getString(buf);
                    ajp13RequestBuilder.remoteUser(remoteUser);
                    break;
                case SC_A_AUTH_TYPE:
                    String authType = Ajp13Util.getString(buf);
                    ajp13RequestBuilder.authType(authType);
                    break;
                case SC_A_QUERY_STRING:
                    String queryString = Ajp13Util.getString(buf);
                    requestLine.setQueryString(queryString);
                    break;
                case SC_A_JVM_ROUTE:
                    // the route is read and ignored
                    Ajp13Util.getString(buf);
                    break;
                case SC_A_SSL_CERT:
                    byte[] sslCert = Ajp13Util.getStringByteArray(buf);
                    ajp13RequestBuilder.sslCert(sslCert);
                    break;
                case SC_A_SSL_CIPHER:
                    String sslCipher = Ajp13Util.getString(buf);
                    ajp13RequestBuilder.sslCipher(sslCipher);
                    break;
                case SC_A_SSL_SESSION:
                    String sslSession = Ajp13Util.getString(buf);
                    ajp13RequestBuilder.sslSession(sslSession);
                    break;
                case SC_A_SSL_KEY_SIZE:
                    // Key size is sent as a two-byte integer, not as a string.
                    int sslKeySize = buf.getShort();
                    ajp13RequestBuilder.sslKeySize(sslKeySize);
                    break;
                case SC_A_REQ_ATTRIBUTE:
                    String name = Ajp13Util.getString(buf);
                    String value = Ajp13Util.getString(buf);
                    ajp13RequestBuilder.attribute(name, value);
                    break;
                // Rebuilds the request line with the sent method name, carrying over any query
                // string already read, so the result is the same whichever of the two attributes
                // arrives first; a query string arriving later is set on the new line.
                case SC_A_STORED_METHOD:
                    // the method of code 0xFF (SC_M_JK_STORED), e.g. PATCH
                    String query = requestLine.getQueryString();
                    requestLine = new RequestLine(Ajp13Util.getString(buf), requestURI, protocolStr);
                    requestLine.setQueryString(query);
                    break;
                default:
                    // context, servlet path and secret: one string each
                    Ajp13Util.getString(buf);
                    break;
            }
        }

        // Built only after the loop, since the query string and stored method can still change the
        // request line up to the terminator.
        HttpRequest httpRequest = new HttpRequest(requestLine, requestHeaderMap);
        Ajp13Request ajp13Request = ajp13RequestBuilder.build(httpRequest);

        return ParseResult.done(ajp13Request);
    }

}
