/*
 * Redirect strategy that refuses any location containing a carriage return or line feed by
 * throwing IllegalArgumentException. Any other location is made absolute through the response held
 * in the execution context.
 */
package jeus.servlet.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jeus.annotation.Published;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.ExecutionContext;
import jeus.util.message.JeusMessageBundles;

@Published
public class RejectCrlfRedirectStrategy implements RedirectStrategy {

    private static final Pattern CR_OR_LF = Pattern.compile("\\r|\\n");

    @Override
    public String makeRedirectURL(HttpServletRequest request, String location) throws IllegalArgumentException {
    	// The response comes from the execution context stack, not from the request argument, so
    	// one must be registered for this thread.
    	HttpServletResponseImpl responseImpl = (HttpServletResponseImpl) ExecutionContext
    			.getFromContextStacks("jeus.servlet.engine.response_instance");

    	// find() matches anywhere in the string, so "/a\nb" is rejected even though it does not
    	// end in a line break.
    	if (CR_OR_LF.matcher(location).find()) {
    		throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10601));
    	}
    	
    	return responseImpl.makeAbsolute(location);
    }
}
