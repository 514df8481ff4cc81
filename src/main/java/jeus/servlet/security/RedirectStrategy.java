package jeus.servlet.security;

import javax.servlet.http.HttpServletRequest;

import jeus.annotation.Published;

/**
 * Used to decide what URL to use in HttpServletResponse's sendRedirect API.
 */
@Published
public interface RedirectStrategy {
    /**
     * Returns the URL to redirect to.
     * @param location URI location.
     */
    public abstract String makeRedirectURL(HttpServletRequest request, String location) throws IllegalArgumentException;
}
