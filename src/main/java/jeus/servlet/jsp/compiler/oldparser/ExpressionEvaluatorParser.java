package jeus.servlet.jsp.compiler.oldparser;

/**
 * EL in template text and attribute values: found here, evaluated at request time by the JSP
 * runtime of the served Jasper library.
 */
final class ExpressionEvaluatorParser {
	private ExpressionEvaluatorParser() {
	}

	/** Whether s holds an unescaped "${", unless elIgnored is "true". */
	static boolean checkEL(String s, String elIgnored) {
		if (s == null || "true".equalsIgnoreCase(elIgnored)) //$NON-NLS-1$
			return false;
		for (int i = 0; i + 1 < s.length(); i++) {
			if (s.charAt(i) == '\\')
				i++;
			else if (s.charAt(i) == '$' && s.charAt(i + 1) == '{')
				return true;
		}
		return false;
	}

	/**
	 * A Java expression evaluating expression (EL, or text holding EL) to expectedType, a Java
	 * type name (String when null), with the function mapper named by functionMapper (none when
	 * null).
	 */
	static String generate(String expression, String expectedType, String functionMapper) {
		String type = expectedType != null ? expectedType : "java.lang.String"; //$NON-NLS-1$
		return "(" + type + ") org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate(" //$NON-NLS-1$ //$NON-NLS-2$
				+ ServletWriter.quoteString(expression) + ", " + type + ".class, (javax.servlet.jsp.PageContext) pageContext, " //$NON-NLS-1$ //$NON-NLS-2$
				+ (functionMapper != null ? functionMapper : "null") + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
