package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Vector;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;

public abstract class Generator {

    /**
     * start and stop produce a source-range comment only when both are non-null.
     */
    protected Mark start;
    protected Mark stop;
    protected Generator parent;
    protected Vector children = new Vector();

    private boolean obsolete = false;

    // Overloads this if necessary
    public void init(JspEngine interpreter)
	throws JspEngineException {
    }

    /**
     * Marks the whole subtree; nothing clears the flag again.
     */
    public void setObsolete() {
        obsolete = true;
        for (Enumeration enumeration = children.elements();
        enumeration.hasMoreElements();) {
            Generator gen = (Generator) enumeration.nextElement();
            gen.setObsolete();
        }
    }

    public boolean isObsolete() {
        return obsolete;
    }

    // Falls Aufrufer mit println() anfangen will muss !generate() ->
    // println() ausgefuehrt werden
    public void generateCode(ServletWriter out, String phase) throws JspEngineException {
        // An obsolete generator writes neither code nor its range comment.
        if (obsolete)
            return;
        // A trailing blank line follows only if a comment or code was written.
        if (generateCodeWithComment(out, phase)) {
            out.println();
        }
    }

    // Generiert Codeteil mit Kommentar
    private boolean generateCodeWithComment(ServletWriter out, String phase) throws JspEngineException {
        boolean somethingWritten = false;

        if (start != null && stop != null) {
            // Marks in the same file use the short form; across files both full marks are printed.
            if (start.fileid == stop.fileid)
                out.println("// jsp code [from=" + start.toShortString() + ";to=" + stop.toShortString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
                out.println("// jsp code [from=" + start + ";to=" + stop + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            somethingWritten = true;
        }
        boolean result = generate(out, phase);
        return result || somethingWritten;
    }

    // result of this method will be true if WITHOUT comments
    // something visible was written to out (strictly said a real byte of code)
    public abstract boolean generate(ServletWriter out, String phase) throws JspEngineException;

    /**
     * Use this rather than children.add so parent is set.
     */
    public void addChild(Generator gen) {
        gen.parent = this;
        children.add(gen);
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }
}
