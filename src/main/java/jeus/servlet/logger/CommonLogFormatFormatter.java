/*
 * Turns access log records into text lines after a configured pattern. setPattern expands an
 * alias, then splits the pattern once into an ordered list of literal strings and parsed codes.
 * format walks that list for each access record, asks value for each code, and writes "-" for a
 * value that is null or that threw. A finished line is stored on the record under an id that
 * includes the pattern, so formatting the record again returns the stored line. Records that are
 * not access records are left to the superclass.
 */
package jeus.servlet.logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.LogRecord;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.util.logging.JeusLogRecord;

/**
 * Access log lines after a pattern in the common log format notation: "common", "combined",
 * "default", or a pattern of literal text and these codes:
 * %a remote address, %A local address, %b bytes sent ("-" for none), %B bytes sent, %h remote host
 * (resolved only when resolveHosts), %H protocol, %l "-", %m method, %p local port, %q query
 * string with its '?', %r request line, %s status, %t time ([dd/MMM/yyyy:HH:mm:ss Z]), %{format}t
 * time in a SimpleDateFormat format, %u remote user, %U URL path, %v server name, %D processing
 * time in ms, %T in seconds, %I thread name, %{name}i request header, %{name}o response header,
 * %{name}c cookie, %{name}r request attribute, %% a '%'. A value that is missing is written "-".
 */
public class CommonLogFormatFormatter extends AccessLogFormatter {

    /**
     * The common log format: host, ident, user, time, quoted request line, status and bytes, with
     * "-" for zero bytes.
     */
    private static final String COMMON = "%h %l %u %t \"%r\" %s %b";
    /**
     * The common format plus the quoted Referer and User-Agent request headers.
     */
    private static final String COMBINED = COMMON + " \"%{Referer}i\" \"%{User-Agent}i\"";

    /** Literal text (as a String) and codes (as Element) in the order of the pattern. */
    private volatile List<Object> elements = new ArrayList<Object>();
    /**
     * The pattern as passed to setPattern, alias name included; it keys the line cached on a
     * record.
     */
    private volatile String pattern;
    /**
     * Read on every %h value, so a change applies to the next line formatted.
     */
    private volatile boolean resolveHosts;

    /**
     * One parsed code: its letter, the text between the braces before it if there were any, and
     * for 't' its date format.
     */
    private static final class Element {
        final char code;
        final String param;
        final SimpleDateFormat dateFormat;

        Element(char code, String param) {
            this.code = code;
            this.param = param;
            // Only 't' gets a date format, built once per code; Locale.US keeps month
            // abbreviations in English whatever the default locale is.
            this.dateFormat = code != 't' ? null
                    : new SimpleDateFormat(param == null ? "'['dd/MMM/yyyy:HH:mm:ss Z']'" : param, Locale.US);
        }
    }

