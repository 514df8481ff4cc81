/*
 * Servlet that checks filters, dispatches and error handling from the inside. On the client's own
 * REQUEST pass it may forward, include, send an error or throw. Every other pass, and a plain
 * request, prints what it sees: the trace built by filters, paths, mapping and any dispatch or
 * error attributes the container set.
 */
package chain;

import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.*;
import javax.servlet.http.*;

/**
 * /echo/*: prints the filter trace, paths and dispatch attributes; ?r touches a request
 * attribute, ?events prints the listener log. On a REQUEST dispatch, ?go=forward|include|named&to=...
 * dispatches, ?code=N sends an error and ?throw[=sub|wrapped] throws.
 */
public class Echo extends HttpServlet {
	/**
	 * The request attributes that forward, include and error dispatches set.
	 */
	private static final String[] NAMES = {"javax.servlet.forward.request_uri", "javax.servlet.forward.servlet_path",
			"javax.servlet.forward.path_info", "javax.servlet.forward.query_string", "javax.servlet.include.request_uri",
			"javax.servlet.include.servlet_path", "javax.servlet.include.path_info", "javax.servlet.include.query_string",
			"javax.servlet.error.status_code", "javax.servlet.error.exception_type", "javax.servlet.error.message",
			"javax.servlet.error.request_uri", "javax.servlet.error.servlet_name", "javax.servlet.error.exception", "javax.servlet.forward.mapping",
			"javax.servlet.include.mapping"};

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		if (req.getParameter("r") != null) {
			// Add, replace and remove each fire one request attribute event; Events logs them as
			// r+1;r~1;r-2; because replace and remove report the old value.
			req.setAttribute("r", "1");
			req.setAttribute("r", "2");
			req.removeAttribute("r");
		}
		// Only the first pass acts on go, code and throw, so a dispatch back into this servlet
		// with the same query prints instead of dispatching again.
		boolean first = req.getDispatcherType() == DispatcherType.REQUEST;
		String go = first ? req.getParameter("go") : null;
		String to = req.getParameter("to");
		if ("forward".equals(go)) {
			// forward clears the uncommitted buffer, so "lost" never reaches the client.
			res.getWriter().print("lost");
			req.getRequestDispatcher(to).forward(req, res);
			return;
		}
		if ("named".equals(go)) {
			// A named dispatch finds the servlet by name, not by path, so no forward attributes
			// are set.
			getServletContext().getNamedDispatcher(to).forward(req, res);
			return;
		}
		if ("include".equals(go)) {
			// The include writes into the same response, so before and after surround the target's
			// output.
			res.getWriter().println("before");
			req.getRequestDispatcher(to).include(req, res);
			res.getWriter().println("after");
			return;
		}
		// sendError hands over to the container's error handling with message why; if that maps
		// back here, an ERROR pass prints the error attributes.
		if (first && req.getParameter("code") != null) {
			res.sendError(Integer.parseInt(req.getParameter("code")), "why");
			return;
		}
		String thrown = first ? req.getParameter("throw") : null;
		if ("sub".equals(thrown)) {
			// IllegalBlockingModeException extends IllegalStateException, so this checks
			// error-page matching by superclass; wrapped checks that a ServletException's cause is
			// used.
			throw new java.nio.channels.IllegalBlockingModeException();
		} else if ("wrapped".equals(thrown)) {
			throw new ServletException(new IllegalStateException("boom"));
		} else if (thrown != null) {
			throw new IllegalStateException("boom");
		}
		// As an include target, status and header changes are ignored by the container, so a
		// client should still see the outer status and no X-Included.
		if (req.getDispatcherType() == DispatcherType.INCLUDE) {
			res.setStatus(HttpServletResponse.SC_ACCEPTED);
			res.setHeader("X-Included", "1");
		}
		PrintWriter out = res.getWriter();
		out.println("trace=" + req.getAttribute("trace") + " type=" + req.getDispatcherType());
		out.println("uri=" + req.getRequestURI() + " path=" + req.getServletPath() + " info=" + req.getPathInfo()
				+ " query=" + req.getQueryString() + " x=" + String.join(",", req.getParameterMap().getOrDefault("x", new String[0])));
		out.println("mapping=" + req.getHttpServletMapping().getPattern());
		for (String name : NAMES) {
			Object value = req.getAttribute(name);
			if (value != null) {
				// substring(13) drops "javax.servlet" but keeps the dot, so a line reads like
				// .forward.request_uri=/echo/a, and mappings print as their pattern.
				out.println(name.substring(13) + "=" + (value instanceof HttpServletMapping ? ((HttpServletMapping) value).getPattern() : value));
			}
		}
		if (req.getParameter("events") != null) {
			out.println("events=" + Events.LOG);
		}
	}
}
