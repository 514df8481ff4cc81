/*
 * Writes back a single line (method, URI, raw query, the X-Test header, the UTF-8 body and the
 * route request attribute) so a protocol test can compare it, after an optional server push.
 */
package proto;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.PushBuilder;

/** Answers the method, path, query, X-Test header and body it got; with ?push it pushes pushed.txt first. */
@WebServlet("/echo")
public class EchoServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String body = new String(request.getInputStream().readAllBytes(), "UTF-8");
		// newPushBuilder returns null when push is not available, so a push parameter on such a
		// connection just skips the push.
		PushBuilder push = request.getParameter("push") == null ? null : request.newPushBuilder();
		if (push != null) {
			push.path("pushed.txt").push();
		}
		response.setContentType("text/plain");
		response.setHeader("X-Echo", "yes");
		response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString()
				+ " " + request.getHeader("X-Test") + " " + body + " " + request.getAttribute("route"));
	}
}
