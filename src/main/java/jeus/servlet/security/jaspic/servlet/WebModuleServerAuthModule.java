/*
 * Authenticates web requests for a JASPIC server authentication module by form, basic, digest,
 * client certificate or SPNEGO, with the method fixed once in initialize from the options map.
 * validateRequest passes the request to login, which calls one per-method routine. That routine
 * either logs the caller in through the security service, re-authenticates a subject kept in the
 * session under the j_security_check attribute, or writes a challenge or error response. After a
 * SUCCESS, validateRequest sets the servlet security context and checks user-data and resource
 * permissions, answering 403 if either check fails. Digest nonces live in a bounded static map
 * that every instance shares: challenges add nonces and logins advance their counts.
 */
package jeus.servlet.security.jaspic.servlet;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.module.ServerAuthModule;
import javax.security.jacc.WebResourcePermission;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jeus.security.base.CodeSubject;
import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.base.Role;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.security.container.web.ServletSecurity;
import jeus.security.impl.login.JeusSecurityConfiguration;
import jeus.security.impl.login.KerberosSharedStateLoginModule;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.util.AuthMethod;
import jeus.security.util.MD5Encoder;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.filter.DigestLoginInfo;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.security.jaspic.JeusServletMessageInfo;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.security.encrypt.Base64Coder;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * Provides Webmodule ServerAuthModule application.
 * In this class, form, basic, digest, certificate and SPNEGO authentication is supported.
 */
public final class WebModuleServerAuthModule implements ServerAuthModule {
	/**
	 * Form logins post to a URI ending in this name, and every login method also uses this string
	 * as the session attribute key for its LoginInfo.
	 */
	public static final String J_SECURITY_CHECK = "j_security_check";
	public static final String J_SECURITY_CHECK_WITH_SLASH = "/j_security_check";
	public static final String J_USERNAME = "j_username";
	public static final String J_PASSWORD = "j_password";

	/**
	 * Request attribute set to TRUE only after login and both permission checks in validateRequest
	 * succeed.
	 */
	public static final String JEUS_SECURITY_AUTHORIZED = "jeus.servlet.request.authorized";

	//
	// Options for ServerAuthModule
	//
	public static final String AUTH_METHOD_PARAM = "auth-method";
	/**
	 * Keys read from the options map in initialize; auth-method must hold an AuthMethod value, the
	 * others Strings.
	 */
	public static final String FORM_LOGIN_PAGE_PARAM = "form-login-page";
	public static final String FORM_ERROR_PAGE_PARAM = "form-error-page";
	public static final String REALM_NAME_PARAM = "realm-name";
	public static final String SECURITY_POLICY_ID_PARAM = "security-policy-id";
	public static final String SECURITY_DOMAIN_PARAM = "security-domain";
	
	/**
	 * Keys that validateRequest writes into the MessageInfo map; registerSession holds the text
	 * "true" or "false".
	 */
	public static final String JAVAX_SERVLET_HTTP_AUTHTYPE="javax.servlet.http.authType";
	public static final String JAVAX_SERVLET_HTTP_REGISTERSESSION="javax.servlet.http.registerSession";

	private static final String LOGIN_FAILED = "Login Failed";
	private static final String ACCESS_DENIED = "Access Denied";

	/**
	 * Session attribute that keeps the GSSContext between SPNEGO legs, so a multi-leg handshake
	 * continues on the same context.
	 */
	private static final String SPNEGO_CONTEXT = "SPNEGO_CONTEXT";

	private static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Header prefixes are compared case-insensitively and include the trailing space, so "Basic
	 * dXNlcg==" splits into a 6-character prefix and the encoded part.
	 */
	private static final String BASIC_AUTHORIZATION_VALUE = "Basic ";
	private static final String DIGEST_AUTHORIZATION_VALUE = "Digest ";
	private static final String SPNEGO_AUTHORIZATION_VALUE = "Negotiate ";

