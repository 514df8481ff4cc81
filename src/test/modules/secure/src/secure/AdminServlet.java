/*
 * Serves WhoServlet's output at /annotated, requiring role admin for every method except PUT,
 * which has no constraint.
 */
package secure;

import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.HttpMethodConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;

@WebServlet("/annotated")
@ServletSecurity(value = @HttpConstraint(rolesAllowed = "admin"), httpMethodConstraints = @HttpMethodConstraint("PUT"))
public class AdminServlet extends WhoServlet {
}
