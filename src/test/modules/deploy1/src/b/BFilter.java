/*
 * A filter named b on every path; it appends b to chain.
 */
package b;

import javax.servlet.annotation.WebFilter;

@WebFilter(filterName = "b", urlPatterns = "/*")
public class BFilter extends deploy.Mark {
}
