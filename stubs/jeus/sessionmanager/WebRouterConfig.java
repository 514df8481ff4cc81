// Stand-in for the host session manager's configuration of how web session ids travel: the session cookie and the URL parameter.
package jeus.sessionmanager;

import javax.servlet.http.HttpServletRequest;

public interface WebRouterConfig {
    String getSessionCookieName(HttpServletRequest request);

    String getSessionUrlParamName(HttpServletRequest request);

    String getSessionCookiePath(HttpServletRequest request);

    String getSessionCookieDomain(HttpServletRequest request);

    int getSessionCookieVersion(HttpServletRequest request);

    int getSessionCookieMaxAge(HttpServletRequest request);

    boolean isSessionCookieSecure(HttpServletRequest request);

    boolean isSessionCookieHttpOnly(HttpServletRequest request);
}
