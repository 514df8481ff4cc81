package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

/**
 * The parser registry. It offers the text at the reader's position to each registered parser in
 * order; text that none accepts is collected as template text and handed to the code generator
 * (flushCharData) before the next element's generators are added.
 */
public class JspParser {
	/** The parsers of a page or a JSP body. */
	static final Vector PARSERS = registry(false);
	/** The parsers of a scriptless body: scripting elements fail there. */
	static final Vector SCRIPTLESS = registry(true);

	private final JspReader reader;
	private final CodeGenerator codeGen;
	private final JspXmlViewer xmlViewer;
	private final CharArrayWriter charData = new CharArrayWriter();
	private boolean inHtmlScript;

	private static Vector registry(boolean scriptless) {
		Vector parsers = new Vector();
		parsers.add(new HtmlCommentParser());
		parsers.add(new TaglibDirectiveParser());
		parsers.add(new ExpressionParser(scriptless));
		parsers.add(new TextParser());
		parsers.add(new ForwardParser());
		parsers.add(new GetPropertyParser());
		parsers.add(new PluginParser());
		parsers.add(new FallbackParser());
		parsers.add(new CustomTagParser());
		return parsers;
	}

	/** xmlViewer is null for a JSP document (XML syntax). */
	public JspParser(JspReader reader, CodeGenerator codeGen, JspXmlViewer xmlViewer) {
		this.reader = reader;
		this.codeGen = codeGen;
		this.xmlViewer = xmlViewer;
	}

	/** Parses the whole page, then has the tag libraries' validators check its XML view. */
	public void parse() throws JspEngineException {
		parse(null, null, null, null, false);
		flushCharData();
		if (xmlViewer != null)
			xmlViewer.validate();
	}

	/**
	 * Parses up to the text until (not consumed) or the end of the page. accept names the parsers
	 * to try (null: all of the page's), reject those to leave out; with skipSpaces, white space
	 * between elements is dropped rather than kept as template text.
	 */
	public void parse(Parser parentParser, String until, Vector accept, Vector reject, boolean skipSpaces)
			throws JspEngineException {
		Vector parsers = accept != null ? accept : PARSERS;
		while (true) {
			if (skipSpaces && charData.size() == 0)
				reader.skipSpaces();
			if (!reader.hasMoreInput() || (until != null && reader.matches(until)))
				return;
			if (!accept(parsers, reject, parentParser)) {
				if (reader.matchesIgnoreCase("<script")) //$NON-NLS-1$
					inHtmlScript = true;
				else if (reader.matchesIgnoreCase("</script")) //$NON-NLS-1$
					inHtmlScript = false;
				charData.write(reader.nextChar());
			}
		}
	}

	private boolean accept(Vector parsers, Vector reject, Parser parentParser) throws JspEngineException {
		for (int i = 0; i < parsers.size(); i++) {
			Parser p = (Parser) parsers.get(i);
			if ((reject == null || !reject.contains(p)) && p.accept(codeGen, reader, this, xmlViewer, parentParser))
				return true;
		}
		return false;
	}

	/** Whether the template text read last is inside an HTML script element. */
	public boolean isInHtmlScript() {
		return inHtmlScript;
	}

	/** Hands the template text collected so far to the XML view and the code generator. */
	public void flushCharData() throws JspEngineException {
		if (charData.size() == 0)
			return;
		char[] data = charData.toCharArray();
		charData.reset();
		if (xmlViewer != null)
			xmlViewer.addCharData(data);
		codeGen.handleCharData(data);
	}

	/** Fails on the first attribute name that is not in valid. */
	public static void checkAttributes(String tagName, Enumeration names, String[] valid) throws JspParseException {
		List<String> allowed = Arrays.asList(valid);
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			if (!allowed.contains(name))
				throw new JspParseException(tagName + ": " + name); //$NON-NLS-1$
		}
	}
}
