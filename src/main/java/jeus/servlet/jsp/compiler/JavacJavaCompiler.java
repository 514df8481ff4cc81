package jeus.servlet.jsp.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Compiles with the javac program in a process of its own: the one of the running JDK, or the
 * one found on the PATH. Its output is the message of the exception when it fails.
 */
public class JavacJavaCompiler extends JavaCompiler {
	private final String[] args;

	public JavacJavaCompiler(String classpath, String encoding, String outputDir, String compileOption, String javaFileName) {
		this.args = arguments(classpath, encoding, outputDir, compileOption, javaFileName);
	}

	static String javacCommand() {
		String exe = File.separatorChar == '\\' ? "javac.exe" : "javac";
		File javac = new File(System.getProperty("java.home"), "bin" + File.separator + exe);
		return javac.isFile() ? javac.getPath() : "javac";
	}

	@Override
	public Map<String, byte[]> compile() throws JspCompileException {
		List<String> command = new ArrayList<String>();
		command.add(javacCommand());
		command.addAll(Arrays.asList(args));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int exitCode;
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					output.write(buffer, 0, n);
				}
			}
			exitCode = process.waitFor();
		} catch (IOException e) {
			throw new JspCompileException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JspCompileException(e);
		}
		if (exitCode != 0) {
			throw new JspCompileException(output.toString());
		}
		return null;
	}
}
