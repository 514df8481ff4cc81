package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * Reads the body of an element of a JSP document, the reader being past its open tag, up to and
 * past its close tag: CDATA sections are kept as they are, entity and character references
 * outside them are decoded.
 */
final class XmlCdataProcessor {
	private static final String CDATA_START = "<![CDATA["; //$NON-NLS-1$

	private final JspReader reader;
	private final String open;
	private final String close;

	XmlCdataProcessor(JspReader reader, String open, String close) {
		this.reader = reader;
		this.open = open;
		this.close = close;
	}

	char[] process() throws JspParseException {
		Mark start = reader.mark();
		StringBuilder sb = new StringBuilder();
		while (!reader.matches(close)) {
			if (reader.matches(CDATA_START)) {
				reader.advance(CDATA_START.length());
				Mark cdata = reader.mark();
				Mark end = reader.skipUntil("]]>"); //$NON-NLS-1$
				if (end == null)
					throw new JspParseException(cdata, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, CDATA_START));
				sb.append(reader.getChars(cdata, end));
			} else if (reader.matches("&")) { //$NON-NLS-1$
				sb.append(reference());
			} else {
				int c = reader.nextChar();
				if (c < 0)
					throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, open));
				sb.append((char) c);
			}
		}
		reader.advance(close.length());
		return sb.toString().toCharArray();
	}

	/** The text a reference at the reader stands for; a lone "&" stays as it is. */
	private String reference() {
		Mark amp = reader.mark();
		reader.nextChar();
		StringBuilder name = new StringBuilder();
		for (int c = reader.nextChar(); c != ';'; c = reader.nextChar()) {
			if (c < 0 || name.length() > 10)
				return plain(amp);
			name.append((char) c);
		}
		String n = name.toString();
		switch (n) {
		case "lt": return "<"; //$NON-NLS-1$ //$NON-NLS-2$
		case "gt": return ">"; //$NON-NLS-1$ //$NON-NLS-2$
		case "amp": return "&"; //$NON-NLS-1$ //$NON-NLS-2$
		case "quot": return "\""; //$NON-NLS-1$ //$NON-NLS-2$
		case "apos": return "'"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			if (n.startsWith("#x")) //$NON-NLS-1$
				return new String(Character.toChars(Integer.parseInt(n.substring(2), 16)));
			if (n.startsWith("#")) //$NON-NLS-1$
				return new String(Character.toChars(Integer.parseInt(n.substring(1))));
		} catch (IllegalArgumentException e) {
			// not a character reference: kept as text
		}
		return plain(amp);
	}

	private String plain(Mark amp) {
		reader.reset(amp);
		reader.nextChar();
		return "&"; //$NON-NLS-1$
	}
}
