/*
 * Exercises async support with servlets and filters. The main servlet starts async and, depending
 * on its mode parameter, completes from a container thread, dispatches back to itself, or lets the
 * context time out. One shared listener records every event into a list that /events prints and
 * clears. The filters cover one that starts async and answers alone, and one without async support
 * placed before the servlet under /plain.
 */
package async;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.*;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/** mode=complete, dispatch, timeout or lapse (a timeout the listener leaves); the listener's events are shown by /events. */
@WebServlet(urlPatterns = {"/a", "/plain/a"}, asyncSupported = true)
public class AsyncServlet extends HttpServlet {
	// This list is shared by every request and read by Events; it is a copy-on-write list because
	// listeners and the start() task run on other threads.
	static final List<String> events = new CopyOnWriteArrayList<>();

	static final AsyncListener listener = new AsyncListener() {
		public void onComplete(AsyncEvent e) { events.add("complete"); }
		public void onTimeout(AsyncEvent e) throws IOException {
			events.add("timeout");
			if ("lapse".equals(e.getSuppliedRequest().getParameter("mode"))) {
				return; // the container ends it with an error
			}
			// For timeout mode the listener answers and completes the request itself.
			e.getSuppliedResponse().getWriter().print("timed out");
			e.getAsyncContext().complete();
		}
		public void onError(AsyncEvent e) { events.add("error " + e.getThrowable()); }
		public void onStartAsync(AsyncEvent e) { events.add("start"); }
	};

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A dispatch re-enters doGet with the ASYNC dispatcher type, and this branch answers it
		// instead of starting async again. It shows the attribute x set before dispatch and the
		// original URI.
		if (req.getDispatcherType() == DispatcherType.ASYNC) {
			resp.getWriter().print("dispatched " + req.getAttribute("x") + " " + req.getAttribute(AsyncContext.ASYNC_REQUEST_URI));
			return;
		}
		String mode = req.getParameter("mode");
		AsyncContext ac;
		try {
			ac = req.startAsync();
		} catch (IllegalStateException e) {
			resp.getWriter().print("refused");
			return;
		}
		// onStartAsync fires only for a later startAsync on the same request, so a listener added
		// here records no start for this one.
		ac.addListener(listener);
		if ("timeout".equals(mode) || "lapse".equals(mode)) {
			// No start() task runs, so nothing completes the context and the 300 ms timeout always
			// fires.
			ac.setTimeout(300);
			return;
		}
		ac.setTimeout(10000);
		// The task runs on a container thread; IOException is wrapped because a Runnable cannot
		// throw it.
		ac.start(() -> {
			try {
				if ("dispatch".equals(mode)) {
					req.setAttribute("x", "y");
					ac.dispatch();
				} else {
					ac.getResponse().getWriter().print("completed");
					ac.complete();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@WebServlet("/events")
	public static class Events extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print(String.join(",", events));
			// Clearing after printing means the next call shows only events recorded since this
			// one.
			events.clear();
		}
	}

	/** Starts async itself and answers from another thread; the servlet behind it is never reached. */
	@WebFilter(urlPatterns = "/f", asyncSupported = true)
	public static class AsyncFilter implements Filter {
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) {
			// chain.doFilter is never called, so the request ends here; the new thread writes and
			// completes.
			AsyncContext ac = req.startAsync();
			new Thread(() -> {
				try {
					ac.getResponse().getWriter().print("from filter");
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				ac.complete();
			}).start();
		}
	}

	/** A filter without asyncSupported before the async servlet: startAsync is refused. */
	@WebFilter("/plain/*")
	public static class PlainFilter implements Filter {
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			chain.doFilter(req, resp);
		}
	}
}
