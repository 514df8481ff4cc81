/*
 * Replies to raw messages from the engine's TCP or Tmax listeners, whose request objects give a
 * byte header and body in place of HTTP fields.
 */
package proto;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.tcp.TCPServletRequest;
import jeus.servlet.tcp.TmaxServletRequest;

/** Answers a TCP listener or Tmax message with a 4-byte length and "path-info header-length body-length body-start". */
@WebServlet("/tcp/*")
public class TcpServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A request that is not a TCPServletRequest is cast to TmaxServletRequest, so this servlet
		// expects one of the two.
		boolean tcp = request instanceof TCPServletRequest;
		byte[] header = tcp ? ((TCPServletRequest) request).getHeader() : ((TmaxServletRequest) request).getHeader();
		byte[] body = tcp ? ((TCPServletRequest) request).getBody() : ((TmaxServletRequest) request).getBody();
		// A null body prints "-"; otherwise up to five bytes are shown, e.g. path /a, an 8-byte
		// header and body HELLOWORLD give "/a 8 10 HELLO".
		byte[] answer = (request.getPathInfo() + " " + header.length + " " + (body == null ? "-"
				: body.length + " " + new String(body, 0, Math.min(body.length, 5), "ISO-8859-1"))).getBytes("ISO-8859-1");
		DataOutputStream out = new DataOutputStream(response.getOutputStream());
		// writeInt sends the length as four big-endian bytes ahead of the text, so the reader
		// knows how much follows.
		out.writeInt(answer.length);
		out.write(answer);
	}
}