	/**
	 * Shared encoder that turns MD5 digest bytes into the strings used for nonces, opaque values
	 * and the hashed A2.
	 */
	private static final MD5Encoder md5Encoder = new MD5Encoder();
	/**
	 * MessageDigest keeps internal state, so each thread gets its own instance; only initialize
	 * sets it, for DIGEST, on the thread that calls initialize.
	 */
	private static ThreadLocal<MessageDigest> md5Helper = new ThreadLocal<MessageDigest>();
	/** Digest nonces issued, the latest 1000, each with the highest nonce count a login used it with. */
	private static final Map<String, Long> issuedNonces = Collections.synchronizedMap(new LinkedHashMap<String, Long>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			// The map keeps insertion order, so putting a 1001st nonce evicts the oldest one, and
			// an evicted nonce no longer passes authenticateDigest.
			return size() > 1000;
		}
	});

	/**
	 * initialize overwrites this with whatever the options hold for auth-method.
	 */
	private AuthMethod authMethod = AuthMethod.BASIC;
	/**
	 * Required for FORM; initialize throws when it is missing.
	 */
	private String formLoginPage;
	/**
	 * May be null; internalSendError then falls back to sendError with a message.
	 */
	private String formErrorPage;
	/**
	 * Realm sent in WWW-Authenticate; when null, the server host and port are used instead.
	 */
	private String realmName;

	/**
	 * Policy id used for the security context, for both permission checks, and as the key into the
	 * policy's role-resource map.
	 */
	private String securityPolicyID;
	/**
	 * Domain used when logging in callers by password, digest or certificate, and when building
	 * the SPNEGO subject.
	 */
	private String securityDomain;
	

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	/**
	 * Only JeusServletMessageInfo messages are declared supported.
	 */
	@Override
	public Class[] getSupportedMessageTypes() {
		return new Class[]{
			JeusServletMessageInfo.class
		};
	}
	
	/**
	 * Initialize this ServerAuthModule object with the specified MessagePolicy objects, a CallbackHandler, and a Map object that contains a set of module options.
	 */
	@Override
	public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options) throws AuthException {
		realmName = (String) options.get(REALM_NAME_PARAM);
		securityPolicyID = (String) options.get(SECURITY_POLICY_ID_PARAM);
		securityDomain = (String) options.get(SECURITY_DOMAIN_PARAM);
		// A value that is not an AuthMethod fails here with a ClassCastException.
		AuthMethod authMethod = (AuthMethod) options.get(AUTH_METHOD_PARAM);
		this.authMethod = authMethod;
		// Only FORM and DIGEST need extra setup; every other method relies on the common options
		// alone.
		switch (authMethod) {
			case FORM:
				formLoginPage = (String) options.get(FORM_LOGIN_PAGE_PARAM);
				formErrorPage = (String) options.get(FORM_ERROR_PAGE_PARAM);
				// FORM cannot work without a login page, so setup fails here instead of at the
				// first forward.
				if (formLoginPage == null) {
					throw new AuthException(JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10501));
				}
				break;
			case DIGEST:
				// The digest is created once per thread; a later initialize on the same thread
				// reuses it.
				if(md5Helper.get() == null) {
					try {
						md5Helper.set(MessageDigest.getInstance("MD5"));
					} catch (NoSuchAlgorithmException e) {
						// initCause attaches the missing-algorithm error to the AuthException that
						// initialize throws.
						AuthException authException = new AuthException();
						authException.initCause(e);
						throw authException;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Authenticates data in the specified client MessageInfo object.
	 */
	@Override
	public AuthStatus validateRequest(MessageInfo messageInfo,
			Subject clientSubject, Subject serviceSubject) throws AuthException {
		// Check servlet request
		if (!(messageInfo.getRequestMessage() instanceof HttpServletRequestImpl)
			|| !(messageInfo.getResponseMessage() instanceof HttpServletResponse)) {
			// The login routines call container-specific request methods such as setUserPrincipal
			// and getDecodedRequestURI, so any other request type is rejected.
			throw new AuthException(
				JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10502)
			);
		}

		HttpServletRequestImpl jeusRequest = (HttpServletRequestImpl) messageInfo.getRequestMessage();
		HttpServletResponse httpServletResponse = (HttpServletResponse) messageInfo.getResponseMessage();
		// login may already have written a response (a challenge, a forward or an error); the map
		// entries below are filled in whatever it returns.
		AuthStatus ret = login(jeusRequest, httpServletResponse);

		//
		// Set the auth type
		//
		messageInfo.getMap().put(JAVAX_SERVLET_HTTP_AUTHTYPE, authMethod.toString());

		//
		// Set whether the login is registered in the session
		//
		boolean isSessionRegistered = false;
		// With no servlet context no session is consulted and registerSession stays false;
		// getSession() here creates a session if none exists.
		if(jeusRequest.getServletContext() != null) {
			HttpSession session = jeusRequest.getSession();
			LoginInfo info = null;
			if(session != null) {
				info = (LoginInfo)session.getAttribute(J_SECURITY_CHECK);
				if( info != null) {
					isSessionRegistered = true;
				}
			}
		}
		// Reports whether a LoginInfo is stored under j_security_check, whichever login method
		// stored it.
		messageInfo.getMap().put(JAVAX_SERVLET_HTTP_REGISTERSESSION, String.valueOf(isSessionRegistered));
		
		//
		// Pass the message info to the response
		//
		if( httpServletResponse instanceof HttpServletResponseImpl) {
			((HttpServletResponseImpl)httpServletResponse).setMessageInfo(messageInfo);
		}

		//Login failed.
		if (ret != AuthStatus.SUCCESS) {
			// Every status other than SUCCESS, including SEND_SUCCESS after a forward or redirect,
			// returns here before any permission check.
			return ret;
		}

		//sets security context.
		ServletSecurity.setServletSecurityContext(securityPolicyID, jeusRequest);

		//check user data permission
		if(WebModuleSecurityUtil.checkUserDataPermission(securityPolicyID, jeusRequest) &&
				WebModuleSecurityUtil.checkResourcePermission(securityPolicyID, jeusRequest)) {
			// The && skips the resource check when the user-data check fails; both checks must
			// pass to set the authorized flag.
			jeusRequest.setAttribute(JEUS_SECURITY_AUTHORIZED, Boolean.TRUE);
			return AuthStatus.SUCCESS;
		}

		//Login failed.
		try {
			// A 403 forwards to formErrorPage when it yields a dispatcher, and otherwise goes
			// through sendError with "Access Denied".
			this.internalSendError(jeusRequest, httpServletResponse, HttpServletResponse.SC_FORBIDDEN, formErrorPage, ACCESS_DENIED);
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return AuthStatus.FAILURE;
	}
	
	/**
	 * Secures the specified response MessageInfo object.
	 */
	@Override
	public AuthStatus secureResponse(MessageInfo messageInfo,
			Subject serviceSubject) throws AuthException {
		// Responses are not changed; this always reports SUCCESS.
		return AuthStatus.SUCCESS;
	}
	
	/**
	 * Removes any principals and credentials associated with the specified Subject object.
	 */
	@Override
	public void cleanSubject(MessageInfo messageInfo, Subject subject)
			throws AuthException {
	}
	
	/**
	 * No state is held that would need releasing.
	 */
	public void destroy() {
	}

	/**
	 *    Do login
	 */
	private AuthStatus login(HttpServletRequestImpl request,
			HttpServletResponse response) {
		try {
			// Dispatches on the method chosen in initialize; any enum value not listed returns
			// FAILURE without writing a response.
			switch (authMethod) {
				case FORM:
					return loginForm(request, response);

				case DIGEST:
					return loginDigest(request, response);

				case BASIC:
					return loginBasic(request, response);

				case CLIENTCERT:
					return loginCertificate(request, response);

				case SPNEGO:
					return loginSPNEGO(request, response);

				default:
					return	AuthStatus.FAILURE;
			}
		} catch (IOException e) {
			// IO and servlet errors from forwarding or sending become FAILURE, and the response
			// may already be partly written.
			e.printStackTrace();
			return AuthStatus.FAILURE;
		} catch (ServletException e) {
			e.printStackTrace();
			return AuthStatus.FAILURE;
		}
	}

	/**
	 * Form Login
	 * @throws ServletException 
	 * @throws IOException 
	 */
	private AuthStatus loginForm(HttpServletRequestImpl request,
			HttpServletResponse response) throws IOException, ServletException {
		// getSession() creates a session when needed, because the originally requested URI must
		// survive the round trip through the login page.
		HttpSession session = request.getSession();
		LoginInfo info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);
		String username = null;
		String password = null;

		//
		// User entered request
		//
		if (!request.getDecodedRequestURI().endsWith(J_SECURITY_CHECK)) {
			// Any request whose URI does not end in j_security_check: a first visit with no
			// LoginInfo goes to the login page, and later visits re-authenticate the stored
			// subject.
			if (info == null) {
				// The URI and query string are saved before forwarding so that
				// getRedirectPathInForm can send the browser back, for example to /app/page?x=1.
				info = new LoginInfo();
				// Remember the originally requested URI and query string
				info.decodedRequestURI = request.getDecodedRequestURI();
				info.queryString = request.getQueryString();
				session.setAttribute(J_SECURITY_CHECK, info);
				// Forward to the login page
				RequestDispatcher dispatcher = request.getRequestDispatcher(formLoginPage);
				// if login page file exist
				if (dispatcher != null) {
					dispatcher.forward(request, response);
					// SEND_SUCCESS tells the caller that the login page is the response and the
					// resource must not run.
					return AuthStatus.SEND_SUCCESS;
				} else {
					this.internalSendError(request, response, 
						HttpServletResponse.SC_NOT_FOUND, 
						formErrorPage, 
						JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10503, new Object [] {formLoginPage}));
					return AuthStatus.FAILURE;
				}
			} else {
				// A LoginInfo saved before any successful post has a null subject, so authenticate
				// returns false and the login page is shown with 403.
				if (authenticate(info.subject)) {
					request.setUserPrincipal(info.subject.getPrincipal());
					request.setAuthType(HttpServletRequest.FORM_AUTH);
					return AuthStatus.SUCCESS;
				} else {
					this.internalSendError(request, response, 
						HttpServletResponse.SC_FORBIDDEN,
						formLoginPage, 
						LOGIN_FAILED);
					return AuthStatus.FAILURE;
				}
			}
		}
		//
		// Login Page submitted the request
		// Get username and password on request parameter 
		//
		else {
			// A null or empty username makes authenticate fail before any call to the security
			// service.
			username = request.getParameter(J_USERNAME);
			password = request.getParameter(J_PASSWORD);
			
			// Login success
			if (authenticate(securityDomain, username, password)) {
				if (info == null) 
					info = new LoginInfo();
				info.username = username;
				info.password = password;
				// The subject just logged in is read from the thread and kept in the session, so
				// later requests can re-authenticate without the password.
				info.subject = SecurityCommonService.getCurrentSubject();
				request.setUserPrincipal(info.subject.getPrincipal());
				request.setAuthType(HttpServletRequest.FORM_AUTH);
				// The session id is changed after login, and the LoginInfo is then stored again
				// under the new id.
				request.changeSessionId();
				session.setAttribute(J_SECURITY_CHECK, info);
				// Redirects to the page first requested, and the method then returns SEND_SUCCESS
				// because the redirect is the response.
				response.sendRedirect(getRedirectPathInForm(request, info));
			} 
			// Login failed
			else {
				this.internalSendError(request, response, 
					HttpServletResponse.SC_FORBIDDEN, 
					formErrorPage, 
					LOGIN_FAILED);
				return AuthStatus.FAILURE;
			}
		}
		
		return AuthStatus.SEND_SUCCESS;
	}
	
	/**
	 * Basic Login
	 * @throws ServletException 
	 * @throws IOException 
	 */
	private AuthStatus loginBasic(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
		// Both fields stay null when the header is missing, is not Basic, or is too short.
		LoginInfo requestHeaderInfo = getBasicLoginInfoFromRequestHeader(request);
		
		HttpSession session = null;
		// Without a servlet context nothing is stored, so every request must carry the header.
		if( request.getServletContext() != null ) {
			session = request.getSession();
		}
		
		LoginInfo info = null;
		if( session != null) {
			info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);
		}

		String reqUsername = requestHeaderInfo.username;
		String reqPassword = requestHeaderInfo.password;

		//If Authorization header is exist.
		if (reqUsername != null && reqPassword != null) {
			boolean loginSucceeded = true;
			try {
				// This login reads the header from the request itself; the parsed values are only
				// kept in the session record.
				WebModuleSecurityUtil.loginBasic(securityDomain, request);
			} catch (ServiceException e) {
				loginSucceeded = false;
			} catch (jeus.security.base.SecurityException e) {
				loginSucceeded = false;
			}
			
			// Login success
			if(loginSucceeded) {
				if(session != null) {
					if (info == null) {
						info = new LoginInfo();
					}
					info.username = reqUsername;
					info.password = reqPassword;
					info.subject = SecurityCommonService.getCurrentSubject();
					session.setAttribute(J_SECURITY_CHECK, info);
				}
				
				return AuthStatus.SUCCESS;
			} 
			// Login failed
			else {
				// The two-argument internalSendError chooses between a 401 challenge and a 403
				// from the current policy.
				this.internalSendError(request, response);
				return AuthStatus.FAILURE;
			}
		}
		//If info exist. (Already authenticated case)
		else if (info != null && info.subject != null) {
			// re-authenticate user
			if (authenticate(info.subject)) {
				request.setUserPrincipal(info.subject.getPrincipal());
				request.setAuthType(HttpServletRequest.BASIC_AUTH);
				return AuthStatus.SUCCESS;
			} 
			// Login Failed
			else {
				this.internalSendError(request, response);
				return AuthStatus.FAILURE;
			}
		}
		//Authorization header not exist and No login information.
		else {
			this.internalSendError(request, response);
			// SEND_CONTINUE means a challenge or error was written and the client is expected to
			// retry with credentials.
			return AuthStatus.SEND_CONTINUE;
		}
	}
	
	/*
	 * this method implements the HTTP Digest Authentication, RFC2617.
	 * with "auth" quality of protection algorithm.
	 */
	private AuthStatus loginDigest(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException
	{
		// A missing or incomplete Digest header yields a DigestLoginInfo with a null username,
		// which authenticateDigest rejects.
		DigestLoginInfo requestHeaderInfo = getDigestLoginInfoFromRequestHeader(request);

		HttpSession session = request.getSession();
		LoginInfo info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);

		//Authorization header exist.
		if(authenticateDigest(securityDomain, requestHeaderInfo))
		{
			// A LoginInfo stored by another method is replaced, because the digest fields exist
			// only on DigestLoginInfo.
			if (info == null ||
					!(info instanceof DigestLoginInfo))
			{
				info = new DigestLoginInfo();
			}

			DigestLoginInfo digestInfo = (DigestLoginInfo)info;
			digestInfo.username = requestHeaderInfo.username;
			digestInfo.subject = SecurityCommonService.getCurrentSubject();
			digestInfo.realm = requestHeaderInfo.realm;
			digestInfo.nonce = requestHeaderInfo.nonce;
			digestInfo.nc = requestHeaderInfo.nc;
			digestInfo.cnonce = requestHeaderInfo.cnonce;
			digestInfo.qop = requestHeaderInfo.qop;
			digestInfo.uri = requestHeaderInfo.uri;
			digestInfo.response = requestHeaderInfo.response;
			
			request.setUserPrincipal(digestInfo.subject.getPrincipal());
			request.setAuthType(HttpServletRequest.DIGEST_AUTH);
			session.setAttribute(J_SECURITY_CHECK, digestInfo);
			return AuthStatus.SUCCESS;
		}
		//
		// Already authenticated case
		//
		else if (info != null && authenticate(info.subject)) 
		{
			request.setUserPrincipal(info.subject.getPrincipal());
			request.setAuthType(HttpServletRequest.DIGEST_AUTH);
			return AuthStatus.SUCCESS;
		}
		//
		// Authorization header not exist and no login information
		//
		else 
		{
			this.internalSendError(request, response);
			return AuthStatus.SEND_CONTINUE;
		}
	}

	/**
	 * SPNEGO(Kerberos) login
	 * @throws ServletException 
	 * @throws IOException 
	 */
	private AuthStatus loginSPNEGO(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
		String authorization = request.getHeader(AUTHORIZATION_HEADER);

		// First leg: with no header, a 401 with a bare Negotiate challenge is the complete
		// response.
		if (authorization == null) {
			response.setHeader("WWW-Authenticate", "Negotiate");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return AuthStatus.SEND_SUCCESS;
		}

		// Get kerberos subject which is set by KerberosSharedStateLoginModule.
		Subject serviceSubject = JeusSecurityConfiguration.getServiceSubject(KerberosSharedStateLoginModule.getServicePrincipalName());

		try {
			HttpSession session = request.getSession();
			Object gssContextObj = session.getAttribute(SPNEGO_CONTEXT);
			GSSContext gssContext;

			// A new context built with a null credential uses the default acceptor credentials;
			// later legs reuse the context kept in the session.
			if (gssContextObj == null) {
				// Create GSSManager
				GSSManager manager = GSSManager.getInstance();

				// Create GSSContext
				try {
					gssContext = manager.createContext((GSSCredential) null);
				} catch (GSSException e) {
					throw new ServletException(e);
				}
			} else {
				gssContext = (GSSContext) gssContextObj;
			}

			AuthStatus status = AuthStatus.SUCCESS;
			// A context already established in an earlier leg skips token processing and goes
			// straight to the user name.
			if (!gssContext.isEstablished()) {
				// acceptSecContext runs as the service subject, so the context is accepted with
				// that subject's Kerberos credentials.
				status = Subject.doAs(serviceSubject, new SPNEGOAction(authorization, gssContext, response));
				// The context is stored whether or not it is established, so the next leg
				// continues it.
				session.setAttribute(SPNEGO_CONTEXT, gssContext);
			}

			// SEND_SUCCESS means another leg is under way; FAILURE from a bad header returns
			// without writing any response.
			if (status != AuthStatus.SUCCESS) {
				return status;
			}

			String fullUsername = gssContext.getSrcName().toString();
			int separator = fullUsername.indexOf('/');
			if (separator < 0) {
				separator = fullUsername.indexOf('@');
			}
			String jeusUsername = (separator < 0) ? fullUsername : fullUsername.substring(0, separator);

			// A completed Kerberos handshake is not enough on its own; the short name must also
			// exist in the user repository.
			if (AuthenticationRepositoryService.userExist(jeusUsername)) {
				jeus.security.base.Subject jeusSubject = new jeus.security.base.Subject(securityDomain, new PrincipalImpl(jeusUsername));

				// When the client delegated credentials, they are added to the subject's public
				// credentials.
				if (gssContext.getCredDelegState()) {
					GSSCredential credential = gssContext.getDelegCred();
					jeusSubject.getPublicCredentials().add(credential);
				}

				SystemPassword.setSystemPassword(jeusSubject);
				SecurityCommonService.assotiateSubjectWithThread(jeusSubject);
				return status;
			} else {
				this.internalSendError(request, response,
					HttpServletResponse.SC_FORBIDDEN, 
					null,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10504, new Object[]{fullUsername}));
				return AuthStatus.FAILURE;
			}
		} catch (Exception e) {
			// Every exception, including a PrivilegedActionException thrown by doAs, becomes a 403
			// with "Login Failed".
			this.internalSendError(request, response, HttpServletResponse.SC_FORBIDDEN, null, LOGIN_FAILED);
			return AuthStatus.FAILURE;
		}
	}

	/**
	 * Runs one SPNEGO leg as a privileged action: it checks the prefix, decodes the token, feeds
	 * it to the context, and then either sends a continuation token or reports the context
	 * established.
	 */
	private static class SPNEGOAction implements PrivilegedExceptionAction<AuthStatus> {
		private String authorization;
		private GSSContext gssContext;
		private HttpServletResponse response;

		public SPNEGOAction(String authorization, GSSContext gssContext, HttpServletResponse response) {
			this.authorization = authorization;
			this.gssContext = gssContext;
			this.response = response;
		}

		@Override
		public AuthStatus run() throws Exception {
			int prefixLength = SPNEGO_AUTHORIZATION_VALUE.length();
			// The header must be longer than "Negotiate " (10 characters) to contain any token.
			if ((authorization == null) || (authorization.length() <= prefixLength)) {
				return AuthStatus.FAILURE;
			}

			String authorizationPrefix = authorization.substring(0, prefixLength);
			if (authorizationPrefix.equalsIgnoreCase(SPNEGO_AUTHORIZATION_VALUE) == false) {
				return AuthStatus.FAILURE;
			}

			String enAuthorizationValue = authorization.substring(prefixLength);
			byte[] totalToken = Base64Coder.base64ToByteArray(enAuthorizationValue);
			// acceptSecContext returns the token to send back to the client, or null when there is
			// none.
			byte[] token = gssContext.acceptSecContext(totalToken, 0, totalToken.length);

			if (gssContext.isEstablished() == false) {
				// When the context is not established and no token comes back, nothing is written,
				// but SEND_SUCCESS is still returned.
				if (token!=null) {
					response.setHeader("WWW-Authenticate", SPNEGO_AUTHORIZATION_VALUE + Base64Coder.byteArrayToBase64(token));
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
				return AuthStatus.SEND_SUCCESS;
			} else {
				return AuthStatus.SUCCESS;
			}

		}
	}
	/**
	 * Certificate(SSL)Login
	 * @throws ServletException 
	 * @throws IOException 
	 */
	private AuthStatus loginCertificate(HttpServletRequestImpl request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = null;
		
		// A session is used only when the request has a context.
		if( request.getContext() != null ) {
			session = request.getSession();
		}
		LoginInfo info = null;
		if( session != null) {
			info = (LoginInfo) session.getAttribute(J_SECURITY_CHECK);
		}
	
		//Certificate(SSL) login
		if (WebModuleSecurityUtil.loginCertificate(securityDomain, request)) {
			if( session != null) {
				if (info == null) 
					info = new LoginInfo();
				info.subject = SecurityCommonService.getCurrentSubject();
				session.setAttribute(J_SECURITY_CHECK, info);
			}	
			return AuthStatus.SUCCESS;
		}
		//Check whether session has exist.
		if (info != null && authenticate(info.subject)) {
			request.setUserPrincipal(info.subject.getPrincipal());
			request.setAuthType(HttpServletRequest.CLIENT_CERT_AUTH);
			return AuthStatus.SUCCESS;
		} else {
			this.internalSendError(request, response);
			return AuthStatus.SEND_CONTINUE;
		}
	}
	
	/**
	 * Login to security manager for basic and form.
	 */
	private boolean authenticate(String domainName, String username, String password) {
		// Null or empty usernames are refused without contacting the security service.
		if (username == null || username.length() == 0) {
			return false;
		}
		
		try {
			// On success the logged-in subject is left for callers to read through
			// getCurrentSubject; failures are printed and reported as false.
			ServletSecurity.loginServletCaller(domainName, username, password);
		} catch (ServiceException e) {
			e.printStackTrace();
			return false;
		} catch (jeus.security.base.SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Login to security manager with an already authenticated subject.
	 */
	private boolean authenticate(jeus.security.base.Subject subject) {
		// A null subject, such as one from a LoginInfo saved before any login, counts as a
		// failure.
		if(subject == null) {
			return false;
		}

		try {
			ServletSecurity.loginServletCaller(subject);
		} catch (ServiceException e) {
			e.printStackTrace();
			return false;
		} catch (jeus.security.base.SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Login to security manager for Digest.
	 */
	private boolean authenticateDigest(String domainName, DigestLoginInfo digestInfo) {
		if (digestInfo == null) {
			return false;
		}
		if (digestInfo.username == null || digestInfo.username.length() == 0) {
			return false;
		}
		// Only a nonce issued here counts, and each nonce count only once and rising, so a
		// replayed header fails.
		Long lastCount = issuedNonces.get(digestInfo.nonce);
		// nc is parsed as hexadecimal, so "0000000a" gives 10; a missing nc counts as 1.
		long count;
		try {
			count = digestInfo.nc == null ? 1 : Long.parseLong(digestInfo.nc, 16);
		} catch (NumberFormatException e) {
			return false;
		}
		// Fails for a nonce never issued or already evicted, for a count not above the last one
		// used, and when replace finds that another thread changed the count after the get.
		// Example: a nonce issued with 0 accepts nc=00000001 and stores 1, so replaying 00000001
		// fails because 1 <= 1. The count is stored before the password check, so a failed attempt
		// still uses it up.
		if (lastCount == null || count <= lastCount || !issuedNonces.replace(digestInfo.nonce, lastCount, count)) {
			return false;
		}
		
		// A2 is the request method and URI, as "auth" quality of protection defines it; only its
		// MD5 is passed on, and checking the response against it happens in the security service.
		String a2 = digestInfo.method + ":" + digestInfo.uri;
		byte[] buffer = md5Helper.get().digest(a2.getBytes());
		String md5a2 = md5Encoder.encode(buffer);

		try {
			ServletSecurity.loginServletCaller(domainName, digestInfo.username, digestInfo.response, digestInfo.nonce,
				digestInfo.nc, digestInfo.cnonce, digestInfo.qop, digestInfo.realm, md5a2);
		} catch (ServiceException e) {
			e.printStackTrace();
			return false;
		} catch (jeus.security.base.SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Forwards to pageName with the status already set when a dispatcher is found, and otherwise
	 * sends the status with errorMessage as plain text.
	 */
	public static void internalSendError(ServletRequest request, HttpServletResponse response, int status, String pageName, String errorMessage) throws IOException, ServletException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(pageName);
		if (dispatcher == null) {
			response.setStatus(status);
			response.sendError(status, errorMessage);
		} else {
			response.setStatus(status);
			dispatcher.forward(request, response);
		}
	}
	
	/**
	 * Set authenticate header.
	 */
	private void internalSendError(HttpServletRequest request, HttpServletResponse response) throws IOException {
		//
		// Variable about return error to client
		//
		int status = HttpServletResponse.SC_FORBIDDEN;
		// The URI is escaped because the message ends up in HTML error output.
		String msg = escapeHtml(request.getRequestURI()) + " is forbidden.";

		// If do not have a permission, error'403' will be sent.
		HttpServletRequestImpl httpServletRequestImpl = (HttpServletRequestImpl)request;
		boolean isForbidden = false;
		try {
			// Security lookup errors are only logged, which leaves isForbidden false and leads to
			// a 401 challenge.
			isForbidden = needToSendForbidden(httpServletRequestImpl);
		} catch (ServiceException e) {
			// Nothing to do
			if(logger.isLoggable(JeusMessage_WebContainer10._10510_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10510_LEVEL, JeusMessage_WebContainer10._10510);
			}
		} catch (jeus.security.base.SecurityException e) {
			// Nothing to do
			if(logger.isLoggable(JeusMessage_WebContainer10._10510_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10510_LEVEL, JeusMessage_WebContainer10._10510);
			}
		}
		
		// If unauthorized
		if(!isForbidden) {
			// A null message makes the next method build the default text, and 401 is sent with a
			// challenge header for BASIC and DIGEST.
			status = HttpServletResponse.SC_UNAUTHORIZED;
			msg = null;
		}

		internalSendError(request, response, status, msg);
	}

	private void internalSendError(HttpServletRequest request, HttpServletResponse response, int status, String message) throws IOException {
		String realmMsg;
		if (realmName != null) {
			realmMsg = realmName;
		} else {
			// With no realm configured, this gives for example "example.com:8443".
			realmMsg = request.getServerName() + ":" + request.getServerPort();
		}

		String authenticateHeader = null;
		if (message==null) {
			// The default message includes the escaped URI and remote user, with "unknown user"
			// when nobody is logged in.
			String remoteUser = request.getRemoteUser();
			if (remoteUser == null) {
				remoteUser = "unknown user";
			}
			message = JeusMessageBundles.getMessage(JeusMessage_WebContainer10._10505, new Object[]{escapeHtml(request.getRequestURI()), escapeHtml(remoteUser)});
		}
		
		switch(authMethod) {
			case DIGEST:
				// The nonce is the encoded MD5 of the client address plus a random id. It is
				// registered with count 0 before the challenge goes out, so the client's first nc
				// of 1 passes authenticateDigest.
				String nonce = request.getRemoteAddr() + ":" + SecureSessionIdGenerator.generateId();
				byte[] buffer = md5Helper.get().digest(nonce.getBytes());
				nonce = md5Encoder.encode(buffer);
				issuedNonces.put(nonce, 0L);

				// The opaque value is the MD5 of the nonce; nothing in this module checks it when
				// the client returns it.
				buffer = md5Helper.get().digest(nonce.getBytes());
				authenticateHeader = "Digest realm=\"" + realmMsg + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + md5Encoder.encode(buffer) + "\"";

				break;
			case BASIC:
				authenticateHeader = "Basic realm=\"" + realmMsg + "\"";
				break;
			default:
				break;
		}
		
		if (authenticateHeader != null) {
			// The challenge header is set on 403 responses too, not only on 401 responses.
			response.setHeader("WWW-Authenticate", authenticateHeader);
		}
		
		response.sendError(status, message);
	}

	/**
	 * Redirection path in the case of form login.
	 */
	private String getRedirectPathInForm(HttpServletRequestImpl request, LoginInfo info) {
		String contextPath = request.getContextPath();
		String redirectPath = null;

		if ((info != null) && (info.decodedRequestURI != null)) {
			String fullLoginPage;
			// Avoids a doubled or missing slash: context "/app" with page "login.jsp" and context
			// "/app" with page "/login.jsp" both give "/app/login.jsp".
			if (contextPath.endsWith("/") || formLoginPage == null || formLoginPage.startsWith("/")) {
				fullLoginPage = contextPath + formLoginPage;
			} else { // Need to add '/' between context and page
				fullLoginPage = contextPath + "/" + formLoginPage;
			}
			
			// If the first request was for the login page itself, the redirect goes to the context
			// root instead of back to the login page.
			if (info.decodedRequestURI.equals(fullLoginPage)) {
				redirectPath = contextPath;
			} else {
				redirectPath = info.decodedRequestURI;
				// Let's append the query string if exists
				if (info.queryString != null) {
					redirectPath += ("?" + info.queryString);
				}
			}
		} else {
			redirectPath = contextPath;
		}
		
		return redirectPath;
	}

	/**
	 * Parse "Authorization" request header line for basic authentication.
	 */
	public static LoginInfo getBasicLoginInfoFromRequestHeader(HttpServletRequest request) {
		// Returned unchanged, with null username and password, when the header is missing, too
		// short, or not Basic.
		LoginInfo loginInfo = new LoginInfo();

		// Nothing to parse without a request
		if (request == null) {
			return loginInfo;
		}

		String authorization = request.getHeader(WebModuleServerAuthModule.AUTHORIZATION_HEADER);

		if ((authorization != null) && (authorization.length() > WebModuleServerAuthModule.BASIC_AUTHORIZATION_VALUE.length())) {
			String authorizationPrefix = authorization.substring(0, WebModuleServerAuthModule.BASIC_AUTHORIZATION_VALUE.length());

			if (authorizationPrefix.equalsIgnoreCase(WebModuleServerAuthModule.BASIC_AUTHORIZATION_VALUE)) {
				String enAuthorizationValue = authorization.substring(WebModuleServerAuthModule.BASIC_AUTHORIZATION_VALUE.length());
				String deAuthorizationValue = Base64Coder.decode(enAuthorizationValue);
				// Only the first colon splits the value, so "bob:a:b" gives user "bob" and
				// password "a:b".
				int pos = deAuthorizationValue.indexOf(':');

				if (pos < 0) {
					loginInfo.username = deAuthorizationValue;
					// A null password makes loginBasic treat the header as if no credentials were
					// given.
					loginInfo.password = null;
				} else {
					loginInfo.username = deAuthorizationValue.substring(0, pos);
					loginInfo.password = deAuthorizationValue.substring(pos + 1);
				}
			}
		}

		return loginInfo;
	}

	/**
	 * Parse "Authorization" request header line for digest authentication.
	 */
	public static DigestLoginInfo getDigestLoginInfoFromRequestHeader(HttpServletRequest request) {
		// An empty DigestLoginInfo, with every field null, means that no usable Digest header was
		// found.
		DigestLoginInfo loginInfo = new DigestLoginInfo();

		// Nothing to parse without a request
		if (request == null) {
			return loginInfo;
		}

		String authorization = request.getHeader(WebModuleServerAuthModule.AUTHORIZATION_HEADER);

		//Authorization header is exist.
		if ((authorization != null) && (authorization.length() > WebModuleServerAuthModule.DIGEST_AUTHORIZATION_VALUE.length())) {
			String authorizationPrefix = authorization.substring(0, WebModuleServerAuthModule.DIGEST_AUTHORIZATION_VALUE.length());

			if (authorizationPrefix.equalsIgnoreCase(WebModuleServerAuthModule.DIGEST_AUTHORIZATION_VALUE)) {
				// Parameters are split at every comma, whether or not it is inside quotes.
				StringTokenizer commaTokenizer = new StringTokenizer(authorization.substring(WebModuleServerAuthModule.DIGEST_AUTHORIZATION_VALUE.length()), ",");
				while(commaTokenizer.hasMoreTokens()) {
					String currentToken = commaTokenizer.nextToken();
					int equalSign = currentToken.indexOf('=');

					if (equalSign < 0) {
						// A token without '=' ends parsing at once and returns the fields read so
						// far, without the method and without the completeness check below.
						return loginInfo;
					}

					String currentTokenName = currentToken.substring(0, equalSign).trim();
					String currentTokenValue = currentToken.substring(equalSign + 1).trim();

					if ("username".equals(currentTokenName)) {
						loginInfo.username = removeQuotes(currentTokenValue, false);
					}

					if ("realm".equals(currentTokenName)) {
						// The realm is parsed with quotes required, so its first and last
						// characters are always removed.
						loginInfo.realm = removeQuotes(currentTokenValue, true);
					}

					if ("nonce".equals(currentTokenName)) {
						loginInfo.nonce = removeQuotes(currentTokenValue, false);
					}
					
					if ("nc".equals(currentTokenName)) {
						loginInfo.nc = removeQuotes(currentTokenValue, false);
					}
					
					if ("cnonce".equals(currentTokenName)) {
						loginInfo.cnonce = removeQuotes(currentTokenValue, false);
					}
					
					if ("qop".equals(currentTokenName)) {
						loginInfo.qop = removeQuotes(currentTokenValue, false);
					}

					if ("uri".equals(currentTokenName)) {
						loginInfo.uri = removeQuotes(currentTokenValue, false);
					}
					
					if ("response".equals(currentTokenName)) {
						loginInfo.response = removeQuotes(currentTokenValue, false);
					}
				}

				// The HTTP method is recorded so that authenticateDigest can build A2.
				loginInfo.method = request.getMethod();
				// username, realm, nonce, uri and response are all required, while nc, cnonce and
				// qop are optional; missing any required field empties the result.
				if (loginInfo.username == null || loginInfo.realm == null ||
						loginInfo.nonce == null || loginInfo.uri == null || loginInfo.response == null) {
					loginInfo = new DigestLoginInfo();
				}
			}
		}

		return loginInfo;
	}

	
	/**
	 * Replaces five characters with HTML entities, so "<a href='x'>" becomes "&lt;a
	 * href=&#39;x&#39;&gt;"; a null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * An unquoted value is returned as is unless quotes are required; otherwise the first and last
	 * characters are dropped when the length is over 2, and anything shorter gives "". So
	 * "\"abc\"" gives "abc", "\"\"" gives "", and "abc" with quotes required gives "b".
	 */
	private static String removeQuotes(String quotedString, boolean quotesRequired) {
		if ((quotedString.length() > 0) && (quotedString.charAt(0) != '"') && !quotesRequired) {
			return quotedString;
		} else if (quotedString.length() > 2) {
			return quotedString.substring(1, quotedString.length() - 1);
		} else {
			return "";
		}
	}

	/**
	 * check whether do not have a permission.
	 * If do not have a permission, the return value is true.
	 */
	private boolean needToSendForbidden(HttpServletRequestImpl request) throws ServiceException, jeus.security.base.SecurityException {
		// Decides whether to send 403 instead of a 401 challenge: it is 403 only when no role
		// grants the requested URI and method.
		boolean isForbidden = false;
		Policy policy = null;

		// Case of forward or redirect
		if (request.getRequestURI().endsWith(J_SECURITY_CHECK)) {
			// Requests to j_security_check are never treated as forbidden, so they get a 401.
			return false;
		}
		
		// check current subject and get policy by securityPolicyID
		try {
			// The policy is fetched under a default code-subject login, and the finally block
			// always logs out so that the thread does not keep that subject.
			CodeSubject codesubject = new CodeSubject();
			SecurityCommonService.loginDefault(codesubject);
			policy = AuthorizationRepositoryService.getPolicy(securityPolicyID);
		} catch (Exception e) {
			if(logger.isLoggable(JeusMessage_WebContainer10._10509_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10509_LEVEL, JeusMessage_WebContainer10._10509, securityPolicyID);
			}
		} finally {
			SecurityCommonService.logout();
		}

		// If role-link and security constraint do not exist, return false.
		if (policy != null) {
			PermissionMap map = (PermissionMap) policy.getRoleResourcePolicy().get(securityPolicyID);
			WebResourcePermission permission = null;

			if (request.getRequestURI() != null) {
				// Colons in the path are escaped because a WebResourcePermission name uses ':' to
				// separate the URL pattern from its qualifiers.
				permission = new WebResourcePermission(WebModuleSecurityUtil.getUriMinusContextPath(request).replace(":", "&#58;"), request.getMethod());
			} else {
				permission = new WebResourcePermission(request.getPathInfo(), request.getMethod());
			}
			
			Iterator<Role> roles = map.getCheckedReversePermissionImplies(permission).iterator();

			// If the current subject has a role, changes to false.
			if (roles.hasNext()) {
				// If some role grants the permission, a login could still succeed, so the caller
				// sends 401; if no role grants it, no credentials would help, so the caller sends
				// 403.
				isForbidden = false;
			} else {
				isForbidden = true;
			}
		}

		return isForbidden;
	}
}
