/*
 * Holds a parsed HTTP request's method, protocol, URI and query bytes along with its header
 * values, and derives connection, body and client facts from those headers. Headers go in through
 * addHeader. It keeps every value for a name in arrival order, stores the first value separately
 * for single-value lookups, and records a lower-case alias so that lookups can fall back to a
 * case-insensitive match. Connection tokens, chunked encoding, content length, remote address and
 * scheme are each computed from the headers the first time they are asked for, then cached.
 * Headers should therefore be in place before those getters are first called.
 */
package jeus.servlet.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import jeus.servlet.ServletLoggers;
import jeus.servlet.util.ByteString;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;

/**
 * This class contains HTTP header information.<br>
 */
public class RequestHeader implements Serializable {
    private static final long serialVersionUID = 70L;
    
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
    
    public static final int HEADER_BUFFER_SIZE = 1024;

    /* HTTP Method */
    private final ByteString methodBytes = new ByteString();

    /* HTTP Protocol */
    private final ByteString protocolBytes = new ByteString();

    /* http decoded Uri and parameter */
    private final ByteString decodedRequestURIBytes = new ByteString();

    /* original Uri */
    private final ByteString originalRequestURIBytes = new ByteString();

    /* Query String */
    private final ByteString queryStringBytes = new ByteString();

    /**
     * Holds the first value added under each exact name; getHeader, getHeaderMB and getHeaderNames
     * read only this map.
     */
    private final Map<String, ByteString> headersMB = new HashMap<String, ByteString>();

    /**
     * Holds every value for each exact name in the order added; getHeaders and the debug dump read
     * this map.
     */
    private final Map<String, List<ByteString>> multipleHeaderValuesMB = new HashMap<String, List<ByteString>>();

    /**
     * Maps the lower-cased name, or the name unchanged when lowering was not asked for, to the
     * spelling it was added under; if "Host" and then "HOST" are added, the key "host" ends up
     * pointing at "HOST".
     */
    private final Map<String, String> lowCaseHeaderNameToActualHeaderNameMap = new HashMap<String, String>();

    /**
     * content-length of HTTP header
     */
    protected long contentLength = -1L;

    /**
     * Set once the Content-Length header has been read successfully or a length was set directly,
     * so the header is not parsed again; contentLength of -1 means the length is unknown.
     */
    protected boolean isContentLengthHeaderChecked = false;

    /**
     * Tells whether isChunkedTransferEncoding has already computed its cached answer.
     */
    private boolean isTransferEncodingChecked = false;

    private boolean isChunkedTransferEncoding = false;

    /**
     * scheme
     */
    private String scheme = null;

    /**
     * remoteAddress
     */
    private String remoteAddress = null;

    /**
     * Tells whether scheme holds a computed value; scheme stays null until getScheme runs.
     */
    private boolean isSchemeChecked = false;

    /**
     * Tells whether remoteAddress holds a computed value from getRemoteAddr.
     */
    private boolean isRemoteAddrChecked = false;

    /**
     * Holds the lower-cased Connection tokens built lazily by getConnectionHeaders; null means not
     * yet parsed, and clearConnectionHeaders resets it to null.
     */
    private Set<String> connectionHeaders;
    
    /**
     * Trailer Fields
     */
    private final Map<String, String> trailerFields = new HashMap<>();

    public ByteString getMethodBytes() {
        return methodBytes;
    }

    public ByteString getProtocolBytes() {
        return protocolBytes;
    }

    public ByteString getDecodedRequestURIBytes() {
        return decodedRequestURIBytes;
    }

    public ByteString getOriginalRequestURIBytes() {
        return originalRequestURIBytes;
    }

    public ByteString getQueryStringBytes() {
        return queryStringBytes;
    }

    /**
     * A new list and a new alias entry are made only the first time this exact name is seen; later
     * values for the same name are appended and do not replace the first value kept in headersMB.
     */
    public final void addHeader(String name, ByteString valueMB, boolean needToLowerCase) {
        List<ByteString> valueMBs = multipleHeaderValuesMB.get(name);
        if (valueMBs == null) {
            valueMBs = new ArrayList<ByteString>();
            String actualName = (needToLowerCase) ? StringUtil.toLowerCase(name) : name;
            lowCaseHeaderNameToActualHeaderNameMap.put(actualName, name);
        }
        valueMBs.add(valueMB);

        if (!headersMB.containsKey(name)) {
            headersMB.put(name, valueMB);
        }

        // The put is needed because a freshly created list is not yet in the map; for an existing
        // list it just stores the same list again.
        multipleHeaderValuesMB.put(name, valueMBs);
    }

    /**
     * Remove a header from the underlying data structure below.
     * @param name The name of the header to be removed
     * @see RequestHeader#headersMB
     * @see RequestHeader#multipleHeaderValuesMB
     */
    public final void removeHeader(String name) {
        // Only the exact name is removed; the lower-case alias entry stays, and values stored
        // under a different-case spelling of the same header are left in place.
        headersMB.remove(name);
        multipleHeaderValuesMB.remove(name);
    }

