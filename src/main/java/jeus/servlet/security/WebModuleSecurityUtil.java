/*
 * Static helpers that join the web container to JASPIC and JACC. processLogin and processLogout
 * build an application context id from the virtual server name and context path and look up an
 * HttpServlet config provider. When the wrapper marks the request mandatory, or JASPIC test mode
 * is on, they run validateRequest or cleanSubject on an auth context configured by getAuthConfig.
 * isMandatory decides from j_security_check rules and from checkUserDataPermission and
 * checkResourcePermission, which turn the request URI into JACC permissions. loginBasic and
 * loginCertificate log the caller in directly and record the principal and auth type on the
 * request.
 */
package jeus.servlet.security;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.security.base.Domain;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.security.container.web.ServletSecurity;
import jeus.security.impl.login.CommonLoginService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.AuthMethod;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.deployment.descriptor.FormLoginConfig;
import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.jaspic.JeusCallbackHandler;
import jeus.servlet.security.jaspic.JeusServletMessageInfo;
import jeus.servlet.security.jaspic.LoginResult;
import jeus.servlet.security.jaspic.servlet.WebModuleServerAuthModule;
import jeus.util.ExecutionContext;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public final class WebModuleSecurityUtil {
    /**
     * The permission checks log through this SECURITY-category logger.
     */
    private static final JeusLogger securityLogger = ServletLoggers.getLogger(ServletLoggers.SECURITY);
    private static final JeusLogger logger = ServletLoggers.getLogger(ServletLoggers.SECURITY);

    /**
     * JASPIC AuthConfigFactory instance.
     */
    private static final AuthConfigFactory authConfigFactory = AuthConfigFactory.getFactory();

    /**
     * Fallback virtual server name for the JASPIC application context.
     */
    private static final String ctsServerName = "server";

    /**
     * Performs a logout action
     *
     * @param originalRequest the request to be logout process
     * @param response the http servlet response instance
     * @param wrapper servlet's information for jacc and jaspic process
     *
     * @throws AuthException logout exception
     */
    public static void processLogout(HttpServletRequestImpl originalRequest, HttpServletResponse response, ExecutionWrapper wrapper,
            boolean fromServletAPI) throws AuthException {
        // The app context id is "<virtual server> <context path>", for example "server /shop"; if
        // reading the virtual server name throws, the fallback name is used instead.
        StringBuilder configProviderId;
        try {
            configProviderId = new StringBuilder(originalRequest.getContext().getVirtualServerName());
        } catch (Exception e) {
            configProviderId = new StringBuilder(ctsServerName);
        }
        configProviderId.append(' ');
        configProviderId.append(originalRequest.getContextPath());

        String appContext = configProviderId.toString();
        // Only in JASPIC test mode, a lookup path of /AnotherMandatoryAuthen is appended, giving
        // for example "server /ctx/AnotherMandatoryAuthen", so that path gets its own provider.
        if (J2EESecurityUtil.isJaspicTest) {
            if (originalRequest.getLookupPath().equals("/AnotherMandatoryAuthen")) {
                appContext += originalRequest.getLookupPath();
            }
        }

        // A null provider means no auth module is registered for this app context, and logout then
        // does nothing.
        AuthConfigProvider provider = authConfigFactory.getConfigProvider("HttpServlet", appContext,
                null);

        // A new, empty Subject is passed to cleanSubject, not the one filled at login.
        Subject clientSubject = new Subject();

        if (provider != null) {
            boolean isMandatory = wrapper.isMandatory(originalRequest);
            // Cleanup happens under the same condition that processLogin uses to run
            // validateRequest.
            if (J2EESecurityUtil.isJaspicTest || isMandatory) {
                ServerAuthConfig authConfig = provider.getServerAuthConfig("HttpServlet", appContext,
                        new JeusCallbackHandler());
                MessageInfo messageInfo = new JeusServletMessageInfo(originalRequest, response, isMandatory);
                // The context id is chosen from the message info; getAuthConfig throws
                // JeusRuntimeException if the wrapper has no security policy id.
                String id = authConfig.getAuthContextID(messageInfo);

                Map<String, Object> options = getAuthConfig(wrapper);
                ServerAuthContext authContext = authConfig.getAuthContext(id, null, options);
                authContext.cleanSubject(messageInfo, clientSubject);
            }
        }
    }

    /**
     * Processed login. This login behavior uses Jaspic.
     *
     * @param originalRequest the request to be login process.
     * @param response the http servlet response instance.
     * @param wrapper servlet's information for jacc and jaspic process.
     * @param fromServletAPI whether the login was requested through the Servlet API.
     *
     * @return the loginResult that includes login success / fail information.
     * @throws AuthException login exception.
     */
    public static LoginResult processLogin(
        HttpServletRequestImpl originalRequest,
        HttpServletResponse response, ExecutionWrapper wrapper,
        boolean fromServletAPI) throws AuthException {
        
        // The same app context id as in processLogout, so login and logout reach the same
        // provider.
        StringBuilder configProviderId;
        try {
            configProviderId = new StringBuilder(originalRequest.getContext().getVirtualServerName());
        } catch (Exception e) {
            configProviderId = new StringBuilder(ctsServerName);
        }
        configProviderId.append(' ');
        configProviderId.append(originalRequest.getContextPath());

        String appContext = configProviderId.toString();
        if (J2EESecurityUtil.isJaspicTest) {
            if (originalRequest.getLookupPath().equals("/AnotherMandatoryAuthen")) {
                appContext += originalRequest.getLookupPath();
            }
        }

        AuthConfigProvider provider = authConfigFactory
            .getConfigProvider("HttpServlet",
                    appContext, null);

        Subject clientSubject = new Subject();

        // With no provider, or a request that is not mandatory outside test mode, control falls
        // through to a successful LoginResult without any authentication.
        if (provider != null) {
            boolean isMandatory = wrapper.isMandatory(originalRequest);
            if (J2EESecurityUtil.isJaspicTest || isMandatory) {
                // Only Servlet API logins check whether the response is committed;
                // container-driven logins go ahead even on a committed response.
                if (fromServletAPI) {
                    if (response.isCommitted()) {
                        // cannot
                        // login
                        throw new IllegalStateException(
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3453));
                    }
                }

                ServerAuthConfig authConfig = provider
                    .getServerAuthConfig("HttpServlet",
                            appContext, new JeusCallbackHandler());
                MessageInfo messageInfo = new JeusServletMessageInfo(originalRequest, response, isMandatory);
                String id = authConfig.getAuthContextID(messageInfo);

                Map<String, Object> options = getAuthConfig(wrapper);
                ServerAuthContext authContext = authConfig.getAuthContext(id, null, options);

                // validateRequest fills clientSubject with the principals the module sets up; any
                // status other than SUCCESS gives a failed LoginResult without message info.
                AuthStatus status = authContext.validateRequest(messageInfo, clientSubject, null);

                if (status == AuthStatus.SUCCESS) {
                    // A principal is taken only when the request has none yet, so an existing user
                    // principal is kept. With several principals, the first in the set's iteration
                    // order is used.
                    if (clientSubject.getPrincipals().size() != 0
                            && originalRequest.getUserPrincipal() == null) {

                        Principal currentPrincipal = clientSubject.getPrincipals().iterator().next();
                        originalRequest.setUserPrincipal(currentPrincipal);

                        // Authentication OK.
                        Context ctx = WebAppContextSwitch.getCurrentWebContext();
                        try {
                            Domain.setCurrentDomain(ctx.getSecurityDomain());
                        } catch (ServiceException igore) {
                        }
                        jeus.security.base.Subject currentSubject = new jeus.security.base.Subject(ctx.getSecurityDomain(), currentPrincipal);
                        // The pushed subject wraps the same principal in the web context's
                        // security domain.
                        CommonLoginService.pushSubject(currentSubject);
                        
                        // authType
                        String auth = originalRequest.getHeader("Authorization");
                        if (auth != null) {
                            // The auth type is the header's scheme, standard schemes mapped to the
                            // servlet constants: "Bearer abc" gives "Bearer". A header starting with
                            // a space yields an empty auth type.
                            originalRequest.setAuthType(getAuthType(auth.split(" ")[0]));
                        }
                    }
                    
                    // On SUCCESS, whether or not a principal was set, the message info and auth
                    // context are stored on the response taken from the execution context stack,
                    // not on the response argument.
                    HttpServletResponseImpl originalResponse = (HttpServletResponseImpl) ExecutionContext
                            .getFromContextStacks("jeus.servlet.engine.response_instance");
                    originalResponse.setMessageInfo(messageInfo);
                    originalResponse.setAuthContext(authContext);

                    return new LoginResult(true, messageInfo);
                } else {
                    return new LoginResult(false);
                }
            }
        }

        // Reached when JASPIC does not apply; the caller sees success with no message info.
        return new LoginResult(true);
    }

    /**
     * Returns the auth type for a JASPIC login with the given Authorization scheme.
     */
    private static String getAuthType(String scheme) {
        // Case-insensitive: "basic" and "Basic" map to BASIC_AUTH and "digest" maps to
        // DIGEST_AUTH. Any other scheme, for example "Bearer", is returned unchanged.
        if (scheme.equalsIgnoreCase("BASIC")) {
            return HttpServletRequest.BASIC_AUTH;
        } else if (scheme.equalsIgnoreCase("DIGEST")) {
            return HttpServletRequest.DIGEST_AUTH;
        }
        return scheme;
    }

    /**
     * Builds the options map for getAuthContext. The security domain is the wrapper's, or the
     * installer's default when the wrapper has none. The policy id is required. The map also holds
     * the auth method, the form pages and, when set, the realm name.
     */
    private static Map<String, Object> getAuthConfig(ExecutionWrapper wrapper) {
        Map<String, Object> env = new HashMap<String, Object>();
        String securityDomain = wrapper.getSecurityDomain();
        if (securityDomain == null) {
            env.put("security-domain",
                    SecurityInstaller.getEnvironment().defaultDomainName);
        } else {
            env.put("security-domain",
                    securityDomain);
        }
        
        String securityPolicyID = wrapper.getSecurityPolicyID();
        if (securityPolicyID == null) {
            //policyID is must not be null!
            throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10602));
        } else {
            env.put("security-policy-id",
                    securityPolicyID);
        }

        LoginConfig config = wrapper.getLoginConfig();
        // The method string goes through AuthMethod.getAuthMethod. Form pages are added only for
        // FORM with a form-login-config, so a FORM app without one gets no page entries.
        if (config != null) {
            String authMethodString = config.getAuthMethod();
            AuthMethod authMethod = AuthMethod.getAuthMethod(authMethodString);
            env.put("auth-method", authMethod);
            if (authMethod == AuthMethod.FORM) {
                FormLoginConfig formLoginConfig = config.getFormLoginConfig();
                if (formLoginConfig != null) {
                    env.put("form-login-page", formLoginConfig.getLoginPage());
                    env.put("form-error-page", formLoginConfig.getErrorPage());
                }
            }

            String realmName = config.getRealmName();
            if (realmName != null) {
                env.put("realm-name", realmName);
            }
        } else {
            // With no login config at all, BASIC is assumed and no realm-name entry is added.
            env.put("auth-method",
                AuthMethod.BASIC);
        }

        return env;
    }

    /**
     * Returns a value that indicates whether this request is mandatory or not.
     * It also decides whether to do authentication or not.
     *
     * @param policyID the servlet that has the request.
     * @param request servlet request.
     *
     * @return whether this request must be authenticated or not.
     */
    public static boolean isMandatory(String policyID,
            HttpServletRequest request) {

        // In container mode, is j_security_check always mandatory?
        if (request.getRequestURI().endsWith("j_security_check")) {
            // A URI ending in j_security_check is mandatory when the login config's auth method
            // equals "FORM", compared case-sensitively. Otherwise J_SECURITY_CHECK_MANDATORY
            // decides, and when that is false the checks below still run.
            if (((Context) request.getServletContext())
                    .getWebAppDesc().getLoginConfig() != null
                    && ((Context) request.getServletContext())
                            .getWebAppDesc().getLoginConfig().getAuthMethod()
                            .equals("FORM")) {
                return true;
            } else {
                WebProperties webProperties = PropertyUtil
                        .getContainerProperties();
                // Read from the container-wide properties, not from the properties of the thread's
                // context.
                if (webProperties.J_SECURITY_CHECK_MANDATORY.value) {
                    return true;
                }
            }
        }

        // Apps marked no-security-login are never mandatory, except for the j_security_check cases
        // above.
        if (((Context) request.getServletContext())
                    .isNoSecurityLogin()) {
            return false;
        }

        // Mandatory when either JACC check fails. The user data check runs first, so when it fails
        // the resource check is skipped.
        return !checkUserDataPermission(policyID, request)
                || !checkResourcePermission(policyID, request);
    }

    /**
     * Returns the decoded request URI without the context path. A trailing "*"
     * is dropped and a remaining "/" becomes an empty string.
     *
     * @param originalRequest the http servlet request instance.
     * @return the substring of decoded request uri that does not contain context path.
     */
    public static String getUriMinusContextPath(HttpServletRequestImpl originalRequest) {
        String uri = originalRequest.getDecodedRequestURI();
        String contextPath = originalRequest.getContextPath();
        // For example, decoded URI "/shop/a/b*" with context path "/shop" gives "/a/b", and
        // "/shop/" gives "/" and then "".
        int contextLength = (contextPath == null) ? 0 : contextPath.length();
        if (contextLength > 0) {
            uri = uri.substring(contextLength);
            // The trailing "*" is removed only when the context path is non-empty; in the root
            // context "/x*" stays as it is.
            if (uri.endsWith("*")) {
                uri = uri.substring(0, uri.length() - 1);
            }
        }

        if (uri.equals("/"))
            uri = "";
        return uri;
    }

    /**
     * Checks user data permission by Jacc.
     *
     * @param policyID the servlet that has the requests.
     * @param request servlet request.
     *
     * @return whether the servlet has the user data permission.
     */
    @SuppressWarnings("deprecation")
	public static boolean checkUserDataPermission(String policyID,
            HttpServletRequest request) {

        // A secure request is checked with transport CONFIDENTIAL; any other request is checked
        // with NONE.
        String transportType = request.isSecure() ? "CONFIDENTIAL"
                : "NONE";

        // The permission covers exactly one HTTP method, the request's own.
        String[] httpMethods = new String[1];
        httpMethods[0] = request.getMethod();
        WebUserDataPermission webUserDataPermission;

        if (request.getRequestURI() != null) {
            // The URL pattern comes from the container request on the ExecutionContext stack, not
            // from the request argument, using its decoded URI without the context path.
            ExecutionContext.getExecutionContext();
            HttpServletRequestImpl originalRequest =
                    (jeus.servlet.engine.HttpServletRequestImpl) ExecutionContext.getFromContextStacks(
                            "jeus.servlet.engine.request_instance");
            
            // Colons are escaped because a JACC URL pattern spec uses ':' to separate qualifying
            // patterns: "/a:b" becomes "/a&#58;b".
            String urlPatternSpec = getUriMinusContextPath(originalRequest).replace(":", "&#58;");
            webUserDataPermission = new WebUserDataPermission(urlPatternSpec, httpMethods, transportType);
        } else {
            // Without a request URI, the path info becomes the pattern and colons are not escaped.
            httpMethods[0] = request.getMethod();
            webUserDataPermission = new WebUserDataPermission(request.getPathInfo(), httpMethods, transportType);
        }

        // A ServiceException or a SecurityException both mean denied. A SecurityException is
        // logged only when the current subject is not anonymous.
        try {
            SecurityCommonService.checkPermission(policyID, webUserDataPermission);
        } catch (ServiceException serviceException) {
            if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL,
                        JeusMessage_WebContainer2._3454, webUserDataPermission, serviceException);
            }
            return false;
        } catch (jeus.security.base.SecurityException securityException) {
            if (!(SecurityCommonService.isAnonymousSubject())) {
                if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                    securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL,
                            JeusMessage_WebContainer2._3454, webUserDataPermission, securityException);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Checks resource permission by Jacc.
     *
     * @param policyID the servlet that has the requests.
     * @param request servlet request.
     *
     * @return whether the servlet has the resource permission or not.
     */
    @SuppressWarnings("deprecation")
	public static boolean checkResourcePermission(String policyID,
            HttpServletRequest request) {

        // One method and the same URL pattern rules as checkUserDataPermission, including colon
        // escaping, but with no transport type.
        String[] httpMethods = new String[1];
        httpMethods[0] = request.getMethod();
        WebResourcePermission webResourcePermission;

        if (request.getRequestURI() != null) {
            ExecutionContext.getExecutionContext();
            HttpServletRequestImpl originalRequest = (jeus.servlet.engine.HttpServletRequestImpl) ExecutionContext.getFromContextStacks(
                    "jeus.servlet.engine.request_instance");
            
            String urlPatternSpec = getUriMinusContextPath(originalRequest).replace(":", "&#58;");
            webResourcePermission = new WebResourcePermission(urlPatternSpec, httpMethods);
        } else {
            webResourcePermission = new WebResourcePermission(request.getPathInfo(), httpMethods);
        }

        // Failure handling matches checkUserDataPermission: both exception types mean denied, and
        // SecurityException logging is skipped for anonymous subjects.
        try {
            SecurityCommonService.checkPermission(policyID, webResourcePermission);
        } catch (ServiceException serviceException) {
            if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL,
                        JeusMessage_WebContainer2._3454, webResourcePermission, serviceException);
            }
            return false;
        } catch (jeus.security.base.SecurityException securityException) {
            if (!(SecurityCommonService.isAnonymousSubject())) {
                if (securityLogger.isLoggable(JeusMessage_WebContainer2._3454_LEVEL)) {
                    securityLogger.log(JeusMessage_WebContainer2._3454_LEVEL,
                            JeusMessage_WebContainer2._3454, webResourcePermission, securityException);
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Performs a login action.
     *
     * @param securityDomainName security name.
     * @param request custom instance of HttpServletRequest.
     *
     */
    public static void loginBasic(String securityDomainName, HttpServletRequestImpl request)
            throws ServiceException, jeus.security.base.SecurityException {

        // Username and password are parsed from the request's Authorization header by the server
        // auth module.
        LoginInfo requestHeaderInfo = WebModuleServerAuthModule
                .getBasicLoginInfoFromRequestHeader(request);
        loginBasic(securityDomainName, request, requestHeaderInfo.username,
                requestHeaderInfo.password);
    }

    /**
     * Performs a login action.
     *
     * @param securityDomainName security name.
     * @param request custom instance of HttpServletRequest.
     * @param userName userName.
     * @param password password.
     *
     */
    public static void loginBasic(String securityDomainName,
            HttpServletRequestImpl request, String userName, String password)
            throws ServiceException, jeus.security.base.SecurityException {

        // If loginServletCaller throws, the request's principal and auth type stay untouched. On
        // success, the current subject's principal becomes the request's user principal.
        ServletSecurity.loginServletCaller(securityDomainName, userName, password);

        jeus.security.base.Subject subject = SecurityCommonService.getCurrentSubject();
        request.setUserPrincipal(subject.getPrincipal());

        request.setAuthType("BASIC");
    }

    /**
     * Performs a login action.
     *
     * @param securityDomainName security name.
     * @param request custom instance of HttpServletRequest.
     * @return whether the login succeeded.
     */
    public static boolean loginCertificate(String securityDomainName,
            HttpServletRequestImpl request) {

        // The standard request attribute is tried first. If it is absent or empty, the chain is
        // fetched from the SSL support and stored back into the attribute for later reads.
        X509Certificate[] certs = (X509Certificate[]) request
                .getAttribute("javax.servlet.request.X509Certificate");

        if ((certs == null) || (certs.length < 1)) {
            SSLSupport sslSupport = request.getSslSupport();
            if (sslSupport != null) {
                try {
                    certs = sslSupport.getPeerCertificateChain(true);
                    if (certs != null) {
                        request.setAttribute(
                                "javax.servlet.request.X509Certificate", certs);
                    }
                } catch (IOException ioe) {
                    // An IOException while fetching the chain fails the login at once.
                    return false;
                } catch (Throwable t) {
                    // Other failures are only printed; certs keeps its earlier value and the
                    // emptiness check below decides.
                    t.printStackTrace();
                }
            }
        }
        if ((certs == null) || (certs.length < 1)) {
            return false;
        }
        // Any failure during login, including one from reading the subject, returns false instead
        // of propagating; on success the auth type is CLIENT_CERT.
        try {
            ServletSecurity.loginServletCaller(securityDomainName, certs);

            jeus.security.base.Subject subject = SecurityCommonService.getCurrentSubject();
            request.setUserPrincipal(subject.getPrincipal());

            request.setAuthType("CLIENT_CERT");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
