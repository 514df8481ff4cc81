package jeus.servlet.jsp.compiler;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Base of the fragment classes that the old JSP parser generates for the bodies of simple tags.
 * The body code runs inside the fragment and names the page's pageContext.
 */
public abstract class JspFragmentBase extends JspFragment {
	protected final PageContext pageContext;
	private final JspTag parentTag;

	protected JspFragmentBase(JspContext jspContext, JspTag parentTag) {
		this.pageContext = (PageContext) jspContext;
		this.parentTag = parentTag;
	}

	@Override
	public JspContext getJspContext() {
		return pageContext;
	}

	public JspTag getParentTag() {
		return parentTag;
	}
}
