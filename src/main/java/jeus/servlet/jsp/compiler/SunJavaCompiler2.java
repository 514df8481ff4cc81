/*
 * Looks up the compiler's two compile entry points once, when the class initializes. Each compile
 * call prefers the writer form, so messages are captured, and otherwise falls back to the plain
 * form. A result that is not an Integer zero becomes a JspCompileException carrying whatever
 * output was gathered.
 */
package jeus.servlet.jsp.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import jeus.server.classloader.RootClassLoaderHelper;

/**
 * Compiles in this process with com.sun.tools.javac.Main: through its compile(String[],
 * PrintWriter) (compileWithWriterMethod), which gives the output, or else through its compile(String[])
 * (compileMethod). Both are null when the JDK has no such class.
 */
public class SunJavaCompiler2 extends JavaCompiler {
	private static final String MAIN_CLASS = "com.sun.tools.javac.Main";

	static final Method compileWithWriterMethod;
	static final Method compileMethod;

	static {
		// Locals collect the lookups so each static final field is assigned exactly once, after
		// all the try blocks.
		Method withWriter = null;
		Method plain = null;
		try {
			Class<?> mainClass = RootClassLoaderHelper.loader.loadClass(MAIN_CLASS);
			try {
				withWriter = mainClass.getMethod("compile", String[].class, PrintWriter.class);
			} catch (NoSuchMethodException e) {
				// an old compiler without it
			}
			try {
				plain = mainClass.getMethod("compile", String[].class);
			} catch (NoSuchMethodException e) {
				// not there either
			}
		} catch (ClassNotFoundException | LinkageError e) {
			// no such compiler in this JDK
		}
		compileWithWriterMethod = withWriter;
		compileMethod = plain;
	}

	private final String[] args;

	public SunJavaCompiler2(String classpath, String encoding, String outputDir, String compileOption, String javaFileName) {
		this.args = arguments(classpath, encoding, outputDir, compileOption, javaFileName);
	}

	@Override
	public Map<String, byte[]> compile() throws JspCompileException {
		StringWriter output = new StringWriter();
		Object result;
		try {
			if (compileWithWriterMethod != null) {
				PrintWriter writer = new PrintWriter(output);
				// target gives null for a static method and otherwise a new instance from the
				// no-argument constructor.
				result = compileWithWriterMethod.invoke(target(compileWithWriterMethod), args, writer);
				// Flushed so buffered text reaches the StringWriter before it is read below.
				writer.flush();
			} else if (compileMethod != null) {
				// Output is not captured on this path, so a failure here carries an empty message.
				result = compileMethod.invoke(target(compileMethod), (Object) args);
			} else {
				throw new JspCompileException(MAIN_CLASS);
			}
		} catch (JspCompileException e) {
			// Rethrown as is so the missing-compiler case is not wrapped again by the generic
			// catch.
			throw e;
		} catch (Exception e) {
			throw new JspCompileException(e);
		}
		// A result of 1, or a null or non-Integer result, counts as failure.
		if (!(result instanceof Integer) || ((Integer) result).intValue() != 0) {
			throw new JspCompileException(output.toString());
		}
		return null;
	}

	private static Object target(Method method) throws ReflectiveOperationException {
		return Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
	}
}
