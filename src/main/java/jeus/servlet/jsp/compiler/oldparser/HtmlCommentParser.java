/*
 * Recognises a complete <!-- ... --> comment and passes it on as template text, delimiters
 * included.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

final class HtmlCommentParser extends Parser {
	
	private static final String COMMENT_START = "<!--"; //$NON-NLS-1$
	private static final String COMMENT_END = "-->"; //$NON-NLS-1$

	
	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader,
			JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		// Inside an HTML script the markers are left to other handling.
		if (parser.isInHtmlScript())
			return false;

		if (!reader.matches(COMMENT_START))
			return false;
		
		Mark start = null, stop = null;
		start = reader.mark();
		
		int ch = 0;
		reader.advance(COMMENT_START.length());

		while (ch >= 0) {
			if (reader.matches(COMMENT_END)) {
				reader.advance(COMMENT_END.length());
				stop = reader.mark();
				break;
			}
			
			/*
			 * <!-- is not allowed between <!-- and -->
			 */
			if (reader.matches(COMMENT_START)) {
				// A second "<!--" before the end rewinds and declines. Running out of input does
				// the same, since stop stays null.
				reader.reset(start);
				return false;
			}
			
			ch = reader.nextChar();
		}
		
		if (stop == null) {
			reader.reset(start);
			return false;
		}
		parser.flushCharData();
		char[] data = reader.getChars(start, stop);
		codeGen.handleCharData(data);
		return true;
	}
}
