package jeus.servlet.jsp.compiler.oldparser;

import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

/** Parses the body of an action into its generator, up to and past the action's end tag. */
final class JspbodyParser {
	private JspbodyParser() {
	}

	/** The body's generators become children of gen; accept, reject and skipSpaces as JspParser.parse. */
	static void parse(Parser parentParser, JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen,
			Generator gen, String tagName, Vector accept, Vector reject, boolean skipSpaces) throws JspEngineException {
		String end = "</" + tagName + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		Mark start = reader.mark();
		codeGen.pushParentGeneratorStack(gen);
		try {
			parser.parse(parentParser, end, accept, reject, skipSpaces);
			parser.flushCharData();
		} finally {
			codeGen.popParentGeneratorStack();
		}
		if (!reader.matches(end))
			throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<" + tagName + ">")); //$NON-NLS-1$ //$NON-NLS-2$
		reader.advance(end.length());
	}
}
