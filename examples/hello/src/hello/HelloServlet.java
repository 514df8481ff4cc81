/*
 * Answers each GET with a plain-text greeting that includes the name request parameter.
 */
package hello;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // This is set before getWriter is called, because the writer's charset is fixed when the
        // writer is obtained.
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println("Hello, " + request.getParameter("name"));
    }
}
