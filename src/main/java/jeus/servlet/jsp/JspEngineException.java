package jeus.servlet.jsp;

import javax.servlet.ServletException;

/**
 * A failure of the JSP engine while it reads, translates or compiles a page.
 */
public class JspEngineException extends ServletException {

    public JspEngineException(String reason) {
        super(reason);
    }

    public JspEngineException(String reason, Throwable t) {
        super(reason, t);
    }

    public JspEngineException(Throwable t) {
        super(t);
    }
}
