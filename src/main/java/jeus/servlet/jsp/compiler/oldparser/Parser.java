package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * One kind of page element. The JspParser offers the text at the reader's position to each parser
 * in turn; a parser that recognizes its element consumes it, adds its generators and returns true,
 * otherwise it leaves the reader where it was and returns false. An invalidated parser stands
 * where its element is not allowed (scripting in a scriptless body) and fails on a match.
 */
public abstract class Parser {
	protected boolean isInvalidated;

	protected Parser() {
	}

	protected Parser(boolean _isInvalidated) {
		isInvalidated = _isInvalidated;
	}

	public abstract boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser,
			JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException;
}
