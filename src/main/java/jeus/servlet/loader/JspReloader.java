package jeus.servlet.loader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspFileNotFoundException;

import org.apache.jasper.servlet.JspServletWrapper;

/**
 * The servlet of one JSP page. The page is translated and compiled by the JSP engine when it is
 * first used and again whenever it changed (checked at the engine's modification test
 * interval); the newly compiled class is then loaded and initialized in place of the old one.
 */
public class JspReloader extends ServletReloader {
	private final JspEngine jspEngine;
	private final String jspUri;
	private JspServletWrapper jasperWrapper;
	private volatile boolean precompile;

	public JspReloader(ContextLoader contextLoader, ServletConfig servletConfig, JspEngine jspEngine, String jspUri) {
		super(contextLoader, null, servletConfig);
		this.jspEngine = jspEngine;
		this.jspUri = jspUri;
	}

	private synchronized JspServletWrapper getJasperWrapper() {
		if (jasperWrapper == null) {
			jasperWrapper = new JspServletWrapper(servletConfig, jspEngine.getOptions(), jspUri,
					jspEngine.getRuntimeContext());
			jspEngine.getRuntimeContext().addWrapper(jspUri, jasperWrapper);
		}
		return jasperWrapper;
	}

	private void compile(JspServletWrapper wrapper) throws ServletException {
		try {
			synchronized (wrapper) {
				wrapper.getJspEngineContext().compile();
			}
		} catch (FileNotFoundException e) {
			throw new JspFileNotFoundException(jspUri);
		}
	}

	/**
	 * Compiles the page if it is new or changed and returns its current servlet instance.
	 */
	@Override
	public Servlet getServlet() throws ServletException {
		JspServletWrapper wrapper = getJasperWrapper();
		compile(wrapper);
		return wrapper.getServlet();
	}

	@Override
	public void destroy() {
		JspServletWrapper wrapper;
		synchronized (this) {
			wrapper = jasperWrapper;
			jasperWrapper = null;
		}
		if (wrapper != null) {
			jspEngine.getRuntimeContext().removeWrapper(jspUri);
			wrapper.destroy();
		}
	}

	/**
	 * In precompile mode batchCompile only compiles the page, without loading its servlet.
	 */
	public void setIsPrecompile(boolean precompile) {
		this.precompile = precompile;
	}

	public void batchCompile() throws ServletException {
		JspServletWrapper wrapper = getJasperWrapper();
		compile(wrapper);
		if (!precompile) {
			wrapper.getServlet();
		}
	}

	/**
	 * When loading the page class failed because its class file is damaged, the class file is
	 * renamed aside (with the suffix ".corrupted"), so the next request compiles the page anew.
	 */
	public void renameCorruptedClassFile(Throwable cause) {
		Throwable t = cause;
		while (t != null && !(t instanceof LinkageError)) {
			t = t.getCause();
		}
		JspServletWrapper wrapper;
		synchronized (this) {
			wrapper = jasperWrapper;
		}
		if (t == null || wrapper == null) {
			return;
		}
		String classFileName = wrapper.getJspEngineContext().getClassFileName();
		if (classFileName != null) {
			File classFile = new File(classFileName);
			if (classFile.exists()) {
				classFile.renameTo(new File(classFileName + ".corrupted"));
			}
		}
	}

	/**
	 * Makes a name usable in a Java identifier: every character that may not appear in one is
	 * replaced by '_' and its four-digit hexadecimal code, so "my-tag" becomes "my_002dtag".
	 */
	public static String convertSpecialCharacter(String name) {
		StringBuilder converted = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isJavaIdentifierPart(c) && c != '$') {
				converted.append(c);
			} else {
				converted.append('_').append(String.format("%04x", (int) c));
			}
		}
		if (converted.length() > 0 && !Character.isJavaIdentifierStart(converted.charAt(0))) {
			converted.insert(0, '_');
		}
		return converted.toString();
	}
}
