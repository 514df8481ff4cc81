/*
 * A simple tag that renders its body into a buffer and writes it out upper-cased.
 */
package jsptest;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class UpperTag extends SimpleTagSupport {
	@Override
	public void doTag() throws JspException, IOException {
		StringWriter body = new StringWriter();
		// The body is buffered first so that it can be upper-cased before reaching the page.
		getJspBody().invoke(body);
		getJspContext().getOut().write(body.toString().toUpperCase());
	}
}
