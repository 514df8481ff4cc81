package jeus.servlet.jsp.compiler.oldparser;

/**
 * Helpers for scripting text: request-time expressions are "<%= ... %>" in standard syntax and
 * "%= ... %" in a JSP document.
 */
final class JspUtil {
	private JspUtil() {
	}

	/** Turns the quoted "%\>" of a scripting element's body back into "%>". */
	static char[] removeQuotes(char[] chars) {
		return new String(chars).replace("%\\>", "%>").toCharArray(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static boolean isExpression(String token, boolean isXml) {
		String open = isXml ? "%=" : "<%=", close = isXml ? "%" : "%>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return token != null && token.length() >= open.length() + close.length() && token.startsWith(open) && token.endsWith(close);
	}

	/** The Java expression of a request-time expression, trimmed. */
	static String getExpr(String expression, boolean isXml) {
		return expression.substring(isXml ? 2 : 3, expression.length() - (isXml ? 1 : 2)).trim();
	}

	static String trimTrailingSpace(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}
}
