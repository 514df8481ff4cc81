/*
 * Signals a failed JSP compilation; only the list constructor records `javax.tools` diagnostics,
 * which the Jasper compiler maps to JSP line errors.
 */
package jeus.servlet.jsp.compiler;

import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import jeus.servlet.jsp.JspEngineException;

public class JspCompileException extends JspEngineException {
	/**
	 * Null for every constructor except the one taking a diagnostics list.
	 */
	private List<Diagnostic<? extends JavaFileObject>> errorDiagnostics;

	public JspCompileException(String reason) {
		super(reason);
	}

	public JspCompileException(String reason, Throwable t) {
		super(reason, t);
	}

	public JspCompileException(Throwable t) {
		super(t);
	}

	public JspCompileException(String reason, List<Diagnostic<? extends JavaFileObject>> errorDiagnostics) {
		super(reason);
		this.errorDiagnostics = errorDiagnostics;
	}

	public List<Diagnostic<? extends JavaFileObject>> getErrorDiagnostics() {
		return errorDiagnostics;
	}
}