    public final void addHeader(String name, String value, boolean needToLowerCase) {
        ByteString valueMB = new ByteString();
        valueMB.setString(value);
        addHeader(name, valueMB, needToLowerCase);
    }

    public final void addHeader(String name, byte[] value, int start, int length, boolean needToLowerCase) {
        ByteString valueMB = new ByteString();
        valueMB.setBytes(value, start, length);
        addHeader(name, valueMB, needToLowerCase);
    }

    /**
     * Returns a new list of strings, so changes to it do not touch stored values; a null or
     * unknown name gives an immutable empty list.
     */
    public List<String> getHeaders(String name) {
        if (name == null)
            return Collections.emptyList();

        List<ByteString> valueMBs = multipleHeaderValuesMB.get(name);
        if (valueMBs == null) {
            // On an exact-case miss, retries with the spelling recorded under the lower-cased
            // name; for example, "content-type" finds values added as "Content-Type" with lowering
            // enabled.
            String actualHeaderName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
            if (actualHeaderName != null)
                valueMBs = multipleHeaderValuesMB.get(actualHeaderName);
        }

        if (valueMBs == null)
            return Collections.emptyList();

        List<String> values = new ArrayList<String>();

        for (ByteString mb : valueMBs) {
            values.add(mb.toString());
        }

        return values;
    }

    /**
     * Returns only the first value stored for the name, using the same exact-then-alias lookup as
     * getHeaders.
     */
    public ByteString getHeaderMB(String name) {
        if (name == null)
            return null;

        ByteString value = headersMB.get(name);
        if (value == null) {
            String actualHeaderName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
            if (actualHeaderName != null)
                value = headersMB.get(actualHeaderName);
        }

        return value;
    }

    public String getHeader(String name) {
        ByteString valueMB = getHeaderMB(name);

        if (valueMB == null)
            return null;

        return valueMB.toString();
    }

