/*
 * Works out session cookie settings from two sources: a context's cookie config and a session
 * cookie descriptor. getJeusSessionCookieName picks only the cookie name.
 * getMergedSessionCookieDescriptor builds a new descriptor in which each context value whose set
 * flag is true overrides the descriptor's value. getJeusJSessionIdCookie turns a descriptor and a
 * session ID into a servlet Cookie.
 */
package jeus.servlet.util;

import javax.servlet.http.Cookie;

import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.SessionCookieConfigImpl;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class CookieUtil {
    /**
     * Returns the session cookie name.
     * The name is taken from the context cookie config, the given cookie descriptor, or the default value.
     * @return the jeus jsessionid cookie name
     */
    public static String getJeusSessionCookieName(SessionCookieConfigImpl contextCookieConfig, SessionCookieDescriptor cookieDescriptor) {
        // Precedence is: the context name if it is both set and non-null, then the descriptor's
        // cookie name, then the default declared for cookieName on SessionCookieConfigType, which
        // is used only when the descriptor is null.
        String sessionCookieName = null;
        
        // 1. context cookie-config name
        if (contextCookieConfig.isNameSet() && contextCookieConfig.getName() != null) {
            sessionCookieName = contextCookieConfig.getName();
        }
            
        // 2. cookie descriptor name
        if (sessionCookieName == null) {
            SessionCookieDescriptor sessionCookieDesc = cookieDescriptor;
            if (sessionCookieDesc == null) {
                // 3. default value
                sessionCookieName = (String) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "cookieName", String.class);
            } else {
                sessionCookieName = sessionCookieDesc.getCookieName();
            }
        }
        // Checked only when assertions are enabled; otherwise a null name from the descriptor is
        // returned as is.
        assert sessionCookieName != null;
        return sessionCookieName;
    }

    public static Cookie getJeusJSessionIdCookie(SessionCookieDescriptor descriptor, String sessionId) {
        // The descriptor must be non-null. Version, max age, secure, HttpOnly and comment are
        // always copied, while path and domain are copied only when present.
        Cookie sessionCookie = new Cookie(descriptor.getCookieName(), sessionId);
        sessionCookie.setVersion(descriptor.getVersion());
        sessionCookie.setMaxAge(descriptor.getMaxAge());
        sessionCookie.setSecure(descriptor.isSecure());
        sessionCookie.setHttpOnly(descriptor.isHttpOnly());
        sessionCookie.setComment(descriptor.getComment());
        // set only if the path is not empty
        String path = descriptor.getPath();
        // A null or empty path or domain leaves that cookie attribute unset rather than setting it
        // to an empty string.
        if (path != null && path.length() > 0) {
            sessionCookie.setPath(descriptor.getPath());
        }
        // set only if the domain is not empty
        String domain = descriptor.getDomain();
        if (domain != null && domain.length() > 0) {
            sessionCookie.setDomain(descriptor.getDomain());
        }
        return sessionCookie;
    }

    public static SessionCookieDescriptor getMergedSessionCookieDescriptor(
            SessionCookieConfigImpl contextCookieConfig,
            SessionCookieDescriptor cookieDescriptor, String cookiePath) {
        // A fresh descriptor is built, so neither input is changed; any field with no source keeps
        // the new descriptor's own default.
        SessionCookieDescriptor descriptor = new SessionCookieDescriptor();
        // Unlike getJeusSessionCookieName, only getName() is checked here, not isNameSet. A
        // context name also replaces the URL cookie name.
        if (contextCookieConfig.getName() != null) {
            // with <cookie-name> element, only cookiename, urlcookiename are replaced.
            descriptor.setCookieName(contextCookieConfig.getName());
            descriptor.setUrlCookieName(contextCookieConfig.getName());
        } else if (cookieDescriptor != null) {
            descriptor.setCookieName(cookieDescriptor.getCookieName());
            descriptor.setUrlCookieName(cookieDescriptor.getUrlCookieName());
        }

        // set cookie attributes.
        if (cookieDescriptor != null) {
            try {
                descriptor.setVersion(cookieDescriptor.getVersion());
            } catch (DescriptorException e) {
                // Won't happen
            }
        }

        // Max age, secure, HttpOnly and SameSite follow one rule: the context value when its set
        // flag is true, otherwise the descriptor's value. For example, isSecureSet false with a
        // secure descriptor yields secure true.
        if (contextCookieConfig.isMaxAgeSet()) {
            descriptor.setMaxAge(contextCookieConfig.getMaxAge());
        } else if (cookieDescriptor != null) {
            descriptor.setMaxAge(cookieDescriptor.getMaxAge()); 
        }
        if (contextCookieConfig.isSecureSet()) {
            descriptor.setSecure(contextCookieConfig.isSecure());
        } else if (cookieDescriptor != null) {
            descriptor.setSecure(cookieDescriptor.isSecure());
        }
        if (contextCookieConfig.isHttpOnlySet()) {
            descriptor.setHttpOnly(contextCookieConfig.isHttpOnly());
        } else if (cookieDescriptor != null) {
            descriptor.setHttpOnly(cookieDescriptor.isHttpOnly());
        }
        if (contextCookieConfig.isSameSiteSet()) {
            descriptor.setSameSite(contextCookieConfig.getSameSite());
        } else if (cookieDescriptor != null) {
            // A null SameSite on the descriptor is skipped, so the new descriptor keeps its
            // default.
            if (cookieDescriptor.getSameSite() != null)
                descriptor.setSameSite(cookieDescriptor.getSameSite()); 
        }
        // The comment is taken only from the context config; the descriptor's comment is never
        // used here.
        if (contextCookieConfig.isCommentSet()) {
            descriptor.setComment(contextCookieConfig.getComment());
        }
        // The path comes only from the cookiePath argument; both configs' paths are ignored.
        String path = cookiePath;
        
        try {
            descriptor.setPath(path);
        } catch (DescriptorException e) {
            // won't happen
        }
        
        String domain = null;
        // When neither source gives a domain, setDomain receives null.
        if (contextCookieConfig.isDomainSet()) {
            domain = contextCookieConfig.getDomain();
        } else if (cookieDescriptor != null) {
            domain = cookieDescriptor.getDomain();
        }
        try {
            descriptor.setDomain(domain);
        } catch (DescriptorException e) {
            // won't happen
        }
        return descriptor;
    }
}
