/*
 * Parse failure exception; the `Mark` form prefixes the reason with the mark's string form and a
 * space.
 */
package jeus.servlet.jsp.compiler;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.oldparser.Mark;

public class JspParseException extends JspEngineException {

	public JspParseException(Mark mark, String reason) {
		super(mark + " " + reason);
	}

	public JspParseException(String reason) {
		super(reason);
	}
}
