/*
 * Writes back, on one line, a request relayed over WJP, including the remote address and port and
 * the declared content length, so a test can check what the engine decoded. It can also add a
 * large answer.
 */
package wjp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers what the engine read from the front server's message; with ?size=N, N more bytes in flushed pieces. */
@WebServlet("/echo")
public class EchoServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String body = new String(request.getInputStream().readAllBytes(), "UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.print(request.getMethod() + " " + request.getRequestURI() + " " + request.getQueryString() + " "
				+ request.getHeader("X-Test") + " " + request.getRemoteAddr() + ":" + request.getRemotePort() + " "
				+ request.getContentLengthLong() + " [" + body + "]");
		int size = request.getParameter("size") == null ? 0 : Integer.parseInt(request.getParameter("size"));
		for (int i = 1; i <= size; i++) {
			out.print('x');
			// Flushing every 5000 characters sends the answer in several pieces: size=12000
			// flushes after 5000 and 10000, and the last 2000 go out when the response ends.
			if (i % 5000 == 0) {
				out.flush();
			}
		}
	}
}
