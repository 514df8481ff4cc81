/*
 * Upgrades HTTP to an echo protocol. A GET carrying Upgrade: echo gets a 101 answer, and the
 * connection goes to the Echo handler. Its read listener writes each chunk straight back and
 * closes the connection once the bytes seen so far end in bye and a newline. Any other GET gets
 * 400.
 */
package async;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.*;

/** Upgrades to the "echo" protocol: every byte read from the connection is written back, until "bye". */
@WebServlet("/upgrade")
public class UpgradeServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, javax.servlet.ServletException {
		if (!"echo".equals(req.getHeader("Upgrade"))) {
			resp.sendError(400);
			return;
		}
		// Status and headers are set before upgrade(), since the 101 response goes out when the
		// servlet returns.
		resp.setStatus(101);
		resp.setHeader("Upgrade", "echo");
		resp.setHeader("Connection", "Upgrade");
		req.upgrade(Echo.class);
	}

	public static class Echo implements HttpUpgradeHandler {
		public void init(WebConnection wc) {
			try {
				ServletInputStream in = wc.getInputStream();
				ServletOutputStream out = wc.getOutputStream();
				in.setReadListener(new ReadListener() {
					final StringBuilder seen = new StringBuilder();
					public void onDataAvailable() throws IOException {
						byte[] buf = new byte[256];
						while (in.isReady()) {
							int n = in.read(buf);
							if (n < 0) {
								return;
							}
							out.write(buf, 0, n);
							// Each chunk is flushed so the client sees its echo without waiting
							// for more input.
							out.flush();
							// seen keeps every byte as an ISO-8859-1 char, so the end check works
							// across chunk borders, as with "by" then "e\n".
							seen.append(new String(buf, 0, n, "ISO-8859-1"));
							if (seen.toString().endsWith("bye\n")) {
								try {
									wc.close();
								} catch (Exception e) {
									throw new IOException(e);
								}
								return;
							}
						}
					}
					public void onAllDataRead() {
					}
					public void onError(Throwable t) {
					}
				});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void destroy() {
		}
	}
}
