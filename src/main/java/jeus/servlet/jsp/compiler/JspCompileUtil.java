/*
 * Holds `GENERATOR_VERSION`, a public string constant shared through static access.
 */
package jeus.servlet.jsp.compiler;

public final class JspCompileUtil {
	public static final String GENERATOR_VERSION = "_jsp50_";
}
