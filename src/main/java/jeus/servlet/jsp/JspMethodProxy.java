package jeus.servlet.jsp;

import org.apache.jasper.JasperException;
import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * Runtime calls of the pages that the old JSP parser generates.
 */
public final class JspMethodProxy {
	private JspMethodProxy() {
	}

	/**
	 * The value of jsp:getProperty: the property of the bean found under name in any scope.
	 */
	public static Object getProperty(String name, Object bean, String property) throws JasperException {
		if (bean == null) {
			throw new JasperException(name);
		}
		return JspRuntimeLibrary.handleGetProperty(bean, property);
	}
}
