package jeus.servlet.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.ServletRequest;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestEncodingPolicy;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HostInfo;
import jeus.util.message.JeusMessageBundles;

/**
 * Request helpers: URL decoding, path normalization, query and form parameters, and the client
 * address from the Forwarded and X-Forwarded-For headers.
 */
public final class RequestUtil {

    private static final String PRECOMPILE_PARAMETER = "jsp_precompile";

    private RequestUtil() {
    }

    public static String simpleDecodeUrl(String s) {
        return simpleDecodeUrl(s, true);
    }

    /**
     * Decodes %XX escapes into ISO-8859-1 chars (one char per byte, so that a charset can be
     * applied afterwards); '+' becomes a space when plusAsSpace. A '%' not followed by two hex
     * digits is kept as it is.
     */
    public static String simpleDecodeUrl(String s, boolean plusAsSpace) {
        if (s == null || (s.indexOf('%') < 0 && (!plusAsSpace || s.indexOf('+') < 0))) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+' && plusAsSpace) {
                out.append(' ');
            } else if (c == '%' && i + 2 < s.length() && StringUtil.hex(s.charAt(i + 1)) >= 0
                    && StringUtil.hex(s.charAt(i + 2)) >= 0) {
                out.append((char) ((StringUtil.hex(s.charAt(i + 1)) << 4) | StringUtil.hex(s.charAt(i + 2))));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Undoes JavaScript escape(): %uXXXX and %XX give the char of that code.
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                if (i + 5 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
                    out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } else if (i + 2 < s.length() && isHex(s, i + 1, 2)) {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (StringUtil.hex(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Backslashes become '/', and runs of '/' become one.
     */
    public static String canonicalPath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i) == '\\' ? '/' : path.charAt(i);
            if (c != '/' || out.length() == 0 || out.charAt(out.length() - 1) != '/') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String removeDotDot(String path) {
        return removeDotDotInURI(path, true);
    }

    /**
     * Resolves ".." segments against the segment before them ("/a/b/../c" gives "/a/c"); one that
     * would climb above the root is dropped. "." segments are dropped too when removeDot. A final
     * "/" (or a final dot segment) leaves the result ending in "/".
     */
    public static String removeDotDotInURI(String uri, boolean removeDot) {
        if (uri == null || (uri.indexOf("/.") < 0 && !uri.startsWith("."))) {
            return uri;
        }
        Deque<String> segments = new ArrayDeque<String>();
        String[] parts = uri.split("/", -1);
        boolean trailingSlash = false;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (part.equals("..")) {
                segments.pollLast();
                trailingSlash = last;
            } else if (part.equals(".") && removeDot) {
                trailingSlash = last;
            } else if (part.isEmpty() && i > 0) {
                trailingSlash = last;
                if (!last) {
                    segments.addLast(part);
                }
            } else if (i > 0 || !part.isEmpty()) {
                segments.addLast(part);
                trailingSlash = false;
            }
        }
        StringBuilder out = new StringBuilder(uri.length());
        for (String segment : segments) {
            out.append('/').append(segment);
        }
        if (trailingSlash || out.length() == 0) {
            out.append('/');
        }
        return uri.startsWith("/") ? out.toString() : out.substring(1);
    }

    /**
     * A URI scheme character (RFC 3986): letter, digit, '+', '-' or '.'.
     */
    public static boolean isSchemeChar(char c) {
        return Ascii.isAlphaDigit(c) || c == '+' || c == '-' || c == '.';
    }

    /**
     * True for a JSP precompile request: a query string with jsp_precompile, empty or "true"
     * (or "false", which asks that the page is not run either).
     */
    public static boolean isJspPreCompile(ServletRequest request) {
        String query = ((javax.servlet.http.HttpServletRequest) request).getQueryString();
        if (query == null || !query.contains(PRECOMPILE_PARAMETER)) {
            return false;
        }
        String value = request.getParameter(PRECOMPILE_PARAMETER);
        return value != null && (value.isEmpty() || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
    }

    /**
     * Parses "a=1&b=x+y&c" (already in bytes of the query encoding) into the map as query
     * parameters; names and values are URL-decoded byte for byte. Pairs with an empty name are
     * skipped.
     */
    public static void processQueryString(byte[] query, RequestParameterMap map) {
        parseParameters(query, 0, query.length, map, true);
    }

    private static void parseParameters(byte[] data, int from, int to, RequestParameterMap map, boolean isQuery) {
        int start = from;
        while (start < to) {
            int end = start;
            while (end < to && data[end] != '&') {
                end++;
            }
            int eq = start;
            while (eq < end && data[eq] != '=') {
                eq++;
            }
            byte[] name = urlDecode(data, start, eq);
            byte[] value = eq < end ? urlDecode(data, eq + 1, end) : new byte[0];
            if (name.length > 0) {
                map.put(name, value, isQuery);
            }
            start = end + 1;
        }
    }

    private static byte[] urlDecode(byte[] data, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        for (int i = from; i < to; i++) {
            byte b = data[i];
            if (b == '+') {
                out.write(' ');
            } else if (b == '%' && i + 2 < to && StringUtil.hex((char) data[i + 1]) >= 0
                    && StringUtil.hex((char) data[i + 2]) >= 0) {
                out.write((StringUtil.hex((char) data[i + 1]) << 4) | StringUtil.hex((char) data[i + 2]));
                i += 2;
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads an application/x-www-form-urlencoded body into a new parameter map, which also keeps
     * the raw body (getPostData). Only a POST body is read unless anyMethod, and none once the
     * application read the body through getReader. null when there is no form body to read.
     * A body above the connection's maximum post size gives a 413.
     */
    public static RequestParameterMap readFormData(HttpServletRequestImpl request, ServletInputStreamImpl in,
            boolean anyMethod, RequestEncodingPolicy policy) throws IOException {
        String contentType = request.getContentType();
        if (in == null || request.isUsingReader() || (!anyMethod && !"POST".equals(request.getMethod()))
                || contentType == null || !contentType.trim().toLowerCase().startsWith(
                        HttpServletRequestImpl.CONTENT_TYPE_FORM_URLENCODED)) {
            return null;
        }

        long length = request.getContentLengthLong();
        long maxPostSize = request.getMaxPostSize();
        if (maxPostSize > 0 && length > maxPostSize) {
            throw new HttpRuntimeException(413, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807));
        }

        byte[] body;
        if (length >= 0) {
            body = new byte[(int) length];
            if (IOUtil.readFully(in, body) < body.length) {
                throw new java.io.EOFException();
            }
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk, 0, chunk.length)) > 0) {
                out.write(chunk, 0, n);
                if (maxPostSize > 0 && out.size() > maxPostSize) {
                    throw new HttpRuntimeException(413, JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807));
                }
            }
            body = out.toByteArray();
        }

        RequestParameterMap map = new RequestParameterMap(policy);
        map.setMaxParameterCount(request.getMaxParameterCount());
        parseParameters(body, 0, body.length, map, false);
        map.setPostData(body);
        return map;
    }

    /**
     * A reader over the body in the request's character encoding (ISO-8859-1 when none is set).
     */
    public static BufferedReader getReader(HttpServletRequestImpl request, ServletInputStreamImpl in) throws IOException {
        String encoding = request.getCharacterEncodingInternal();
        Charset charset;
        try {
            charset = encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new java.io.UnsupportedEncodingException(encoding);
        }
        return new BufferedReader(new InputStreamReader(in, charset));
    }

    /**
     * The client of the first element of a Forwarded header (RFC 7239), from its "for"
     * parameter: for=192.0.2.60, for="[2001:db8::1]:4711". null when it has none.
     */
    public static HostInfo parseForwardedHeader(String header) {
        if (header == null) {
            return null;
        }
        int comma = header.indexOf(',');
        String first = comma < 0 ? header : header.substring(0, comma);
        for (String pair : first.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase("for")) {
                String value = pair.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return toHostInfo(value);
            }
        }
        return null;
    }

    /**
     * The client of an X-Forwarded-For header: its first (leftmost) address. null when empty.
     */
    public static HostInfo parseXForwardedForHeader(String header) {
        if (header == null) {
            return null;
        }
        int comma = header.indexOf(',');
        return toHostInfo((comma < 0 ? header : header.substring(0, comma)).trim());
    }

    private static HostInfo toHostInfo(String address) {
        if (address.isEmpty()) {
            return null;
        }
        // a bare IPv6 address has no port and is not split at its colons
        if (!address.startsWith("[") && address.indexOf(':') != address.lastIndexOf(':')) {
            return new HostInfo(address);
        }
        return HostInfo.fromServerAddressToHostInfo(address, 0);
    }
}
