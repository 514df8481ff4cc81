/*
 * Extends Jasper's compiler so a JSP's generated Java source is compiled with a backend chosen
 * from the JSP configuration, against a classpath built from the web context's loader. Compiled
 * classes are written under the compile output directory, and compile errors are mapped back to
 * JSP lines. The .java file is then kept or deleted, and the page's SMAP is installed into the
 * class file. `init` must run before `generateClass`, because it loads the shared JSP
 * configuration and fixes the backend that `getCompiler` later switches on. The static `javacLock`
 * is shared by every instance, so compilations that are not forked run one at a time.
 */
package jeus.servlet.jsp.compiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspConfig;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.compiler.ErrorDispatcher;
import org.apache.jasper.compiler.JavacErrorDetail;
import org.apache.jasper.compiler.SmapStratum;
import org.apache.jasper.compiler.SmapUtil;
import org.apache.jasper.servlet.JspServletWrapper;

public class JeusJasperCompilerImpl extends org.apache.jasper.compiler.Compiler {

	private static final JeusLogger logger = ServletLoggers.getLogger(JeusJasperCompilerImpl.class.getPackage().getName());

	/**
	 * Used only in `getCompiler`: when it is not "/", the javac backend gets its classpath wrapped
	 * in double quotes.
	 */
	private static final String fs = System.getProperty("file.separator");

	/**
	 * These class names are probed on the root class loader in `initJavaCompiler`, and they also
	 * serve as backend identifiers in `getCompiler`.
	 */
	@Deprecated
	private static final String JAVAC_CLASS1 = "sun.tools.javac.Main";
	@Deprecated
	private static final String JAVAC_CLASS2 = "com.sun.tools.javac.Main";
	private static final String JAVAC = "javac";
	public static final String ECLIPSE = "eclipse";

	private static final String JAVA6_COMPILER = "java6";

	/**
	 * Always overwritten by `initJavaCompiler`, which falls back to `JAVA6_COMPILER` when the
	 * configured name is unknown or cannot be loaded.
	 */
	private String defaultJavaCompiler = JAVA6_COMPILER;

	/**
	 * Static and shared across all pages: when the fork option is off, every in-process compile
	 * takes this lock, so such compiles are serialized.
	 */
	static final Object javacLock = new Object();
	/**
	 * Read from the servlet context attribute keyed by the `JspConfig` class name; the assert
	 * below checks this only when assertions are enabled.
	 */
	private JspConfig ourJspConfig;

	/**
	 * True only inside the engine's own `Context`; when false, `getCompileClassPath` returns the
	 * given classpath unchanged.
	 */
	private boolean isServer;

	public void init(JspCompilationContext ctxt, JspServletWrapper jsw) {

		// `super.init` runs first so that `ctxt` is set before the configuration lookup, and
		// `initJavaCompiler` runs last because it reads `ourJspConfig`.
		super.init(ctxt, jsw);
		ourJspConfig = (JspConfig) ctxt.getServletContext().getAttribute(JspConfig.class.getName());
		assert ourJspConfig != null;

		if (ctxt.getServletContext() instanceof Context) {
			isServer = true;
		}

		initJavaCompiler();
	}

	private String removeClassPath(String classpath, String contextPath) {

		// The separator comes from os.name (";" on Windows, ":" elsewhere), not from
		// `File.pathSeparator`, and it is used for both splitting and re-joining.
		String seperator = System.getProperty("os.name").toLowerCase().contains("win") ? ";" : ":";

		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();

		String removeClasspath = webProperties.JSP_REMOVE_CLASSPATH.value;
		// Example: classpath "/x/lib/a.jar:/app/lib/a.jar", remove value "a.jar", context path
		// "/app" gives "/app/lib/a.jar:". Every kept entry is followed by a separator.
		String[] removedStrings = removeClasspath.split(seperator);
		String[] classPaths = classpath.split(seperator);
		boolean[] isRemoved = new boolean[classPaths.length];
		StringBuilder newClassPath = new StringBuilder();
		for (int i = 0; i < classPaths.length; i++) {
			String path = classPaths[i];
			for (String removed : removedStrings) {
				// a path containing a remove string is dropped,
				// unless it also contains the context path.
				if (path.contains(removed) && !path.contains(contextPath) && !isRemoved[i]) {
					isRemoved[i] = true;
					break;
				}
			}

			if (!isRemoved[i]) {
				newClassPath.append(path + seperator);
			}
		}

		classpath = new String(newClassPath);

		return classpath;
	}

