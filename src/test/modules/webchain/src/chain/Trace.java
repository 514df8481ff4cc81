/*
 * A filter that records the route a request takes through the chain by appending each instance's
 * filter name; destroy logs ~name; into Events.LOG.
 */
package chain;

import java.io.IOException;
import javax.servlet.*;
import javax.servlet.annotation.WebFilter;

/** Appends its filter name to the request attribute "trace". */
public class Trace extends GenericFilter {
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		Object trace = req.getAttribute("trace");
		// Joins names with commas, e.g. prog then anno gives trace=prog,anno.
		req.setAttribute("trace", (trace == null ? "" : trace + ",") + getFilterName());
		chain.doFilter(req, res);
	}

	public void destroy() {
		Events.LOG.append("~" + getFilterName() + ";");
	}

	@WebFilter(filterName = "anno", urlPatterns = "/echo/*")
	public static class Anno extends Trace {
	}
}
