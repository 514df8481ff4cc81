/*
 * A servlet named b at /b that answers with the Echo line.
 */
package b;

import javax.servlet.annotation.WebServlet;

@WebServlet(name = "b", urlPatterns = "/b")
public class BServlet extends deploy.Echo {
}
