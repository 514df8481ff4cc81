/*
 * Runs the legacy compiler reflectively through the root class loader and captures its output in a
 * byte buffer. That output becomes the exception message whenever compile returns anything but
 * TRUE.
 */
package jeus.servlet.jsp.compiler;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import jeus.server.classloader.RootClassLoaderHelper;

/**
 * Compiles in this process with the old sun.tools.javac compiler, where the JDK has it
 * (its Main(OutputStream, String) and compile(String[])).
 */
public class SunJavaCompiler extends JavaCompiler {
	private static final String MAIN_CLASS = "sun.tools.javac.Main";

	private final String[] args;

	public SunJavaCompiler(String classpath, String encoding, String outputDir, String compileOption, String javaFileName) {
		this.args = arguments(classpath, encoding, outputDir, compileOption, javaFileName);
	}

	@Override
	public Map<String, byte[]> compile() throws JspCompileException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		boolean ok;
		try {
			// Loaded reflectively, so a missing class or member surfaces here as an exception
			// wrapped in JspCompileException.
			Class<?> mainClass = RootClassLoaderHelper.loader.loadClass(MAIN_CLASS);
			Constructor<?> constructor = mainClass.getConstructor(java.io.OutputStream.class, String.class);
			Object main = constructor.newInstance(output, "javac");
			Method compile = mainClass.getMethod("compile", String[].class);
			// The cast passes args as the single String[] argument instead of spreading it as
			// varargs.
			ok = Boolean.TRUE.equals(compile.invoke(main, (Object) args));
		} catch (Exception e) {
			throw new JspCompileException(e);
		}
		if (!ok) {
			throw new JspCompileException(output.toString());
		}
		return null;
	}
}