    /**
     * Names come back in the spelling they were added with, one per distinct exact name, in
     * hash-map order.
     */
    Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headersMB.keySet());
    }

    /**
     * Builds a debug dump with a "[headers]" line followed by one tab-indented "name:value" line
     * per value; the builder is empty when there are no headers, and the order follows hash-map
     * iteration.
     */
    public StringBuilder getHeadersAsStringBuilder() {
        final StringBuilder headerStringBuilder = new StringBuilder();

        Set<Map.Entry<String, List<ByteString>>> entries = multipleHeaderValuesMB.entrySet();

        if (!entries.isEmpty()) {
            headerStringBuilder.append("\t[headers]").append(StringUtil.lineSeparator);
            for (Map.Entry<String, List<ByteString>> entry : entries) {
                List<ByteString> values = entry.getValue();
                if (values != null) {
                    for (ByteString mb : values) {
                        headerStringBuilder.append("\t  ").append(entry.getKey()).append(":").append(mb).append(StringUtil.lineSeparator);
                    }
                }
            }
        }

        return headerStringBuilder;
    }

    void addConnectionHeader(String hdr) {
        // Goes through getConnectionHeaders so that the Connection header is parsed before the
        // extra token joins the cached set.
        Set<String> connectionHeaders = getConnectionHeaders();
        connectionHeaders.add(hdr);
    }

    /**
     * Dropping the cache and the first Connection value from headersMB means a later
     * getConnectionHeaders finds no Connection header and returns an empty set. The full value
     * list in multipleHeaderValuesMB is kept, so getHeaders still sees those values.
     */
    void clearConnectionHeaders() {
        connectionHeaders = null;

        String name = "Connection";
        if (headersMB.containsKey(name)) {
            headersMB.remove(name);
        } else {
            // If neither spelling is known, key is null and the remove does nothing.
            String key = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
            headersMB.remove(key);
        }
    }
    
    public Set<String> getConnectionHeaders() {
        Set<String> connectionHeaders = this.connectionHeaders;
        
        if (connectionHeaders == null) {
            // first check
            
            connectionHeaders = new HashSet<String>();
            
            // The set is cached before parsing, and callers receive this same live set, so tokens
            // they add persist until clearConnectionHeaders.
            this.connectionHeaders = connectionHeaders;
            // Only the first Connection header value is parsed.
            String hv = getHeader("Connection");
            
            if (hv != null) {
                boolean closePresent = false;
                boolean keepAlivePresent = false;
                // Tokens are split on commas, then trimmed and lower-cased, so "Keep-Alive ,
                // Upgrade" yields {keep-alive, upgrade}.
                StringTokenizer tokenizer = new StringTokenizer(hv, ",");
                
                while (tokenizer.hasMoreTokens()) {
                    String text = tokenizer.nextToken().trim();
                    text = StringUtil.toLowerCase(text);
                    connectionHeaders.add(text);
                    if ("close".equals(text)) {
                        closePresent = true;
                    } else if ("keep-alive".equals(text)) {
                        keepAlivePresent = true;
                    }
                }
                
                if (closePresent && keepAlivePresent) {
                    // If header contains "close" and "keep-alive"
                    // we remove one of them. The option we choose
                    // is the one that corresponds to the protocol used
                    // by the client.
                    String ver = protocolBytes.toString();
                    // For example, "close, keep-alive" leaves {keep-alive} on a request whose
                    // protocol string matches ProtocolVersion.HTTP11, and leaves {close} on any
                    // other protocol string.
                    if (ver != null && ver.equals(ProtocolVersion.HTTP11.getString())) {
                        // HTTP 1.1 connection, so remove "close"
                        connectionHeaders.remove("close");
                    } else {
                        // HTTP 1.0 connection, so remove "keep-alive"
                        connectionHeaders.remove("keep-alive");
                    }
                }
            }
        }
        
        return connectionHeaders;
    }
    
    public boolean isChunkedTransferEncoding() {
        if (isTransferEncodingChecked) {
            return isChunkedTransferEncoding;
        }

        String tranferEncoding = getHeader("Transfer-Encoding");

        // Only a first value equal to "chunked" as a whole, in any case, counts; "gzip, chunked"
        // gives false.
        if (tranferEncoding != null && tranferEncoding.equalsIgnoreCase("chunked")) {
            isChunkedTransferEncoding = true;
        }

        isTransferEncodingChecked = true;

        return isChunkedTransferEncoding;
    }
    
    /**
     * Marks the length as checked, so getContentLengthLong returns cl without reading the header,
     * even when cl is -1.
     */
    public void setContentLengthLong(long cl) {
        isContentLengthHeaderChecked = true;
        contentLength = cl;
    }

    public long getContentLengthLong() throws NumberFormatException {
        long clTemp = contentLength;
        // The header is read only while the length is still unknown and unchecked; a missing
        // header leaves -1 and marks the length as checked.
        if (clTemp <= -1 && isContentLengthHeaderChecked == false) {
            String cl = getHeader("Content-Length");
            if (cl != null) {
                // A non-numeric value makes Long.parseLong throw NumberFormatException before the
                // checked flag is set, so the next call parses the header and throws again.
                clTemp = Long.parseLong(cl);
                contentLength = clTemp;
            }
            isContentLengthHeaderChecked = true;
            return clTemp;
        }
        return clTemp;
    }

    public String getRemoteAddr() {
        if (isRemoteAddrChecked) {
            return remoteAddress;
        }

        remoteAddress = getHeader("X-Forwarded-For");
        if (remoteAddress == null || remoteAddress.length() == 0 || "unknown".equalsIgnoreCase(remoteAddress)) {
            remoteAddress = getHeader("Proxy-Client-IP");
        }

        if (remoteAddress == null || remoteAddress.length() == 0 || "unknown".equalsIgnoreCase(remoteAddress)) {
            remoteAddress = getHeader("WL-Proxy-Client-IP");
        }

        if (remoteAddress == null || remoteAddress.length() == 0 || "unknown".equalsIgnoreCase(remoteAddress)) {
            remoteAddress = getHeader("HTTP_CLIENT_IP");
        }

        if (remoteAddress == null || remoteAddress.length() == 0 || "unknown".equalsIgnoreCase(remoteAddress)) {
            remoteAddress = getHeader("HTTP_X_FORWARDED_FOR");
        }

        if (remoteAddress == null || remoteAddress.length() == 0 || "unknown".equalsIgnoreCase(remoteAddress)) {
            // An empty string, not null, means no header gave an address; it is cached like any
            // other result.
            remoteAddress = "";
        }

        isRemoteAddrChecked = true;

        return remoteAddress;
    }

    /**
     * A non-empty X-Forwarded-Proto wins; otherwise a present WL-Proxy-SSL header maps "true" in
     * any case to https and any other value to http.
     */
    private String clientScheme() {
        String proto = "";

        String hdr = getHeader("X-Forwarded-Proto");

        if (hdr != null && hdr.length() != 0) {
            proto = hdr;
        } else if (getHeader("WL-Proxy-SSL") != null) {
            boolean isHttps = Boolean.parseBoolean(getHeader("WL-Proxy-SSL"));

            if (isHttps) {
                proto = "https";
            } else {
                proto = "http";
            }
        }

        // Any other value becomes empty; for example, "wss" gives "" without consulting
        // WL-Proxy-SSL. An accepted value keeps its case, so "HTTPS" is returned as "HTTPS".
        if (!(proto.equalsIgnoreCase("https") || proto.equalsIgnoreCase("http"))) {
            proto = "";
        }

        return proto;
    }

    /**
     * The scheme is computed once, so header changes made after the first call do not affect the
     * cached result.
     */
    public String getScheme() {
        if (isSchemeChecked) {
            return scheme;
        }

        scheme = clientScheme();
        isSchemeChecked = true;

        return scheme;
    }
}
