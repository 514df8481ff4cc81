package jeus.servlet.engine;

import java.security.Principal;
import java.util.Enumeration;

import jeus.util.HostInfo;

/**
 * The container's view of one received request that JeusServletRequest presents to an
 * application: request line, headers, connection ends, caller and container attributes.
 */
public interface Request {
    String getMethod();

    String getRequestUri();

    String getQueryString();

    String getProtocol();

    String getHeader(String name);

    Enumeration<String> getHeaders(String name);

    Enumeration<String> getHeaderNames();

    /** The host and port the request was addressed to (Host header or connection). */
    HostInfo getHostInfo();

    boolean isSecure();

    String getRemoteAddr();

    int getRemotePort();

    String getLocalName();

    String getLocalAddr();

    int getLocalPort();

    Principal getPrincipal();

    String getAuthType();

    /** Attributes the container keeps on the request, such as the dispatcher type. */
    Object getAttribute(String name);

    boolean isAsyncStarted();

    /** True once the response is complete; the request may not be used after that. */
    boolean isFinished();
}