	/**
	 * Builds the classpath in this order: compile output dir, gathered context classpath,
	 * dependent libraries, configured additions, then the passed-in classpath.
	 */
	private String getCompileClassPath(String classpath) {

		StringBuilder builder = new StringBuilder();
		if (isServer) {
			Context context = (Context) ctxt.getServletContext();
			// 1st element: compiled class output directory
			builder.append(ourJspConfig.getCompileOutputDir()).append(File.pathSeparator);

			ContextLoader loader = context.getContextLoader();

			final String gatheredClassPath = loader.getGatheredClassPath();
			if (!gatheredClassPath.isEmpty()) {
				builder.append(gatheredClassPath);
			}

			// 2nd element: dependent library classpath
			final String libraryClassPath = loader.getClassPathOfDependentLibraries();
			if (!libraryClassPath.isEmpty()) {
				builder.append(libraryClassPath);
			}

			// The remove filter applies only to the entries built so far; the added entries and
			// the passed-in classpath appended after it are never filtered.
			WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (!webProperties.JSP_REMOVE_CLASSPATH.value.isEmpty()) {
				String modifed = builder.toString();
				builder = new StringBuilder();
				builder.append(removeClassPath(modifed, context.getContextPath()));
			}

			if (!webProperties.JSP_ADD_CLASSPATH.value.isEmpty()) {

				String seperator = System.getProperty("os.name").toLowerCase().contains("win") ? ";" : ":";
				builder.append(webProperties.JSP_ADD_CLASSPATH.value + seperator);
			}

		}

		// 3rd Element: user classpath
		builder.append(classpath);

		return builder.toString();
	}

	/**
	 * Lets Jasper write the Java source and collect strata, then points the page's stratum at its
	 * class file in the compile output directory, because that is where `installSmap` in
	 * `generateClass` rewrites it.
	 */
	@Override
	protected Map<String, SmapStratum> generateJava() throws Exception {

		Map<String, SmapStratum> smaps = super.generateJava();

		// Example: output dir "/out", package "org.apache.jsp" and class "index_jsp" give
		// "/out/org/apache/jsp/index_jsp.class". Jasper keys the page's stratum by its class name.
		SmapStratum smap = (smaps == null) ? null : smaps.get(ctxt.getFQCN());
		// When Jasper returns no strata, or none for this class, nothing is redirected and the map
		// is returned as is.
		if (smap != null) {
			smap.setClassFileName(ourJspConfig.getCompileOutputDir() + File.separator + ctxt.getServletPackageName().replace('.', '/') + File.separator
					+ ctxt.getServletClassName() + ".class");
		}

		return smaps;
	}

	/**
	 * Jasper's entry point: the Java source is in its file, written by generateJava.
	 */
	@Override
	protected void generateClass(Map<String, SmapStratum> smaps) throws FileNotFoundException, JasperException, Exception {
		generateClass(smaps, ctxt.getLastModified(ctxt.getJspFile()).longValue());
	}

