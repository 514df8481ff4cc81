/*
 * Non-blocking I/O under async. POST collects the body through a ReadListener and answers only
 * once all data is read. GET writes n generated bytes through a WriteListener, writing only while
 * the stream is ready and completing once the total has been written.
 */
package async;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.*;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.*;

/** POST: the body read through a ReadListener is answered as "read N: body finished=" and isFinished() in onAllDataRead; GET: n bytes written through a WriteListener. */
@WebServlet(urlPatterns = "/nb", asyncSupported = true)
public class NonBlockingServlet extends HttpServlet {
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AsyncContext ac = req.startAsync();
		ServletInputStream in = req.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.setReadListener(new ReadListener() {
			public void onDataAvailable() throws IOException {
				byte[] buf = new byte[1024];
				// Reads only while isReady is true; when it turns false, the container calls
				// onDataAvailable again as more bytes arrive.
				while (in.isReady()) {
					int n = in.read(buf);
					if (n < 0) {
						break;
					}
					body.write(buf, 0, n);
				}
			}
			public void onAllDataRead() throws IOException {
				// The body's toString decodes with the platform charset.
				resp.getWriter().print("read " + body.size() + ": " + body + " finished=" + in.isFinished());
				ac.complete();
			}
			public void onError(Throwable t) {
				ac.complete();
			}
		});
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AsyncContext ac = req.startAsync();
		ServletOutputStream out = resp.getOutputStream();
		int total = Integer.parseInt(req.getParameter("n"));
		// Setting the length first gives the client the body size up front.
		resp.setContentLength(total);
		byte[] chunk = new byte[8192];
		// Byte i is 'a' + i mod 26, so byte 26 is 'a' again.
		for (int i = 0; i < chunk.length; i++) {
			chunk[i] = (byte) ('a' + i % 26);
		}
		out.setWriteListener(new WriteListener() {
			int written;
			public void onWritePossible() throws IOException {
				while (out.isReady()) {
					// Completion is checked after isReady, inside the loop. For example, with
					// n=10000 the loop writes 8192 bytes, then 1808, then completes on the next
					// ready pass.
					if (written == total) {
						ac.complete();
						return;
					}
					int n = Math.min(chunk.length, total - written);
					out.write(chunk, 0, n);
					written += n;
				}
			}
			public void onError(Throwable t) {
				ac.complete();
			}
		});
	}
}
