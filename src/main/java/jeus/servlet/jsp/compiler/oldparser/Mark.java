package jeus.servlet.jsp.compiler.oldparser;

/**
 * A position in a page read by a JspReader: the file, the character offset, and the line and
 * column, both counted from 1.
 */
public final class Mark {
	final int fileid;
	final String file;
	final int cursor;
	final int line;
	final int col;

	Mark(int fileid, String file, int cursor, int line, int col) {
		this.fileid = fileid;
		this.file = file;
		this.cursor = cursor;
		this.line = line;
		this.col = col;
	}

	public String toShortString() {
		return "(" + line + "," + col + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String toString() {
		return file + toShortString();
	}
}
