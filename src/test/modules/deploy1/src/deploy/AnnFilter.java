/*
 * A filter named ann on every path; it appends ann to chain.
 */
package deploy;

import javax.servlet.annotation.WebFilter;

@WebFilter(filterName = "ann", urlPatterns = "/*")
public class AnnFilter extends Mark {
}
