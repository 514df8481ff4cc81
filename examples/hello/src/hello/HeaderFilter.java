/*
 * Sets the response header X-Hello-Filter to "on" for every request that passes this filter, then
 * hands the request on down the chain.
 */
package hello;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class HeaderFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ((HttpServletResponse) response).setHeader("X-Hello-Filter", "on");
        // The header is set first, before anything later in the chain can commit the response.
        chain.doFilter(request, response);
    }
}
