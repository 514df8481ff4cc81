package jeus.servlet.jsp.compiler.oldparser;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * Reads the characters of one page, keeping line and column, and hands out marks of its position.
 * Each reader gets its own file id, so marks of different files can be told apart.
 */
public class JspReader {
	private static final AtomicInteger fileIds = new AtomicInteger();

	private final int fileid = fileIds.getAndIncrement();
	private final String file;
	private final char[] chars;
	private int cursor;
	private int line = 1;
	private int col = 1;

	public JspReader(String file, char[] chars) {
		this.file = file;
		this.chars = chars;
	}

	public boolean hasMoreInput() {
		return cursor < chars.length;
	}

	/** Returns the next character and moves past it, or -1 at the end of the page. */
	public int nextChar() {
		if (cursor >= chars.length)
			return -1;
		char c = chars[cursor++];
		if (c == '\n') {
			line++;
			col = 1;
		} else {
			col++;
		}
		return c;
	}

	public int peekChar() {
		return cursor < chars.length ? chars[cursor] : -1;
	}

	/** Whether the text at the position starts with s; the position does not move. */
	public boolean matches(String s) {
		return matches(s, false);
	}

	public boolean matchesIgnoreCase(String s) {
		return matches(s, true);
	}

	private boolean matches(String s, boolean ignoreCase) {
		if (cursor + s.length() > chars.length)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char a = chars[cursor + i], b = s.charAt(i);
			if (a != b && !(ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b)))
				return false;
		}
		return true;
	}

	public void advance(int n) {
		for (int i = 0; i < n && nextChar() >= 0; i++) {
		}
	}

	public Mark mark() {
		return new Mark(fileid, file, cursor, line, col);
	}

	public void reset(Mark mark) {
		cursor = mark.cursor;
		line = mark.line;
		col = mark.col;
	}

	public void skipSpaces() {
		while (cursor < chars.length && Character.isWhitespace(chars[cursor]))
			nextChar();
	}

	/**
	 * Moves past the next occurrence of limit and returns the mark where limit starts; null, with
	 * the reader at the end, when limit does not occur.
	 */
	public Mark skipUntil(String limit) {
		while (hasMoreInput()) {
			if (matches(limit)) {
				Mark stop = mark();
				advance(limit.length());
				return stop;
			}
			nextChar();
		}
		return null;
	}

	/** The characters from start (included) to stop (excluded). */
	public char[] getChars(Mark start, Mark stop) {
		return Arrays.copyOfRange(chars, start.cursor, stop.cursor);
	}

	/** Reads a tag or attribute name: letters, digits and "_-.:". */
	String parseName() {
		int begin = cursor;
		while (cursor < chars.length && (Character.isLetterOrDigit(chars[cursor]) || "_-.:".indexOf(chars[cursor]) >= 0)) //$NON-NLS-1$
			nextChar();
		return new String(chars, begin, cursor - begin);
	}

	/** Reads name="value" pairs up to the end of the tag (not consumed); the values are Strings. */
	public Hashtable parseTagAttributes() throws JspParseException {
		return parseAttributes(false);
	}

	/** As parseTagAttributes, but each value is a Vector of the values given to that name. */
	public Hashtable parseTagAttributeLists() throws JspParseException {
		return parseAttributes(true);
	}

	private Hashtable parseAttributes(boolean all) throws JspParseException {
		Hashtable attrs = new Hashtable();
		while (true) {
			skipSpaces();
			String name = parseName();
			if (name.length() == 0)
				return attrs;
			skipSpaces();
			if (peekChar() != '=')
				throw new JspParseException(mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, name));
			nextChar();
			skipSpaces();
			String value = parseQuoted(name);
			if (all) {
				Vector values = (Vector) attrs.get(name);
				if (values == null)
					attrs.put(name, values = new Vector());
				values.add(value);
			} else {
				attrs.put(name, value);
			}
		}
	}

	/**
	 * A quoted value. A request-time expression "<%= ... %>" is kept whole with its delimiters,
	 * quotes inside it included; elsewhere \" \' \\ "<\%" and "%\>" stand for the plain text.
	 */
	private String parseQuoted(String name) throws JspParseException {
		Mark start = mark();
		int quote = nextChar();
		if (quote == '"' || quote == '\'') {
			if (matches("<%=")) { //$NON-NLS-1$
				Mark exprStart = mark();
				if (skipUntil("%>") != null && peekChar() == quote) { //$NON-NLS-1$
					String expr = new String(chars, exprStart.cursor, cursor - exprStart.cursor);
					nextChar();
					return expr;
				}
			} else {
				StringBuilder sb = new StringBuilder();
				for (int c = nextChar(); c >= 0; c = nextChar()) {
					if (c == quote)
						return sb.toString();
					if (c == '\\' && (peekChar() == '"' || peekChar() == '\'' || peekChar() == '\\'))
						c = nextChar();
					else if ((c == '<' && matches("\\%")) || (c == '%' && matches("\\>"))) //$NON-NLS-1$ //$NON-NLS-2$
						nextChar();
					sb.append((char) c);
				}
			}
		}
		throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, name));
	}
}
