/*
 * A filter that appends its configured name to the chain request attribute, comma separated, and
 * then passes the request on. The attribute therefore lists filters in the order they ran.
 */
package deploy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Adds its filter name to the request attribute "chain". */
public class Mark implements Filter, Marker {
	/**
	 * This field is set in init from the filter name, so each subclass reports the name its
	 * annotation gives.
	 */
	private String name;

	@Override
	public void init(FilterConfig config) {
		name = config.getFilterName();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		Object before = req.getAttribute("chain");
		// For example, ann running before b gives "ann,b".
		req.setAttribute("chain", before == null ? name : before + "," + name);
		chain.doFilter(req, res);
	}
}
