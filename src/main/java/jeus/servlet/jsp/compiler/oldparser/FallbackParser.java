/*
 * Handles a <jsp:fallback> element, which is only accepted directly under a plugin action. accept
 * uses match to detect and consume the start tag. process then checks that a closing tag exists,
 * rewinds, and parses the body into a FallbackGenerator queued for the service method. That
 * generator emits its children's code in order, and writes nothing of its own when the body was
 * empty.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

final class FallbackParser extends Parser {
	
	final static String FALLBACK_START = "<jsp:fallback>"; //$NON-NLS-1$
	private final static String FALLBACK_END = "</jsp:fallback>"; //$NON-NLS-1$

	public FallbackParser() {
		super();
	}
	
	public FallbackParser(boolean _isInvalidated) {
		super(_isInvalidated);
	}

	/**
	 * Consumes the start tag on success, so callers must not advance past it again. On a mismatch
	 * the reader is left untouched.
	 */
	public static boolean match(JspReader reader) {
		if (!reader.matches(FALLBACK_START))
			return false;
		reader.advance(FALLBACK_START.length());
		return true;
	}

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		if (!match(reader))
			return false;
		
		if (isInvalidated) {
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, FALLBACK_START));
		}

		process(xmlViewer, reader, parser, codeGen, parentParser);
		return true;
	}

	private void process(JspXmlViewer xmlViewer, JspReader reader, JspParser parser, CodeGenerator codeGen, Parser _parentParser) throws JspEngineException {
		reader.skipSpaces();

		Mark fallBackStart = reader.mark();
		// skipUntil only checks ahead that the end tag exists. The reader is then reset to
		// fallBackStart so the body itself can be parsed.
		Mark fallBackStop = reader.skipUntil(FALLBACK_END);
		if (fallBackStop == null)
			throw new JspParseException(fallBackStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, FALLBACK_START));
		reader.reset(fallBackStart);
		reader.skipSpaces();
		parser.flushCharData();

		// Any parent other than a PluginParser falls through to the parse error below.
		if (_parentParser instanceof PluginParser) {
			FallbackGenerator gen = new FallbackGenerator(fallBackStart, fallBackStop);
			
			// parse the fallback body into gen
			JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:fallback", null, null, false); //$NON-NLS-1$

			reader.skipSpaces();
			parser.flushCharData();
			codeGen.addGenerator(gen, "ServiceMethodPhase"); //$NON-NLS-1$
			return;
		}

		throw new JspParseException(fallBackStart, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5678));
	}

	static class FallbackGenerator extends Generator {

		FallbackGenerator(Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
		}

		@Override
		public boolean generate(ServletWriter out, String phase) throws JspEngineException {
			// An empty fallback body produces no code, and false reports that nothing was written.
			if (!hasChildren())
				return false; // don't generate any code

			// Children are generated with the caller's phase, in the order they were added.
			for (Enumeration enumeration = children.elements(); enumeration.hasMoreElements();) {
				Generator gen = (Generator) enumeration.nextElement();
				gen.generateCode(out, phase);
			}
			return true;
		}
	}

}
