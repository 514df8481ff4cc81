/*
 * Turns a JSP expression, written either as <%= ... %> or as <jsp:expression>...</jsp:expression>,
 * into an out.print call in the service method. accept picks the delimiter pair from whichever
 * opening tag the reader is at. It then reads the body, either by scanning to the closing
 * delimiter and recording it in the XML viewer, or through an XmlCdataProcessor when no viewer is
 * given. The characters go to an ExpressionGenerator queued for "ServiceMethodPhase".
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

final class ExpressionParser extends Parser {
	
	private static final String OPEN_EXPR = "<%="; //$NON-NLS-1$
	private static final String CLOSE_EXPR = "%>"; //$NON-NLS-1$
	private static final String XML_OPEN_EXPR = "<jsp:expression>"; //$NON-NLS-1$
	private static final String XML_CLOSE_EXPR = "</jsp:expression>"; //$NON-NLS-1$

	public ExpressionParser() {
		super();
	}
	
	public ExpressionParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}
	
	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader,
			JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		// A null viewer selects the CDATA-processing branch below. With a viewer, the raw text
		// between the delimiters is used and the end mark is recorded.
		boolean isJspDocument = xmlViewer == null;
		String open, close;
		
		if (reader.matches(XML_OPEN_EXPR)) {
			open = XML_OPEN_EXPR;
			close = XML_CLOSE_EXPR;
		} else if (reader.matches(OPEN_EXPR)) {
			open = OPEN_EXPR;
			close = CLOSE_EXPR;
		} else {
			return false;
		}
		
		// An invalidated parser still recognises the tag, but reports it as a parse error at its
		// position instead of consuming it.
		if (isInvalidated) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, XML_OPEN_EXPR));
		}
		
		reader.advance(open.length());
		Mark start = reader.mark();
		Mark stop = null;
		char[] data = null;
		if (!isJspDocument) {
			stop = reader.skipUntil(close);
			if (stop == null) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, open));
			}
			// Pending template text is flushed first so it is emitted before this expression.
			parser.flushCharData();
			xmlViewer.addExpression(reader, start, stop);
			data = reader.getChars(start, stop);
		} else {
			XmlCdataProcessor cdataProcessor = new XmlCdataProcessor(reader, open, close);
			data = cdataProcessor.process();
			parser.flushCharData();
		}

		Generator gen = new ExpressionGenerator(data, start, stop);
		codeGen.addGenerator(gen, "ServiceMethodPhase"); //$NON-NLS-1$
		return true;
	}

	class ExpressionGenerator extends Generator {

		char[] chars;

		public ExpressionGenerator(char[] chars, Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
			this.chars = chars;
			
			// Walks back from the end, turning each trailing ';' into a space and stopping at the
			// first other non-blank character, so "x;; " becomes "x   " and fits inside the print
			// call. The array is changed in place.
			for (int i = chars.length - 1; i >= 0; i--) {
				if (chars[i] == ';')
					chars[i] = ' '; // removes a ; before end of expression
					
				if (chars[i] > ' ')
					break;
			}
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) {
			// removeQuotes runs on the body before it is placed inside out.print( ... );.
			writer.println("out.print(" + new String(JspUtil.removeQuotes(chars)) + ");"); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
	}

}
