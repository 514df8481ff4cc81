/*
 * Emits a private inner class extending JspFragmentBase whose invoke method writes either a fixed
 * string or the code of the generators it holds. It writes only in the
 * "SplittedServiceMethodPhase" pass. Output goes to the given writer through pushBody, or to the
 * context's own out when the writer is null. The body is wrapped in a try block whose finally pops
 * the body again.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;

public class FragmentClassGenerator extends Generator {
	
	private String className;
	private String content;

	/**
	 * Keeps only the class name; attr is not read, and with no content the fragment body comes
	 * from children.
	 */
	public FragmentClassGenerator(JspAttribute attr, String jspFragmentClassName) {
		this.className = jspFragmentClassName;
		this.content = null;
	}

	public FragmentClassGenerator(String jspFragmentClassName,
			CustomTagParser.TagBeginGenerator tagBeginGenerator) {
		this.className = jspFragmentClassName;
		this.content = null;
		
		
		// Takes over the tag generator's children and reparents each one to this fragment. The tag
		// generator is left with this fragment as its only child, so the body code is emitted
		// inside the fragment class.
		this.parent = tagBeginGenerator;
		this.children = tagBeginGenerator.children;
		for (int i = 0; i < this.children.size(); i++) {
			((Generator)this.children.get(i)).parent = this;
		}
		tagBeginGenerator.children = new Vector();
		tagBeginGenerator.addChild(this);
	}

	/**
	 * Static-text fragment: invoke prints content and ignores any children.
	 */
	public FragmentClassGenerator(String className, String content) {
		this.className = className;
		this.content = content;
	}

	@Override
	public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
		// Returning false in other phases reports that nothing was written, so the class text
		// appears only in the split pass.
		if (!phase.equals("SplittedServiceMethodPhase")) //$NON-NLS-1$
			return false;
		
		writer.println("private class " + className + " extends jeus.servlet.jsp.compiler.JspFragmentBase {"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.pushIndent();
		
		writer.println("private " + className + "(JspContext jspContext, JspTag parentTag) {"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.pushIndent();
		writer.println("super(jspContext, parentTag);"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("}"); //$NON-NLS-1$
		
		writer.println("public void invoke(java.io.Writer writer) throws JspException, IOException {"); //$NON-NLS-1$
		writer.pushIndent();
		
		writer.println("javax.servlet.jsp.JspWriter out;"); //$NON-NLS-1$
		writer.println("if (writer == null) {"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("out = getJspContext().getOut();"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("} else {"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("out = getJspContext().pushBody(writer);"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("}"); //$NON-NLS-1$
		
		writer.println("try{"); //$NON-NLS-1$
		writer.pushIndent();
		
		if (this.content != null) {
			/*
			 * Makes the JspFragment print static data
			 */
			writer.println("out.write(" + ServletWriter.quoteString(content) + ");"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			for (int i = 0; i < children.size(); i++) {
				((Generator) children.get(i)).generateCode(writer, "ServiceMethodPhase"); //$NON-NLS-1$
			}
		}
		
		writer.popIndent();
		// JspException and IOException are rethrown as they are, matching invoke's throws clause;
		// anything else is wrapped in a JspException.
		writer.println("} catch (Throwable t) {"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("if (t instanceof JspException)"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("throw (JspException)t;"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("else if (t instanceof IOException)"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("throw (IOException)t;"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("else"); //$NON-NLS-1$
		writer.pushIndent();
		writer.println("throw new JspException(t);"); //$NON-NLS-1$
		writer.popIndent();
		writer.popIndent();
		writer.println("} finally {"); //$NON-NLS-1$
		writer.pushIndent();
		// popBody runs only when pushBody did, keeping the context's writer stack balanced.
		writer.println("if (writer != null) getJspContext().popBody();"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("}"); //$NON-NLS-1$
		
		writer.popIndent();
		writer.println("}"); //$NON-NLS-1$
		writer.popIndent();
		writer.println("}"); //$NON-NLS-1$
		
		return true;
	}

}
