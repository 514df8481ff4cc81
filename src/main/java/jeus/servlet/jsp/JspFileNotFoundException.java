package jeus.servlet.jsp;

/**
 * The JSP file of a page does not exist; its message is the page's URI.
 */
public class JspFileNotFoundException extends JspEngineException {

    public JspFileNotFoundException(String jspUri) {
        super(jspUri);
    }
}
