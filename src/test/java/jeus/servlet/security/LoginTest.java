/*
 * Runs three login methods against the same secured module over raw HTTP/1.1 with Connection:
 * close. Each test reads the status line, the headers, and the user, auth type and role checks the
 * servlet echoes. Helpers build Basic and Digest Authorization headers and carry the JSESSIONID
 * cookie from one response into the next request, so sign-ins and logouts can be followed across a
 * session. One server serves all tests, and each test works with the sessions and nonces from its
 * own responses.
 */
package jeus.servlet.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.server.TestServer;

/**
 * The module "secure" deployed three times, with BASIC, FORM and DIGEST login, against the users
 * of the sample configuration (user=user,user and admin=admin,admin,user).
 */
class LoginTest {
	/**
	 * Started once before all tests and closed after them.
	 */
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// The three copies are made before the start, so all of them deploy together.
		server = TestServer.start(variant("secure", "BASIC"), variant("secureform", "FORM"), variant("securedigest", "DIGEST"));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** A copy of the module "secure" named name, with the login-config's auth method changed. */
	static Path variant(String name, String authMethod) throws Exception {
		Path module = TestServer.module("secure");
		// The copy is renamed to name, which the requests use as its context path, such as
		// /secureform.
		module = Files.move(module, module.resolveSibling(name));
		Path webXml = module.resolve("WEB-INF/web.xml");
		// Every >BASIC< in web.xml is replaced, so this relies on BASIC appearing only as the auth
		// method.
		Files.writeString(webXml, Files.readString(webXml).replace(">BASIC<", ">" + authMethod + "<"));
		return module;
	}

	static String get(String path, String headers) throws Exception {
		// headers must end each line with CRLF; the final CRLF closes the header block.
		return server.http("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers + "\r\n");
	}

	static String basic(String userAndPassword) {
		// Base64 of "user:password"; for example, user:user gives dXNlcjp1c2Vy.
		return "Authorization: Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)) + "\r\n";
	}

	static String cookie(String response) {
		// Takes the first JSESSIONID pair up to a semicolon or CR, and fails the test if the
		// response set none.
		Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=[^;\r]+)").matcher(response);
		assertTrue(m.find(), response);
		return "Cookie: " + m.group(1) + "\r\n";
	}

	static void assertAnswer(String status, String body, String response) {
		assertTrue(response.startsWith("HTTP/1.1 " + status), response);
		assertTrue(response.contains(body), response);
	}

	@Test
	void basicLoginRolesConstraintsAndLogout() throws Exception {
		assertAnswer("200", "user=null type=null admin=false", get("/secure/open/x", ""));
		String challenge = get("/secure/user/x", "");
		// The realm is test, the same realm the digest helper hashes.
		assertAnswer("401", "WWW-Authenticate: Basic realm=\"test\"", challenge);
		assertAnswer("401", "WWW-Authenticate: Basic", get("/secure/user/x", basic("user:wrong")));
		// An unknown user gets the same plain challenge as a wrong password.
		assertAnswer("401", "WWW-Authenticate: Basic", get("/secure/user/x", basic("nobody:user")));

		String user = get("/secure/user/x", basic("user:user"));
		assertAnswer("200", "user=user type=BASIC admin=false role=true boss=false any=true principal=user", user);
		assertAnswer("403", "", get("/secure/admin/x", basic("user:user")));
		assertAnswer("200", "user=admin type=BASIC admin=true role=true boss=true", get("/secure/admin/x", basic("admin:admin")));
		// @ServletSecurity on the servlet class: admins only, but PUT is open to all
		assertAnswer("200", "user=null", server.http("PUT /secure/annotated HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"));
		assertAnswer("401", "WWW-Authenticate: Basic", get("/secure/annotated", ""));
		assertAnswer("403", "", get("/secure/annotated", basic("user:user")));
		assertAnswer("200", "user=admin", get("/secure/annotated", basic("admin:admin")));
		// CONFIDENTIAL on a plain listener: refused even to a signed-in user
		assertAnswer("403", "", get("/secure/conf/x", ""));
		assertAnswer("403", "", get("/secure/conf/x", basic("admin:admin")));

		// the session keeps the sign-in until logout
		String session = cookie(user);
		assertAnswer("200", "user=user type=BASIC", get("/secure/user/x", session));
		assertAnswer("200", "user=user type=null admin=false role=true", get("/secure/open/x", session));
		// With logout in the query the servlet logs out, so the same cookie is challenged on the
		// next request.
		assertAnswer("200", "user=null type=null", get("/secure/user/x?logout", session));
		assertAnswer("401", "WWW-Authenticate: Basic", get("/secure/user/x", session));
	}

