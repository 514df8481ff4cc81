package jeus.servlet.jsp.compiler.oldparser;

/**
 * Writes chars to "out" in the service phase: as a Java expression when notIncludeQuote is set, otherwise as quoted
 * text whose line ends are "\n" for text/plain and "\r\n" otherwise.
 */
public class CharDataGenerator extends Generator {
	private final char[] chars;
	private final boolean notIncludeQuote;
	private final boolean plainText;

	public CharDataGenerator(char[] chars, Mark start, Mark stop, boolean notIncludeQuote, boolean plainText) {
		this.chars = chars;
		this.start = start;
		this.stop = stop;
		this.notIncludeQuote = notIncludeQuote;
		this.plainText = plainText;
	}

	@Override
	public boolean generate(ServletWriter writer, String phase) {
		if (chars.length == 0 || !"ServiceMethodPhase".equals(phase)) //$NON-NLS-1$
			return false;
		String data = new String(chars);
		if (!notIncludeQuote) {
			data = data.replace("\r\n", "\n").replace('\r', '\n'); //$NON-NLS-1$ //$NON-NLS-2$
			data = ServletWriter.quoteString(plainText ? data : data.replace("\n", "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writer.indent();
		writer.print("out.write(" + data + ");"); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}
}
