/*
 * Recognises a taglib directive, checks its attributes against uri, prefix and tagdir, requires
 * the closing "%>", and passes it to the code generator. When an XML view is being built, the
 * directive and the library registered under its prefix are also added to that view.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

public class TaglibDirectiveParser extends Parser {
	private static final String OPEN_DIRECTIVE = "<%@";
	private static final String CLOSE_DIRECTIVE = "%>";
	private static final String DIRECTIVE = "taglib";
	private static final String[] validAttributes = { "uri", "prefix", "tagdir" };

    public TaglibDirectiveParser() {
    }

    public TaglibDirectiveParser(boolean _isInvalidated) {
        super(_isInvalidated);
    }

    /**
     * Returns false, with the reader back at its start, unless the input is "<%@" followed by
     * optional spaces and "taglib"; otherwise it consumes through "%>" and returns true.
     */
    public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		if (!reader.matches(OPEN_DIRECTIVE))
			return false;

		Mark start = reader.mark();
		reader.reset(start);
		reader.advance(OPEN_DIRECTIVE.length());
		reader.skipSpaces();
		String match = null;
		if (reader.matches(DIRECTIVE))
			match = DIRECTIVE;
		if (match != null) {
			reader.advance(match.length());

            // An invalidated parser rejects the directive only once the taglib keyword has
            // matched.
            if (isInvalidated) {
				throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5224));
            }

			Hashtable attrs = reader.parseTagAttributeLists();
			// Each attribute value is a Vector of strings; any key other than the three allowed
			// names is rejected here.
			JspParser.checkAttributes("TaglibDirective", attrs.keys(), validAttributes);

			reader.skipSpaces();
			if (!reader.matches(CLOSE_DIRECTIVE))
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5570));
			reader.advance(CLOSE_DIRECTIVE.length());

			Mark stop = reader.mark();
			if (xmlViewer != null) {
				xmlViewer.addDirective(match, attrs);
			}
			codeGen.handleDirective(DIRECTIVE, start, stop, attrs);
			

			// Uses the first prefix value. The lookup comes after handleDirective, so a library
			// that call registers under the prefix can be found.
			if (xmlViewer != null) {
				Vector v = (Vector) attrs.get("prefix");
				String prefix = null;
				if (v != null) {
					prefix = (String) v.get(0);
				}
				TagLibraryInfoImpl tli = null;
				if (prefix != null) {
					tli = codeGen.getTagLibraryInfo(prefix);
				}
				if (tli != null) {
					xmlViewer.addTagLibraryInfo(tli);
				}
			}
			return true;
		}
		// "<%@" began some other directive, so the reader is rewound for the other parsers to try.
		reader.reset(start);
		return false;
	}
}