	/**
	 * Steps run in this order: compile, write class bytes to disk, keep or delete the .java file,
	 * then install the SMAP. `installSmap` edits class files, so it must come after
	 * `writeClassFiles`.
	 */
	protected void generateClass(Map<String, SmapStratum> smap, long jspLastModifiedTime) throws FileNotFoundException, JasperException, Exception {
		// Jasper wrote the Java source in its Java encoding.
		final String javaEncoding = ctxt.getOptions().getJavaEncoding();
		final String javaFileName = ctxt.getServletJavaFileName();
		final String classpath = getCompileClassPath(ctxt.getClassPath());

		// Jasper writes the source to its file; in-memory compilation takes it from there.
		String javaSource = null;
		if (ourJspConfig.isInMemoryCompilation()) {
			// The whole source is decoded with the same Java encoding Jasper used to write it;
			// only the in-memory backend receives this string, and the others read the file
			// themselves.
			javaSource = new String(Files.readAllBytes(new File(javaFileName).toPath()), javaEncoding);
		}

		JavaCompiler compiler = getCompiler(classpath, ctxt, ourJspConfig, javaSource, javaEncoding, jspLastModifiedTime);

		try {
			Map<String, byte[]> classBytesMap;
			// With the fork option on, compiles run concurrently without the lock; otherwise
			// `javacLock` admits one compile at a time across all pages.
			if (ctxt.getOptions().getFork()) {
				classBytesMap = compiler.compile();
			} else {
				synchronized (javacLock) {
					classBytesMap = compiler.compile();
				}
			}
			// In-memory compilation must yield class bytes; a null result becomes a
			// `FileNotFoundException`, which the catch below wraps in a `JasperException`.
			if (ourJspConfig.isInMemoryCompilation() && classBytesMap == null) {
				throw new FileNotFoundException();
			}

			// Jasper loads the page's classes from the output directory.
			writeClassFiles(classBytesMap);
		} catch (Throwable th) {
			// Only `JspCompileException` gets its errors mapped to JSP lines; every throwable,
			// mapped or not, ends in the `JasperException` thrown below with it as cause.
			if (th instanceof JspCompileException) {
				if (ourJspConfig.isInMemoryCompilation()) {
					// On failure the in-memory source is written back to `javaFileName`, stamped
					// with the JSP's modification time, before errors are mapped.
					JavaFileWriter javaFileWriter = new JavaFileWriter(javaFileName, javaSource, javaEncoding, jspLastModifiedTime);
					javaFileWriter.makeJavaSourceFile();
				}

				JspCompileException compileException = (JspCompileException) th;
				ArrayList<JavacErrorDetail> problemList = new ArrayList<JavacErrorDetail>();
				// Diagnostics come from the JSR 199 style backends. Each one is converted through
				// its line number to a detail tied to the JSP page nodes; a diagnostic without a
				// source gets an empty file name.
				List<Diagnostic<? extends JavaFileObject>> errorDiagnostics = compileException.getErrorDiagnostics();
				if (errorDiagnostics != null) {
					for (Diagnostic<? extends JavaFileObject> errorDiagnostic : errorDiagnostics) {
						String name = "";
						if (errorDiagnostic.getSource() != null) {
							name = errorDiagnostic.getSource().getName();
						}
						// `getMessage(null)` asks for the message in the default locale.
						problemList.add(ErrorDispatcher.createJavacError(name, pageNodes, new StringBuilder(errorDiagnostic.getMessage(null)),
								(int) errorDiagnostic.getLineNumber(), ctxt));
					}

					// The dispatcher is called only when at least one detail was built.
					if (!problemList.isEmpty()) {
						JavacErrorDetail[] jeds = problemList.toArray(new JavacErrorDetail[problemList.size()]);
						errDispatcher.javacError(jeds);
					}
				} else if (compileException.getCause() == null && compileException.getMessage() != null) {
					// The output of a javac program: its errors are mapped to the JSP lines too.
					JavacErrorDetail[] jeds = ErrorDispatcher.parseJavacErrors(compileException.getMessage(), javaFileName, pageNodes);
					if (jeds != null && jeds.length > 0) {
						errDispatcher.javacError(jeds);
					}
				}
			}
			throw new JasperException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5._5350, new Object[]{javaFileName}), th);
		}
		if (ctxt.keepGenerated() && ourJspConfig.isInMemoryCompilation()) {
			// The pool is taken from the servlet context attribute; the write runs in the
			// background, and this method does not wait for it.
			ExecutorService fileWriteThreadPool = (ExecutorService) ctxt.getServletContext()
					.getAttribute("jeus.servlet.jsp.java-class-file-writer");
			fileWriteThreadPool.submit(new JavaFileWriter(javaFileName, javaSource, javaEncoding, jspLastModifiedTime));
		}

		// Without keep-generated the .java file, which Jasper always writes, is removed. The delete
		// result is ignored.
		if (!ctxt.keepGenerated()) {
			// Any result of the delete is ignored; when the file is kept in in-memory mode, the
			// background writer re-creates it.
			File javaFile = new File(javaFileName);
			javaFile.delete();
		}

		// Prototype mode returns before the SMAP install step.
		if (ctxt.isPrototypeMode()) {
			return;
		}

		// installSmap rewrites the class files the strata name; classes compiled in memory are on
		// disk too by now.
		if (smap == null || options.isSmapSuppressed()) {
			return;
		}

		SmapUtil.installSmap(smap);
	}

	/**
	 * Writes classes compiled in memory (by binary name) under the compile output directory.
	 */
	private void writeClassFiles(Map<String, byte[]> classBytesMap) throws IOException {
		// Keys are binary class names. For example, "org.apache.jsp.index_jsp" is written to
		// "<output dir>/org/apache/jsp/index_jsp.class", and "a.B$C" to "a/B$C.class".
		if (classBytesMap == null) {
			return;
		}
		for (Map.Entry<String, byte[]> entry : classBytesMap.entrySet()) {
			File classFile = new File(ourJspConfig.getCompileOutputDir(), entry.getKey().replace('.', File.separatorChar) + ".class");
			File dir = classFile.getParentFile();
			// Missing parent directories are created; if that fails, the error names the
			// directory. Existing class files are overwritten.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new FileNotFoundException(dir.getPath());
			}
			try (FileOutputStream out = new FileOutputStream(classFile)) {
				out.write(entry.getValue());
			}
		}
	}

	/**
	 * Check which JavaCompiler to be used. The options are 'javac',
	 * 'sun.tools.javac', 'com.sun.tools.javac', 'eclipse' or 'java6'. If
	 * 'java6' option is configured, It use Java 6 JSR 199 API.
	 */
	public void initJavaCompiler() {
		// Names are matched ignoring case. The two Sun class names are accepted only if loadable
		// from the root class loader; anything unmatched or rejected ends as `JAVA6_COMPILER`.
		String userDefault = ourJspConfig.getJavaCompiler();
		defaultJavaCompiler = null;

		if (userDefault != null) {
			if (userDefault.equalsIgnoreCase(JAVAC)) {
				defaultJavaCompiler = JAVAC;
			} else if (userDefault.equalsIgnoreCase("sun.tools.javac")) {
				try {
					RootClassLoaderHelper.loader.loadClass(JAVAC_CLASS1);
					defaultJavaCompiler = JAVAC_CLASS1;
				} catch (ClassNotFoundException fnfe) {
					defaultJavaCompiler = null;
				}
			} else if (userDefault.equalsIgnoreCase("com.sun.tools.javac")) {
				try {
					RootClassLoaderHelper.loader.loadClass(JAVAC_CLASS2);
					defaultJavaCompiler = JAVAC_CLASS2;

					// Even when the class loads, the choice is dropped when both of
					// `SunJavaCompiler2`'s `compileWithWriterMethod` and `compileMethod` are null.
					if (SunJavaCompiler2.compileWithWriterMethod == null && SunJavaCompiler2.compileMethod == null) {
						defaultJavaCompiler = null;
					}
				} catch (ClassNotFoundException fnfe) {
					defaultJavaCompiler = null;
				}

			}else if (userDefault.equalsIgnoreCase(ECLIPSE)) {
				defaultJavaCompiler = ECLIPSE;
			}
			else if (userDefault.equalsIgnoreCase(JAVA6_COMPILER)) {
				defaultJavaCompiler = JAVA6_COMPILER;
			}
		}

		// if defaultJavaCompiler of JSP isn't set Correctly,
		// set it as a default value JAVA6_COMPILER.
		if (defaultJavaCompiler == null)
			defaultJavaCompiler = JAVA6_COMPILER;

		if (logger.isLoggable(JeusMessage_WebContainer5_4._5499_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5499_LEVEL, JeusMessage_WebContainer5_4._5499, defaultJavaCompiler);
		}
	}

	/**
	 * Writes one source string to a file in a given encoding and sets the file's time to the
	 * JSP's. It is called directly on a compile failure, and submitted as a pool task when
	 * generated sources are kept.
	 */
	private class JavaFileWriter implements Runnable {

		private final String javaFileName;
		private final String javaSource;
		private final String javaEncoding;
		private final long jspLastModifiedTime;

		public JavaFileWriter(String javaFileName, String javaSource, String javaEncoding, long jspLastModifiedTime) {
			this.javaFileName = javaFileName;
			this.javaSource = javaSource;
			this.javaEncoding = javaEncoding;
			this.jspLastModifiedTime = jspLastModifiedTime;
		}

		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			String prevName = thread.getName();
			// The thread is renamed after the file only for the duration of the write; `finally`
			// restores the pool thread's own name, even if the write throws.
			thread.setName(javaFileName + " Writer");
			try {
				makeJavaSourceFile();
			} finally {
				thread.setName(prevName);
			}
		}

		void makeJavaSourceFile() {
			File javaFile = new File(javaFileName);
			try {
				// If the file is absent and `createNewFile` reports false, message 5348 is logged
				// and nothing is written; an existing file is truncated by the stream below.
				if (!javaFile.exists()) {
					if (!javaFile.createNewFile()) {
						if (logger.isLoggable(JeusMessage_WebContainer5._5348_LEVEL)) {
							logger.log(JeusMessage_WebContainer5._5348_LEVEL, JeusMessage_WebContainer5._5348, javaFileName);
						}
						return;
					}
				}

				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(javaFileName), javaEncoding);

				try {
					out.write(javaSource);
				} finally {
					try {
						out.close();
					} catch (IOException ioe) {
						// A close failure is rethrown to the outer catch, so it is logged as 5349
						// like a write failure; no error reaches the caller.
						throw ioe;
					}
				}

				// The boolean result is ignored; the file ends up with the JSP's modification time
				// rather than the write time.
				javaFile.setLastModified(jspLastModifiedTime);

			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer5._5349_LEVEL)) {
					logger.log(JeusMessage_WebContainer5._5349_LEVEL, JeusMessage_WebContainer5._5349, javaFileName, e);
				}
			}
		}
	}

	/**
	 * Creates a compiler for whichever backend `initJavaCompiler` selected. All inputs are passed
	 * in explicitly; only the JSR 199 invoker receives the source text and JSP time.
	 */
	public JavaCompiler getCompiler(String fullClasspath, JspCompilationContext ctxt, JspConfig ourJspConfig, CharSequence javaSource,
			String javaEncoding, long jspLastModifiedTime) {
		JavaCompiler compiler = null;
		final String javaFileName = ctxt.getServletJavaFileName();

		String compileOutputDir = ourJspConfig.getCompileOutputDir();
		String compileOption = ourJspConfig.getCompileOption();

		if (defaultJavaCompiler.equals(JAVAC)) {
			// Example: on Windows, C:\a.jar;C:\b.jar becomes "C:\a.jar;C:\b.jar" with the quotes,
			// so the list stays one javac argument; on "/" systems it is passed bare.
			if (!fs.equals("/")) {
				StringBuilder builder = new StringBuilder();
				builder.append("\"").append(fullClasspath).append("\"");
				fullClasspath = builder.toString();
			}

			compiler = new JavacJavaCompiler(fullClasspath, javaEncoding, compileOutputDir, compileOption, javaFileName);
		} else if (defaultJavaCompiler.equals(JAVAC_CLASS1)) {
			compiler = new SunJavaCompiler(fullClasspath, javaEncoding, compileOutputDir, compileOption, javaFileName);
		} else if (defaultJavaCompiler.equals(JAVAC_CLASS2)) {
			compiler = new SunJavaCompiler2(fullClasspath, javaEncoding, compileOutputDir, compileOption, javaFileName);
		} else if (defaultJavaCompiler.equals(ECLIPSE)) {
			compiler = new JeusEclipseCompiler(fullClasspath, javaEncoding, ctxt, ourJspConfig);
		} else {
			// The fallback for `JAVA6_COMPILER` uses the platform compiler from `ToolProvider`,
			// which is documented to be null when the runtime provides none.
			compiler = new JavaCompilerInvoker(ToolProvider.getSystemJavaCompiler(), fullClasspath, javaEncoding, ctxt, ourJspConfig, javaSource,
					jspLastModifiedTime);
		}

		return compiler;
	}
}
