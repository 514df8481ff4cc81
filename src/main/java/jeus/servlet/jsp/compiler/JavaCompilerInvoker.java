/*
 * Builds a javac-style option list from the page's configuration, picks the compilation unit, and,
 * for in-memory compilation, wraps the standard file manager so class output lands in a map. It
 * then runs one compiler task and turns the result into an exception, null, or a map of class
 * bytes. The compiler fills the class map through the wrapper's streams during call(), and the map
 * is read only after the task ends. Subclasses change the run only through getExtraOptions, whose
 * entries come after -g and before the configured options.
 */
package jeus.servlet.jsp.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

import jeus.servlet.jsp.JspConfig;

import org.apache.jasper.JspCompilationContext;

/**
 * Compiles through a javax.tools (JSR 199) compiler in this process. The source is the generated
 * file, or the source text when one is given; with in-memory compilation the classes are kept
 * in memory and returned, otherwise they are written to the compile output directory. The
 * compiler's errors travel with the exception as diagnostics.
 */
public class JavaCompilerInvoker extends JavaCompiler {
	/**
	 * May be null, which compile checks before anything else.
	 */
	private final javax.tools.JavaCompiler tool;
	private final String classpath;
	private final String javaEncoding;
	private final JspCompilationContext ctxt;
	private final JspConfig jspConfig;
	/**
	 * When non-null it is compiled instead of the servlet Java file on disk, which is then not
	 * read.
	 */
	private final CharSequence javaSource;
	/**
	 * Reported as the in-memory source's last-modified time.
	 */
	private final long jspLastModifiedTime;

	public JavaCompilerInvoker(javax.tools.JavaCompiler tool, String classpath, String javaEncoding, JspCompilationContext ctxt,
			JspConfig jspConfig, CharSequence javaSource, long jspLastModifiedTime) {
		this.tool = tool;
		this.classpath = classpath;
		this.javaEncoding = javaEncoding;
		this.ctxt = ctxt;
		this.jspConfig = jspConfig;
		this.javaSource = javaSource;
		this.jspLastModifiedTime = jspLastModifiedTime;
	}

	/** Options this compiler adds before the configured ones. */
	protected List<String> getExtraOptions() {
		// The shared empty list is enough because compile only reads it through addAll.
		return Collections.emptyList();
	}

	@Override
	public Map<String, byte[]> compile() throws JspCompileException {
		if (tool == null) {
			// a Java runtime without the compiler module
			throw new JspCompileException("javax.tools.JavaCompiler");
		}
		// Read once so the -d option and the choice of file manager below agree.
		boolean inMemory = jspConfig.isInMemoryCompilation();
		List<String> options = new ArrayList<String>();
		// Annotation processing is off, so no processor found on the class path runs while a page
		// compiles.
		options.add("-proc:none");
		if (javaEncoding != null) {
			options.add("-encoding");
			options.add(javaEncoding);
		}
		options.add("-classpath");
		options.add(classpath);
		if (!inMemory) {
			options.add("-d");
			options.add(jspConfig.getCompileOutputDir());
		}
		if (ctxt.getOptions().getClassDebugInfo()) {
			options.add("-g");
		}
		options.addAll(getExtraOptions());
		// Configured options come last, split at white space; for example "-g:none -Xlint" adds
		// two entries.
		addOptions(options, jspConfig.getCompileOption());

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager standardManager = tool.getStandardFileManager(diagnostics, null,
				javaEncoding == null ? null : Charset.forName(javaEncoding));
		// Insertion-ordered, so the returned map lists classes in the order the compiler opened
		// them.
		final Map<String, ByteArrayOutputStream> classes = new LinkedHashMap<String, ByteArrayOutputStream>();
		JavaFileManager fileManager = standardManager;
		Iterable<? extends JavaFileObject> units;
		if (javaSource != null) {
			// The URI comes from the servlet Java file name, so diagnostics still name that file.
			units = Collections.singletonList(new SourceObject(ctxt.getServletJavaFileName(), javaSource, jspLastModifiedTime));
		} else {
			units = standardManager.getJavaFileObjects(ctxt.getServletJavaFileName());
		}
		if (inMemory) {
			fileManager = new ForwardingJavaFileManager<JavaFileManager>(standardManager) {
				@Override
				public JavaFileObject getJavaFileForOutput(Location location, final String className, JavaFileObject.Kind kind,
						FileObject sibling) throws IOException {
					// Only class output is redirected; any other kind of output goes to the
					// standard manager.
					if (kind != JavaFileObject.Kind.CLASS) {
						return super.getJavaFileForOutput(location, className, kind, sibling);
					}
					return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
						@Override
						public OutputStream openOutputStream() {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							// Registered on open, so a stream opened twice for one class keeps
							// only the last one's bytes.
							classes.put(className, out);
							return out;
						}
					};
				}
			};
		}

		boolean success;
		try {
			// Comparing with TRUE treats a null result as a failure.
			success = Boolean.TRUE.equals(tool.getTask(null, fileManager, diagnostics, options, null, units).call());
		} catch (RuntimeException e) {
			// The finally block still closes the manager before this exception leaves.
			throw new JspCompileException(e);
		} finally {
			try {
				// Runs on success and failure alike; closing a ByteArrayOutputStream does not stop
				// toByteArray from working later.
				fileManager.close();
			} catch (IOException ignored) {
				// nothing is left open that matters
			}
		}

		if (!success) {
			List<Diagnostic<? extends JavaFileObject>> errors = new ArrayList<Diagnostic<? extends JavaFileObject>>();
			StringBuilder message = new StringBuilder();
			for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
				// Warnings and notes are dropped; only errors go into the list and the
				// newline-joined message.
				if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
					errors.add(diagnostic);
					if (message.length() > 0) {
						message.append('\n');
					}
					message.append(diagnostic.toString());
				}
			}
			throw new JspCompileException(message.toString(), errors);
		}
		if (!inMemory) {
			// The classes are already in the compile output directory.
			return null;
		}
		Map<String, byte[]> classBytes = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, ByteArrayOutputStream> entry : classes.entrySet()) {
			// Each captured stream becomes a byte array under the binary class name the compiler
			// gave.
			classBytes.put(entry.getKey(), entry.getValue().toByteArray());
		}
		return classBytes;
	}

	/** A source file whose text is in memory. */
	private static final class SourceObject extends SimpleJavaFileObject {
		private final CharSequence source;
		private final long lastModified;

		SourceObject(String javaFileName, CharSequence source, long lastModified) {
			// A relative file name is resolved against the working directory by toURI.
			super(new java.io.File(javaFileName).toURI(), JavaFileObject.Kind.SOURCE);
			this.source = source;
			this.lastModified = lastModified;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return source;
		}

		@Override
		public long getLastModified() {
			return lastModified;
		}
	}
}
