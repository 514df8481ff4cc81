/*
 * Writes back, one name=value group a line, what the container reports about a request: transport
 * security, addresses, method and URI, the serving thread, encodings, parameters, cookies and
 * attributes. Optional parameters turn on extra steps: a sleep, a content type, a per-session
 * counter, a cookie to set and an attribute to print. A static counter together with the class
 * loader's identity shows whether calls reach the same loaded class.
 */
package ops;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers what the engine told it about the request, one name=value a line. */
@WebServlet("/echo/*")
public class EchoServlet extends HttpServlet {
	/**
	 * Shared by every request; AtomicInteger keeps the count exact when calls run at the same
	 * time.
	 */
	private static final java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The && skips the sleep when the parameter is absent, so interrupted is then false.
		boolean interrupted = request.getParameter("sleep") != null && sleep(Long.parseLong(request.getParameter("sleep")));
		String contentType = request.getParameter("ct");
		// Set before getWriter, because the writer's charset is fixed once it is obtained; a ct
		// that carries a charset therefore shows up in resenc.
		response.setContentType(contentType == null ? "text/plain" : contentType);
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		PrintWriter out = response.getWriter();
		out.println("scheme=" + request.getScheme() + " secure=" + request.isSecure());
		out.println("cipher=" + request.getAttribute("javax.servlet.request.cipher_suite"));
		// Only the first array entry is printed; with no certificate attribute the line reads
		// cert=null.
		out.println("cert=" + (certs == null ? null : certs[0].getSubjectX500Principal().getName()));
		out.println("remote=" + request.getRemoteAddr() + " server=" + request.getServerName() + ":" + request.getServerPort());
		out.println("method=" + request.getMethod() + " uri=" + request.getRequestURI());
		out.println("thread=" + Thread.currentThread().getName() + " interrupted=" + interrupted);
		out.println("reqenc=" + request.getCharacterEncoding() + " p=" + request.getParameter("p"));
		if (request.getParameter("s") != null) {
			Integer n = (Integer) request.getSession().getAttribute("n");
			// Counts requests per session: the first stores 1 and each later one adds 1, so the
			// third request with s prints n=3.
			request.getSession().setAttribute("n", n = n == null ? 1 : n + 1);
			out.println("session=" + request.getSession().getId() + " n=" + n);
			// s=end invalidates after printing, so the next request with s starts a new session at
			// n=1.
			if ("end".equals(request.getParameter("s"))) {
				request.getSession().invalidate();
			}
		}
		// The identity hash tells loaded copies of the class apart; calls is static, so it counts
		// every call made through this loaded class.
		out.println("loader=" + System.identityHashCode(getClass().getClassLoader()) + " calls=" + calls.incrementAndGet());
		if (request.getParameter("cookie") != null) {
			response.addCookie(new javax.servlet.http.Cookie("c", request.getParameter("cookie")));
		}
		if (request.getParameter("attr") != null) {
			out.println("attr=" + request.getAttribute(request.getParameter("attr")));
		}
		// getCookies returns null when the request carries none, so the loop falls back to an
		// empty array.
		for (javax.servlet.http.Cookie cookie : request.getCookies() == null ? new javax.servlet.http.Cookie[0] : request.getCookies()) {
			out.println("cookie " + cookie.getName() + "=" + cookie.getValue());
		}
		out.println("resenc=" + response.getCharacterEncoding());
	}

	/** Sleeps; true when interrupted. */
	static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return false;
		} catch (InterruptedException e) {
			// The exception has already cleared the thread's interrupt status and it is not set
			// again, so the caller learns of the interrupt only from the return value.
			return true;
		}
	}
}
