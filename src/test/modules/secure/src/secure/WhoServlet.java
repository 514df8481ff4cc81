/*
 * Reports who the caller is and the results of the role checks, doing a programmatic login or
 * logout first so that the same response shows its effect.
 */
package secure;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Tells who the caller is; "?login=name:password" logs in and "?logout" logs out first. */
public class WhoServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String login = req.getParameter("login");
		if (login != null) {
			// Splits at ':'; a value with no colon makes index 1 throw, and rejected credentials
			// make login throw ServletException.
			req.login(login.split(":")[0], login.split(":")[1]);
		}
		// Logout runs after login, so a request that passes both ends up unauthenticated.
		if (req.getParameter("logout") != null) {
			req.logout();
		}
		resp.getWriter().print("user=" + req.getRemoteUser() + " type=" + req.getAuthType() + " admin=" + req.isUserInRole("admin")
				+ " role=" + req.isUserInRole("user") + " boss=" + req.isUserInRole("boss") + " any=" + req.isUserInRole("**")
				+ " principal=" + req.getUserPrincipal());
	}
}
