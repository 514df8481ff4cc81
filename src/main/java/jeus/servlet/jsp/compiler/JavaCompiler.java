package jeus.servlet.jsp.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Compiles the generated Java source of one JSP page.
 */
public abstract class JavaCompiler {

	/**
	 * Compiles the source. Returns the class bytes by binary class name when the classes were
	 * compiled in memory, or null when they were written to the compile output directory.
	 *
	 * @throws JspCompileException when the source does not compile
	 */
	public abstract Map<String, byte[]> compile() throws JspCompileException;

	/**
	 * The command line arguments of a javac-like compiler: encoding, class path, output
	 * directory, the configured compile options (split at white space), then the source file.
	 */
	protected static String[] arguments(String classpath, String encoding, String outputDir, String compileOption,
			String javaFileName) {
		List<String> args = new ArrayList<String>();
		if (encoding != null) {
			args.add("-encoding");
			args.add(encoding);
		}
		args.add("-classpath");
		args.add(classpath);
		args.add("-d");
		args.add(outputDir);
		addOptions(args, compileOption);
		args.add(javaFileName);
		return args.toArray(new String[args.size()]);
	}

	protected static void addOptions(List<String> args, String compileOption) {
		if (compileOption != null) {
			StringTokenizer tokenizer = new StringTokenizer(compileOption);
			while (tokenizer.hasMoreTokens()) {
				args.add(tokenizer.nextToken());
			}
		}
	}
}
