/*
 * A servlet named ann at /ann with multipart config. GET gives the Echo line; POST prints each
 * part as name=content, decoded as UTF-8, with no separator between parts.
 */
package deploy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/** A POST answers the names of its multipart parts. */
@WebServlet(name = "ann", urlPatterns = "/ann")
@MultipartConfig
public class AnnServlet extends Echo {
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		for (Part part : req.getParts()) {
			res.getWriter().print(part.getName() + "=" + new String(part.getInputStream().readAllBytes(), "UTF-8"));
		}
	}
}
