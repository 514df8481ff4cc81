/*
 * Redirect strategy that strips every carriage return and line feed from the location, then makes
 * it absolute through the response held in the execution context.
 */
package jeus.servlet.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jeus.annotation.Published;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.util.ExecutionContext;

@Published
public class RemoveCrlfRedirectStrategy implements RedirectStrategy {

	private static final Pattern CR_OR_LF = Pattern.compile("\\r|\\n");

    @Override
    public String makeRedirectURL(HttpServletRequest request, String location) throws IllegalArgumentException {
    	HttpServletResponseImpl responseImpl = (HttpServletResponseImpl) ExecutionContext
    			.getFromContextStacks("jeus.servlet.engine.response_instance");

        // For example "/a\r\nb" becomes "/ab"; a location without these characters is unchanged.
        location = CR_OR_LF.matcher(location).replaceAll("");

        return responseImpl.makeAbsolute(location);
    }
}