    public void setPattern(String pattern) {
        // Aliases match exactly and case-sensitively; "default" takes DEFAULT_FORMAT from the
        // superclass, and any other string is parsed as a pattern itself.
        String p = "common".equals(pattern) ? COMMON : "combined".equals(pattern) ? COMBINED
                : "default".equals(pattern) ? DEFAULT_FORMAT : pattern;
        List<Object> parsed = new ArrayList<Object>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // A '%' that ends the pattern is kept as literal text.
            if (c != '%' || i + 1 >= p.length()) {
                text.append(c);
                continue;
            }
            char next = p.charAt(++i);
            String param = null;
            if (next == '{') {
                int close = p.indexOf('}', i);
                // A '{' with no '}' after it, or a '}' that ends the pattern, leaves no code
                // letter: the rest from the '%' is kept as text and parsing stops, so "x
                // %{Referer" stays the literal "x %{Referer".
                if (close < 0 || close + 1 >= p.length()) {
                    text.append('%').append(p.substring(i));
                    break;
                }
                param = p.substring(i + 1, close);
                // i moves to the letter after '}', so "%{User-Agent}i" yields code 'i' with param
                // "User-Agent".
                i = close + 1;
                next = p.charAt(i);
            }
            // "%%" gives one literal '%'; a braced param written before that '%' is dropped.
            if (next == '%') {
                text.append('%');
                continue;
            }
            // Pending literal text is flushed first so the list keeps the pattern's order.
            if (text.length() > 0) {
                parsed.add(text.toString());
                text.setLength(0);
            }
            parsed.add(new Element(next, param));
        }
        if (text.length() > 0) {
            parsed.add(text.toString());
        }
        // The new list replaces the old one whole, so a format already running goes on with the
        // list it read.
        this.elements = parsed;
        this.pattern = pattern;
    }

    public void setResolveHosts(boolean resolveHosts) {
        this.resolveHosts = resolveHosts;
    }

    @Override
    public String format(LogRecord r) {
        // Only access records are formatted here; any other record goes to the superclass.
        if (!(r instanceof JeusLogRecord) || ((JeusLogRecord) r).getType() != JeusLogRecord.Type.ACCESS_RECORD) {
            return super.format(r);
        }
        JeusLogRecord record = (JeusLogRecord) r;
        // The id includes the pattern, so formatters with different patterns cache different lines
        // on the same record.
        String id = FORMATTER_ID + pattern;
        String line = record.getFormattedMessage(id);
        if (line != null) {
            return line;
        }
        HttpServletRequest request = (HttpServletRequest) record.getRequest();
        HttpServletResponse response = (HttpServletResponse) record.getResponse();
        StringBuilder builder = new StringBuilder();
        for (Object element : elements) {
            if (element instanceof String) {
                builder.append((String) element);
            } else {
                String value;
                // A code that throws, such as a Content-Length header that is not a number, is
                // written "-" instead of failing the whole line.
                try {
                    value = value((Element) element, record, request, response);
                } catch (RuntimeException e) {
                    value = null;
                }
                builder.append(value == null ? "-" : value);
            }
        }
        // lineSeparator comes from the superclass and ends each cached line.
        line = builder.append(lineSeparator).toString();
        record.setFormattedMessage(id, line);
        return line;
    }

    private String value(Element e, JeusLogRecord record, HttpServletRequest request, HttpServletResponse response) {
        switch (e.code) {
            case 'a': return request.getRemoteAddr();
            case 'A': return request.getLocalAddr();
            // %b writes "-" when zero bytes were sent, while %B writes "0".
            case 'b': return bytesSent(response) == 0 ? null : String.valueOf(bytesSent(response));
            case 'B': return String.valueOf(bytesSent(response));
            // Without resolveHosts, %h gives the same value as %a and asks for no host name.
            case 'h': return resolveHosts ? request.getRemoteHost() : request.getRemoteAddr();
            case 'H': return request.getProtocol();
            case 'l': return null;
            case 'm': return request.getMethod();
            case 'p': return String.valueOf(request.getLocalPort());
            // Written with its '?', and as an empty string rather than "-" when there is no query.
            case 'q': return request.getQueryString() == null ? "" : "?" + request.getQueryString();
            // With braces, %{name}r is that request attribute; without them it is the request
            // line, so method GET, URI /a, query x=1 and protocol HTTP/1.1 give "GET /a?x=1
            // HTTP/1.1".
            case 'r':
                if (e.param != null) {
                    Object attribute = request.getAttribute(e.param);
                    return attribute == null ? null : attribute.toString();
                }
                return request.getMethod() + " " + request.getRequestURI()
                    + (request.getQueryString() == null ? "" : "?" + request.getQueryString()) + " " + request.getProtocol();
            case 's': return String.valueOf(response.getStatus());
            case 't':
                // Each element's SimpleDateFormat is shared by every thread using this formatter
                // and is not thread-safe, hence the lock; the time written is the log record's.
                synchronized (e.dateFormat) {
                    return e.dateFormat.format(new Date(record.getMillis()));
                }
            case 'u': return request.getRemoteUser();
            case 'U': return request.getRequestURI();
            case 'v': return request.getServerName();
            case 'D': return String.valueOf(record.getProcessingTime());
            // Integer division truncates: 1999 ms gives 1.
            case 'T': return String.valueOf(record.getProcessingTime() / 1000);
            case 'I': return Thread.currentThread().getName();
            case 'i': return e.param == null ? null : request.getHeader(e.param);
            case 'o': return e.param == null ? null : response.getHeader(e.param);
            case 'c': return cookie(request, e.param);
            // An unknown code is echoed, so %z gives "%z"; any param it had is not written.
            default: return "%" + e.code;
        }
    }

    /**
     * The container's own response reports how much content it wrote; any other response falls
     * back to the Content-Length header, and to 0 when that header is absent.
     */
    private static long bytesSent(HttpServletResponse response) {
        if (response instanceof HttpServletResponseImpl) {
            return ((HttpServletResponseImpl) response).getCurrentContentCount();
        }
        String length = response.getHeader("Content-Length");
        return length == null ? 0 : Long.parseLong(length.trim());
    }

    /**
     * Returns the value of the first cookie with the name, or null, written "-", when none matches
     * or the code had no braces.
     */
    private static String cookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null && name != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
