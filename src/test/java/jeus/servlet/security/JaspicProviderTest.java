/*
 * Registers a header-based server auth module for one context, while a second copy of the module
 * keeps BASIC login. It then checks the challenge, sign-in, logout and fallback over raw HTTP. The
 * auth context bumps a shared counter each time it is asked to clean a subject, and the test reads
 * that counter before and after a logout request.
 */
package jeus.servlet.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/**
 * A JASPIC provider registered through the AuthConfigFactory for one context ("host context-path")
 * takes the place of the engine's module there: its principal becomes the request's user, the
 * engine's callback handler records it, logout cleans the subject; other contexts keep the
 * engine's module.
 */
class JaspicProviderTest {
	/**
	 * Counts cleanSubject calls across all requests; the test expects 0 before the logout request
	 * and 1 after it.
	 */
	static final AtomicInteger cleaned = new AtomicInteger();

	@Test
	void providerOfOneContext() throws Exception {
		try (TestServer server = TestServer.start(LoginTest.variant("secure", "BASIC"), LoginTest.variant("securejaspic", "BASIC"))) {
			// Registered after the server has started, for layer HttpServlet and the app context
			// "DEFAULT_HOST /securejaspic"; the requests below show it taking effect.
			AuthConfigFactory.getFactory().registerConfigProvider(new HeaderProvider(), "HttpServlet", "DEFAULT_HOST /securejaspic", "test");
			// Format arguments are the path and extra header lines, each ending in CRLF; the
			// trailing CRLF ends the headers.
			String get = "GET %s HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n%s\r\n";

			String challenge = server.http(String.format(get, "/securejaspic/user/x", ""));
			assertTrue(challenge.startsWith("HTTP/1.1 401") && challenge.contains("X-Login: needed"), challenge);
			// The module's 401 carries its own header and no Basic challenge, so the engine's
			// BASIC module was not used here.
			assertTrue(!challenge.contains("WWW-Authenticate"), challenge);
			String admin = server.http(String.format(get, "/securejaspic/admin/x", "X-User: admin\r\n"));
			assertTrue(admin.startsWith("HTTP/1.1 200") && admin.contains("user=admin type=null admin=true role=true"), admin);
			// an unconstrained page does not ask the module
			String open = server.http(String.format(get, "/securejaspic/open/x", ""));
			assertTrue(open.startsWith("HTTP/1.1 200") && open.contains("user=null"), open);

			assertEquals(0, cleaned.get());
			// The request signs in through X-User and then logs out, which calls cleanSubject
			// exactly once.
			String logout = server.http(String.format(get, "/securejaspic/user/x?logout", "X-User: user\r\n"));
			assertTrue(logout.contains("user=null"), logout);
			assertEquals(1, cleaned.get());

			// The context not registered with the factory ignores X-User and answers with the
			// engine's Basic challenge.
			String basic = server.http(String.format(get, "/secure/user/x", "X-User: admin\r\n"));
			assertTrue(basic.startsWith("HTTP/1.1 401") && basic.contains("WWW-Authenticate: Basic"), basic);
		}
	}

	/** Signs in the user the X-User header names; without it, asks for it. */
	static final class HeaderProvider implements AuthConfigProvider {
		/**
		 * handler is the engine's callback handler, captured by the anonymous auth context below.
		 */
		public ServerAuthConfig getServerAuthConfig(String layer, String appContext, CallbackHandler handler) {
			return new ServerAuthConfig() {
				public ServerAuthContext getAuthContext(String id, Subject service, Map properties) {
					return new ServerAuthContext() {
						// With no X-User the module sends the 401 itself and returns
						// SEND_CONTINUE. Otherwise a CallerPrincipalCallback through the engine's
						// handler sets that name as the caller of client.
						public AuthStatus validateRequest(MessageInfo info, Subject client, Subject service) {
							String user = ((HttpServletRequest) info.getRequestMessage()).getHeader("X-User");
							HttpServletResponse response = (HttpServletResponse) info.getResponseMessage();
							try {
								if (user == null) {
									response.setHeader("X-Login", "needed");
									response.sendError(401);
									return AuthStatus.SEND_CONTINUE;
								}
								handler.handle(new Callback[] {new CallerPrincipalCallback(client, user)});
							} catch (Exception e) {
								// sendError and handle throw checked exceptions, which this
								// override doesn't declare, so they are wrapped.
								throw new IllegalStateException(e);
							}
							return AuthStatus.SUCCESS;
						}

						public AuthStatus secureResponse(MessageInfo info, Subject service) {
							// Nothing is added to the response.
							return AuthStatus.SEND_SUCCESS;
						}

						public void cleanSubject(MessageInfo info, Subject subject) {
							cleaned.incrementAndGet();
						}
					};
				}

				public String getMessageLayer() {
					return layer;
				}

				public String getAppContext() {
					return appContext;
				}

				// Every message maps to the same ID; the id given to getAuthContext is ignored
				// anyway.
				public String getAuthContextID(MessageInfo info) {
					return appContext;
				}

				public void refresh() {
				}

				public boolean isProtected() {
					return false;
				}
			};
		}

		public ClientAuthConfig getClientAuthConfig(String layer, String appContext, CallbackHandler handler) {
			// No client side: only server authentication is used.
			return null;
		}

		public void refresh() {
		}
	}
}