	@Test
	void constraintRules() throws Exception {
		// the most specific pattern decides: /user/public/* has no auth-constraint
		assertAnswer("200", "user=null", get("/secure/user/public/x", ""));
		// an empty auth-constraint excludes everyone
		assertAnswer("403", "", get("/secure/none/x", ""));
		assertAnswer("403", "", get("/secure/none/x", basic("admin:admin")));
		// only POST is constrained, to any declared role ("*")
		assertAnswer("200", "user=null", get("/secure/post/x", ""));
		String post = "POST /secure/post/x HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: 0\r\n";
		assertAnswer("401", "WWW-Authenticate: Basic", server.http(post + "\r\n"));
		assertAnswer("200", "user=user", server.http(post + basic("user:user") + "\r\n"));

		// programmatic login; the worker threads forget it after the request
		assertAnswer("200", "user=admin type=BASIC admin=true role=true boss=true any=true", get("/secure/open/x?login=admin:admin", ""));
		// A wrong password makes the programmatic login fail inside the servlet, and the answer is
		// 500.
		assertAnswer("500", "", get("/secure/open/x?login=admin:wrong", ""));
		// Repeated, so a thread that kept the earlier login would show it on one of these
		// requests.
		for (int i = 0; i < 8; i++) {
			assertAnswer("200", "user=null type=null admin=false role=false boss=false any=false", get("/secure/open/x", ""));
		}
	}

	@Test
	void formLogin() throws Exception {
		// The query a=1 is kept, so the redirect after sign-in returns to it.
		String login = get("/secureform/user/x?a=1", "");
		assertAnswer("200", "login page", login);
		// The form sign-in belongs to the session the login page started, so the same cookie goes
		// with the POST.
		String session = cookie(login);
		String post = "j_username=user&j_password=user";
		String check = server.http("POST /secureform/j_security_check HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + session
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + post.length() + "\r\n\r\n" + post);
		assertAnswer("302", "/secureform/user/x?a=1", check);
		// The successful sign-in sets a new session cookie, and later requests must use it.
		session = cookie(check);
		assertAnswer("200", "user=user type=FORM admin=false role=true boss=false", get("/secureform/user/x?a=1", session));
		assertAnswer("403", "", get("/secureform/admin/x", session));
		assertAnswer("200", "user=null type=null", get("/secureform/user/x?logout", session));
		// After logout the same cookie leads back to the login page.
		assertAnswer("200", "login page", get("/secureform/user/x", session));

		String other = cookie(get("/secureform/user/x", ""));
		String wrong = "j_username=user&j_password=bad";
		// Wrong credentials get the error page with 403, on a separate session.
		assertAnswer("403", "error page", server.http("POST /secureform/j_security_check HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + other
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + wrong.length() + "\r\n\r\n" + wrong));
		// the failed sign-in leaves the session without a user: the login page again
		assertAnswer("403", "login page", get("/secureform/user/x", other));
	}

	@Test
	void digestLogin() throws Exception {
		String challenge = get("/securedigest/user/x", "");
		assertAnswer("401", "WWW-Authenticate: Digest realm=\"test\", qop=\"auth\"", challenge);
		Map<String, String> fields = new HashMap<>();
		// Parses only the WWW-Authenticate line, collecting each quoted key="value" pair into
		// fields.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(challenge.substring(challenge.indexOf("WWW-Authenticate: Digest")).split("\r\n")[0]);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		String nonce = fields.get("nonce");
		assertEquals(32, nonce.length(), challenge);

		String opaque = fields.get("opaque");
		// nc 00000001 is the first use of this nonce.
		String header = digest("user", "user", "/securedigest/user/x", nonce, "00000001", opaque);
		assertAnswer("200", "user=user type=DIGEST admin=false role=true boss=false", get("/securedigest/user/x", header));
		// a replayed header, and a nonce the server never issued, are refused
		assertAnswer("401", "WWW-Authenticate: Digest", get("/securedigest/user/x", header));
		assertAnswer("401", "WWW-Authenticate: Digest", get("/securedigest/user/x", digest("user", "user", "/securedigest/user/x", md5("made up"), "00000001", opaque)));
		// nc moves on with each request, so only the tested fault differs: here the password.
		assertAnswer("401", "WWW-Authenticate: Digest", get("/securedigest/user/x", digest("user", "wrong", "/securedigest/user/x", nonce, "00000002", opaque)));
		// A valid Digest sign-in as user on the admin path is authenticated but forbidden.
		assertAnswer("403", "", get("/securedigest/admin/x", digest("user", "user", "/securedigest/admin/x", nonce, "00000003", opaque)));
	}

	/** The Authorization header of RFC 2617 with qop=auth and the nonce count nc for a GET of the uri. */
	static String digest(String user, String password, String uri, String nonce, String nc, String opaque) throws Exception {
		// HA1 hashes user:realm:password with the realm fixed to test. HA2 hashes method:uri. The
		// response hashes HA1, nonce, nc, the fixed cnonce c0ffee, the qop auth and HA2, joined by
		// colons.
		String ha1 = md5(user + ":test:" + password);
		String ha2 = md5("GET:" + uri);
		String response = md5(ha1 + ":" + nonce + ":" + nc + ":c0ffee:auth:" + ha2);
		return "Authorization: Digest username=\"" + user + "\", realm=\"test\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", qop=auth, nc=" + nc + ", cnonce=\"c0ffee\", response=\"" + response + "\", opaque=\"" + opaque + "\"\r\n";
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, which gives the 32-character form the
		// hashes are compared in.
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
