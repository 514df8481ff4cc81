/*
 * Flags requests whose User-Agent matches a configured regular expression by setting a Boolean
 * request attribute before continuing the chain. The pattern comes from the "agent" init parameter
 * and is compiled once in init.
 */
package jeus.servlet.filters;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoSameSiteFilter extends HttpFilter
{
    private String agentRegex;
    private static final String NO_SAME_SITE_ATTRIBUTE = "jeus.servlet.cookie.noSameSite";
    private Pattern pattern = null;
    
    public void init(FilterConfig filterConfig) throws ServletException
    {
        agentRegex = filterConfig.getInitParameter("agent");

        if (agentRegex != null)
            pattern = Pattern.compile(agentRegex) ;
    }
    
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException
    {
        // With no pattern configured or no User-Agent header, the attribute is left untouched;
        // otherwise it is set to true or false.
        if(agentRegex != null && request.getHeader("user-agent") != null)
        {
            String agent = request.getHeader("user-agent");

            Matcher matcher = pattern.matcher(agent);

            // find matches anywhere in the header, so a pattern "Chrome/6" matches any agent
            // string that contains it.
            if(matcher.find())
                request.setAttribute(NO_SAME_SITE_ATTRIBUTE, true);
            else
                request.setAttribute(NO_SAME_SITE_ATTRIBUTE, false);
        }
        
        filterChain.doFilter(request, response);
    }
    
    public void destroy()
    {
        
    }

}
