/*
 * Emits the slice [starting, limit) of a template-text array as a Java string constant plus a
 * write call. In the declaration phase it prints a private static final String field named by
 * variable. In the service phase it writes that field to the writer named on top of outStack, or
 * to "out". The trim methods narrow the slice, so they take effect only if called before either
 * phase escapes it.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Stack;

public class VariableCharDataGenerator extends Generator implements TrimEnable {

	/**
	 * Largest number of characters per generated constant; TextParser splits longer text into
	 * blocks of this size.
	 */
	public static final int ONE_WRITE_LIMIT = 4096;
		private boolean isTextPlain = false;
		String variable;
		String contents;
		int limit;
		int starting;
		private Stack outStack;
		/**
		 * May be shared by several generators, each owning only its slice: starting inclusive,
		 * limit exclusive.
		 */
		private char[] chars;

		public VariableCharDataGenerator(String variable, char[] chars, Mark start, Mark stop,
				int limit, int starting, Stack outStack) {
			this.limit = limit;
			this.starting = starting;
			this.variable = variable;


			contents = null;

			this.chars = chars;
			this.start = start;
			this.stop = stop;
			this.outStack = outStack;
		}

		public VariableCharDataGenerator(String variable, char[] chars, Mark start, Mark stop,
				int limit, int starting, boolean isTextPlain, Stack outStack) {
			this.limit = limit;
			this.starting = starting;

			this.variable = variable;

			this.start = start;
			this.stop = stop;
			this.outStack = outStack;
			
			this.isTextPlain = isTextPlain;
			
			contents = null;
			this.chars = chars;
		}

		/**
		 * Appends the whole array, ignoring the slice bounds.
		 */
		public void generate(StringBuffer buf) {
			buf.append(this.chars);
		}


		/**
		 * Returns whether anything was written; any other phase writes nothing.
		 */
		public boolean generate(ServletWriter writer, String phase) {
			if ("TemplateStringDeclarationPhase".equals(phase)) {
				return declareBlock(writer);
			} else if ("ServiceMethodPhase".equals(phase)) {
				return writeBlock(writer);
			}
	
			return false;
		}




		/**
		 * chomps the whitespace ahead of the contents
		 */
		public void forwardTrim() {
			// Moves starting past leading whitespace, stopping at the first other character or at
			// limit; for "  ab" starting moves from 0 to 2.
			if (this.chars == null || this.chars.length == 0)
				return;
			for (int i = starting; i < this.limit; i++) {
				if (Character.isWhitespace(this.chars[i])) {
					starting++;
				} else
					break;
			}
		}

		/**
		 * chomps the whitespace behind the contents
		 */
		public void backwardTrim() {
			if (this.chars == null || this.chars.length == 0)
				return;

			// Lowers limit past trailing whitespace; for "ab \n" with starting 0, limit drops from
			// 4 to 2.
			for (int i = limit - 1; i >= starting; i--) {
				if (Character.isWhitespace(this.chars[i])) {
					limit--;
				} else
					break;
			}
		}

		private boolean declareBlock(ServletWriter writer) {
			if (isObsolete())
				return false;
			String cont = getContents();
			boolean written = false;
			if (cont != null) {
				writer.indent();
				// cont is already escaped for use inside a Java string literal.
				writer.print("private final static String " + variable + " = \"" + cont + "\";");
				written = true;
			}
			
			return written;
		}

		/**
		 * writes the declared text block to the current output
		 */
		private boolean writeBlock(ServletWriter writer) {
			if (isObsolete())
				return false;
			String cont = getContents();
			boolean written = false;
			if (cont != null) {
				writer.indent();
				String outputName = "out";
				// With no stack or an empty one, the default writer name "out" is used.
				if (outStack == null || outStack.size() == 0) {
					outputName = "out";
				} else {
					outputName = (String) outStack.peek();
				}
				writer.print(outputName + ".write(" + variable + ");");
				written = true;
			}
			return written;
		}

		/**
		 * @return an escaped String representation of the the text block that is
		 *         suitable for embedding in a Java String
		 */
		private String getContents() {
			// Null for a missing or empty array, and for a slice that escapes to nothing;
			// otherwise quotes, backslashes, tabs and line breaks are escaped.
			if (this.chars == null || this.chars.length == 0)
				return null;
			if (contents == null) {
				StringBuffer sb = new StringBuffer();
				for (int i = starting; i < limit; i++) {
					int ch = this.chars[i];
					switch (ch) {
						case '"':
							sb.append("\\\"");
							break;
						case '\\':
							sb.append("\\\\");
							break;
						// A CR directly followed by an LF in the array is dropped, so the LF
						// alone produces the line break. A lone CR becomes "\r\n".
						case '\r':
							// The look-ahead checks the whole array, so a CR at limit - 1 is also
							// dropped when an LF follows it beyond the slice.
							if ((i + 1 < this.chars.length) && (this.chars[i + 1] == '\n') ) {
								break;
							} else {
								sb.append("\\r\\n");
								break;
							}
						// In text/plain output an LF stays "\n"; otherwise each LF becomes "\r\n",
						// so "a\r\nb" yields a, \r\n, b.
						case '\n':
							if (isTextPlain) {
								sb.append("\\n");
							}else {
								sb.append("\\r\\n");
							}
							break;
						case '\t':
							sb.append("\\t");
							break;
						default:
							sb.append((char) ch);
					}
				}
				if (sb.length() > 0) {
					return sb.toString();
				} else {
					return null;
				}
			} else {
				return contents;
			}
		}

	}
