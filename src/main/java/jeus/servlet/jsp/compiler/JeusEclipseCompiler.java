package jeus.servlet.jsp.compiler;

import java.util.ArrayList;
import java.util.List;

import jeus.servlet.jsp.JspConfig;

import org.apache.jasper.JspCompilationContext;
import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

/**
 * Compiles with the Eclipse compiler (ECJ) that Jasper brings, through its javax.tools
 * interface, at the source and target levels of Jasper's options.
 */
public class JeusEclipseCompiler extends JavaCompilerInvoker {
	private final JspCompilationContext ctxt;

	public JeusEclipseCompiler(String classpath, String javaEncoding, JspCompilationContext ctxt, JspConfig jspConfig) {
		super(new EclipseCompiler(), classpath, javaEncoding, ctxt, jspConfig, null,
				ctxt.getLastModified(ctxt.getJspFile()).longValue());
		this.ctxt = ctxt;
	}

	@Override
	protected List<String> getExtraOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-source");
		options.add(ctxt.getOptions().getCompilerSourceVM());
		options.add("-target");
		options.add(ctxt.getOptions().getCompilerTargetVM());
		options.add("-nowarn");
		return options;
	}
}
