package jeus.servlet.jsp.compiler.oldparser;

import java.io.PrintWriter;

/**
 * Writes generated Java source, indenting each line that println starts by the current depth.
 */
public class ServletWriter {
	private static final String TAB = "    "; //$NON-NLS-1$

	private final PrintWriter writer;
	private int depth;
	private boolean lineStart = true;

	public ServletWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public void pushIndent() {
		depth++;
	}

	public void popIndent() {
		if (depth > 0)
			depth--;
	}

	/** Writes the indentation of the current depth. */
	public void indent() {
		for (int i = 0; i < depth; i++)
			writer.print(TAB);
		lineStart = false;
	}

	public void print(String s) {
		writer.print(s);
		lineStart = false;
	}

	/** Ends the line with s; s is indented when it starts the line. */
	public void println(String s) {
		if (lineStart)
			indent();
		writer.println(s);
		lineStart = true;
	}

	public void println() {
		writer.println();
		lineStart = true;
	}

	/** s as a Java string literal; "null" for null. */
	public static String quoteString(String s) {
		if (s == null)
			return "null"; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder("\""); //$NON-NLS-1$
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break; //$NON-NLS-1$
			case '\\': sb.append("\\\\"); break; //$NON-NLS-1$
			case '\n': sb.append("\\n"); break; //$NON-NLS-1$
			case '\r': sb.append("\\r"); break; //$NON-NLS-1$
			case '\t': sb.append("\\t"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
