/*
 * Gathers the logger names used by the servlet engine as string constants that form a dotted
 * hierarchy under one common root, and offers a single lookup method that returns the logger for
 * any such name. Each constant is built by appending a suffix to a parent constant, so JVM_HOTSWAP
 * resolves to the loader name plus ".hotswap", and the request, response and shutdown names sit
 * under the engine name rather than directly under the root.
 */
package jeus.servlet;

import jeus.util.logging.JeusLogger;

/**
 * Holds only static members; callers pass one of these constants to getLogger rather than writing
 * the strings by hand.
 */
public class ServletLoggers {

	/**
	 * Root prefix for every constant below; changing it renames the whole tree, since each name is
	 * derived from it directly or through a parent constant.
	 */
	private static final String BASE = "jeus.servlet";	

	/**
	 * {@value}
	 */
	public static final String CLASSLOADER = BASE+ ".loader";

	/**
	 * {@value}
	 */
	public static final String JVM_HOTSWAP = CLASSLOADER + ".hotswap";

	/**
	 * {@value}
	 */
	public static final String DEPLOYMENT = BASE+ ".deployment";

	/**
	 * {@value}
	 */
	public static final String ENGINE = BASE+ ".engine";

	/**
	 * {@value}
	 */
	public static final String LISTENER = BASE+ ".listener";

	/**
	 * {@value}
	 */
	public static final String LISTENER_HTTP = LISTENER + ".http";

	/**
	 * {@value}
	 */
	public static final String LISTENER_AJP13 = LISTENER + ".ajp13";

	/**
	 * {@value}
	 */
	public static final String LISTENER_TCP = LISTENER + ".tcp";

	/**
	 * {@value}
	 */
	public static final String SHUTDOWN= ENGINE + ".shutdown";

	/**
	 * {@value}
	 */
	public static final String SECURITY= BASE + ".security";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL= BASE + ".threadpool";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL_NOTIFY= THREADPOOL + ".notify";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL_HTTP = THREADPOOL + ".http";

    /**
     * {@value}
     */
    public static final String THREADPOOL_TCP = THREADPOOL + ".tcp";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL_AJP13 = THREADPOOL + ".ajp13";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL_WEBTOB = THREADPOOL + ".webtob";

	/**
	 * {@value}
	 */
	public static final String THREADPOOL_TMAX = THREADPOOL + ".tmax";

	/**
	 * {@value}
	 */
	public static final String JSP = BASE+ ".jsp";

	/**
	 * {@value}
	 */
	public static final String JSP_COMPILER = JSP + ".compiler";

	/**
	 * {@value}
	 */
	public static final String JSP_FILE = JSP + ".file";

	/**
	 * {@value}
	 */
	public static final String JSP_MONITOR = JSP + ".monitor";

	/**
	 * {@value}
	 */
	public static final String JSP_RELOADER = JSP+ ".reloader";

	/**
	 * {@value}
	 */
	public static final String MONITOR = BASE + ".monitor";

	/**
	 * {@value}
	 */
	public static final String REQUEST = ENGINE+ ".request";

	/**
	 * {@value}
	 */
	public static final String REQUEST_HTTP = REQUEST + ".http";

	/**
	 * {@value}
	 */
	public static final String REQUEST_TCP = REQUEST + ".tcp";

	/**
	 * {@value}
	 */
	public static final String REQUEST_AJP = REQUEST + ".ajp";

	/**
	 * {@value}
	 */
	public static final String REQUEST_WEBTOB = REQUEST + ".webtob";

	/**
	 * {@value}
	 */
	public static final String REQUEST_TMAX = REQUEST + ".tmax";

	/**
	 * {@value}
	 */
	public static final String REQUEST_MULTIPART = REQUEST + ".multipart";

	/**
	 * {@value}
	 */
	public static final String RESPONSE= ENGINE+ ".response";

	/**
	 * {@value}
	 */
	public static final String RESPONSE_HTTP2 = RESPONSE + ".http2";

	/**
	 * {@value}
	 */
	public static final String RESPONSE_AJP = RESPONSE + ".ajp";

	/**
	 * {@value}
	 */
	public static final String ENCODING = BASE+ ".encoding";

	/**
	 * {@value}
	 */
	public static final String VIRTUALHOST = BASE+".virtualhost";

    /**
     * {@value}
     */
    public static final String ASYNC = BASE+".async";

    /**
     * {@value}
     */
    public static final String UPGRADE = BASE+".upgrade";

	/**
	 * {@value}
	 */
	public static final String FILTERS = BASE+".filters";

	/**
	 * {@value}
	 */
	public static final String VALVES = BASE+".valve";

	/**
	 * Looks the logger up by name through JeusLogger.getLogger and casts the result to JeusLogger,
	 * so callers get that type without a cast of their own; the cast throws ClassCastException if
	 * the lookup returns a logger of another type.
	 */
	@SuppressWarnings("unchecked")
	public static JeusLogger getLogger(String name) {
		return (JeusLogger) JeusLogger.getLogger(name);
	}
}
