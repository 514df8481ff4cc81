/*
 * Prints the servlet name, the chain request attribute set by filters, and the listeners and sci
 * context attributes, separated by spaces; an absent attribute prints as null.
 */
package deploy;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers "servlet-name filters listeners initializer". */
public class Echo extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.getWriter().print(getServletName() + " " + req.getAttribute("chain") + " "
				+ getServletContext().getAttribute("listeners") + " " + getServletContext().getAttribute("sci"));
	}
}
