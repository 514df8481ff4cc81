/*
 * Holds the session cookie settings of one web context as the servlet SessionCookieConfig API
 * exposes them, plus a SameSite value. Each setter first refuses changes once the context is
 * initialized, then stores the value and raises a matching flag. This lets the code that builds
 * the cookie tell an explicit setting from a default.
 */
package jeus.servlet.engine;

import javax.servlet.SessionCookieConfig;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class SessionCookieConfigImpl implements SessionCookieConfig {
    private String name;
    private boolean isNameSet;
    private String domain;
    private boolean isDomainSet;
    private String path;
    private boolean isPathSet;
    private String comment;
    private boolean isCommentSet;
    private boolean httpOnly;
    private boolean isHttpOnlySet;
    private String sameSite;
    private boolean isSameSiteSet;
    private boolean secure;
    private boolean isSecureSet;
    /**
     * Defaults to -1, which in the servlet cookie API means the cookie is not persisted beyond the
     * browser session.
     */
    private int maxAge = -1;
    private boolean isMaxAgeSet;

    private Context ctx;

    // Package visibility
    SessionCookieConfigImpl(Context ctx) {
        this.ctx = ctx;
    }

    public void setName(String name) {
        checkContextStatus();

        this.name = name;
        isNameSet = true;
    }
    
    /**
     * Throws IllegalStateException once the context reports itself initialized, so the setters
     * only work during startup configuration.
     */
    private void checkContextStatus(){
    	if(ctx.isContextInitialized())
    		throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004));
    }

    public String getName() {
        return name;
    }

    public void setDomain(String domain) {
        checkContextStatus();

        this.domain = domain;
        isDomainSet = true;
    }

    public String getDomain() {
        return domain;
    }

    public void setPath(String path) {
        checkContextStatus();

        this.path = path;
        isPathSet = true;
    }

    public String getPath() {
        return path;
    }

    public void setComment(String comment) {
        checkContextStatus();

        this.comment = comment;
        isCommentSet = true;
    }

    public String getComment() {
        return comment;
    }

    public void setHttpOnly(boolean httpOnly) {
        checkContextStatus();

        this.httpOnly = httpOnly;
        isHttpOnlySet = true;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }
    
    public void setSameSite(final String sameSite) {
        checkContextStatus();
        
        this.sameSite = sameSite;
        // The value Disable is still stored, but the flag is false, so isSameSiteSet reports no
        // SameSite setting. The comparison is case-sensitive. For example, setSameSite("Lax")
        // followed by setSameSite("Disable") clears the flag, while "disable" sets it.
        if (sameSite.equals("Disable")) {
        	isSameSiteSet = false;
        } else {
            isSameSiteSet = true;
        }
    }
    
    public String getSameSite() {
        return sameSite;
    }
    
    public boolean isSameSiteSet() {
        return isSameSiteSet;
    }

    public void setSecure(boolean secure) {
        checkContextStatus();

        this.secure = secure;
        isSecureSet = true;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setMaxAge(int maxAge) {
        checkContextStatus();

        this.maxAge = maxAge;
        isMaxAgeSet = true;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public boolean isNameSet() {
        return isNameSet;
    }

    public boolean isDomainSet() {
        return isDomainSet;
    }

    public boolean isPathSet() {
        return isPathSet;
    }

    public boolean isCommentSet() {
        return isCommentSet;
    }

    public boolean isHttpOnlySet() {
        return isHttpOnlySet;
    }

    public boolean isSecureSet() {
        return isSecureSet;
    }

    public boolean isMaxAgeSet() {
        return isMaxAgeSet;
    }
}
