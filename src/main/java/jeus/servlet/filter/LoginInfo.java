package jeus.servlet.filter;

import java.io.Serializable;

import jeus.security.base.Subject;

/**
 * Login state kept in the session under "j_security_check": the credentials read from the
 * request, the subject once authenticated, and for FORM login the request that was interrupted
 * by the login page.
 */
public class LoginInfo implements Serializable {
    public String username;
    public String password;
    public Subject subject;
    public String decodedRequestURI;
    public String queryString;
}
