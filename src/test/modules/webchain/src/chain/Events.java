/*
 * Collects one text log of context, request and attribute listener callbacks in a static buffer,
 * using short tokens such as init;, req+; and ctx+a=1;. It also adds a Trace filter while the
 * context starts. Two nested listeners log their own tokens, so the log shows how each listener
 * was picked up.
 */
package chain;

import javax.servlet.*;
import javax.servlet.annotation.WebListener;

/** Records the listener calls in order (on shutdown into a system property); adds a filter before the declared ones. */
public class Events implements ServletContextListener, ServletRequestListener, ServletContextAttributeListener,
		ServletRequestAttributeListener {
	/**
	 * StringBuffer synchronizes each append, so concurrent requests don't mix characters within
	 * one token; it only grows.
	 */
	public static final StringBuffer LOG = new StringBuffer();

	public void contextInitialized(ServletContextEvent e) {
		LOG.append("init;");
		// isMatchAfter false puts this filter ahead of the filters declared in the descriptor, for
		// every path.
		e.getServletContext().addFilter("prog", Trace.class).addMappingForUrlPatterns(null, false, "/*");
		// Add, replace and remove log ctx+a=1;ctx~a=1;ctx-a=2; because replace and remove events
		// carry the old value.
		e.getServletContext().setAttribute("a", "1");
		e.getServletContext().setAttribute("a", "2");
		e.getServletContext().removeAttribute("a");
	}

	public void contextDestroyed(ServletContextEvent e) {
		// Copies the finished log into a system property so it can still be read in the JVM once
		// the application has stopped.
		System.setProperty("chain.events", LOG.append("destroyed;").toString());
	}

	public void requestInitialized(ServletRequestEvent e) {
		LOG.append("req+;");
	}

	public void requestDestroyed(ServletRequestEvent e) {
		LOG.append("req-;");
	}

	public void attributeAdded(ServletContextAttributeEvent e) {
		LOG.append("ctx+" + e.getName() + "=" + e.getValue() + ";");
	}

	public void attributeReplaced(ServletContextAttributeEvent e) {
		LOG.append("ctx~" + e.getName() + "=" + e.getValue() + ";");
	}

	public void attributeRemoved(ServletContextAttributeEvent e) {
		LOG.append("ctx-" + e.getName() + "=" + e.getValue() + ";");
	}

	public void attributeAdded(ServletRequestAttributeEvent e) {
		// Only attribute r is logged, which keeps attributes such as trace out of the log.
		if (e.getName().equals("r")) LOG.append("r+" + e.getValue() + ";");
	}

	public void attributeReplaced(ServletRequestAttributeEvent e) {
		if (e.getName().equals("r")) LOG.append("r~" + e.getValue() + ";");
	}

	public void attributeRemoved(ServletRequestAttributeEvent e) {
		if (e.getName().equals("r")) LOG.append("r-" + e.getValue() + ";");
	}

	/**
	 * Found through its annotation and logs anno; per request; Sci has no annotation and is added
	 * by Init's onStartup, logging sci;.
	 */
	@WebListener
	public static class Anno implements ServletRequestListener {
		public void requestInitialized(ServletRequestEvent e) {
			LOG.append("anno;");
		}
	}

	public static class Sci implements ServletRequestListener {
		public void requestInitialized(ServletRequestEvent e) {
			LOG.append("sci;");
		}
	}
}
