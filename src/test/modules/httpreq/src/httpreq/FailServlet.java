package httpreq;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Throws: an IllegalStateException (mapped to an error page by type) or, with ?plain, an unmapped one. */
public class FailServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        if (request.getParameter("plain") != null) {
            throw new UnsupportedOperationException("plain failure");
        }
        throw new IllegalStateException("mapped failure");
    }
}
