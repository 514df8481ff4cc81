/*
 * Handles GET /async by starting async mode and running the rest on a thread from the async
 * context's pool. That thread sleeps for the requested milliseconds, writes its own name and
 * whether the sleep was interrupted, then completes the request.
 */
package ops;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers from a thread of the context's async background pool after sleeping there. */
@WebServlet(urlPatterns = "/async", asyncSupported = true)
public class AsyncServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A missing or non-numeric sleep throws NumberFormatException before async mode starts.
		long sleep = Long.parseLong(request.getParameter("sleep"));
		AsyncContext async = request.startAsync();
		// Sixty seconds; a longer sleep lets the container time the request out before complete
		// runs.
		async.setTimeout(60000);
		async.start(() -> {
			boolean interrupted = EchoServlet.sleep(sleep);
			try {
				async.getResponse().getWriter().println("pool=" + Thread.currentThread().getName() + " interrupted=" + interrupted);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// complete ends the response; without it the request stays open until the timeout.
			async.complete();
		});
	}
}
