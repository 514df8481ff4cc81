/*
 * Compiles a web context's JSPs ahead of requests and reports a map from each URI to "success" or
 * the error's string form. `preCompile` first fills `compileList`, either from the context's whole
 * resource tree minus ";"-separated exclusive paths, or from an explicit ";"-separated list.
 * `doPreCompile` then slices that list among workers on the system thread pool and waits on a
 * latch. Each worker maps its URI to a servlet path, registers a JSP wrapper with the servlet
 * manager and batch-compiles it. `outputList` is a concurrent map because workers write to it at
 * the same time, and it is never cleared between calls.
 */
package jeus.servlet.jsp.compiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.request.RequestPath;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPoolFactory;

public class PreCompiler {
	private static final JeusLogger logger = ServletLoggers.getLogger(PreCompiler.class.getPackage().getName());

	/**
	 * Cleared and refilled by each prepare method; workers hold `subList` views of it, so it must
	 * not change structurally while they run.
	 */
	private List<String> compileList = new ArrayList<String>();
	private Map<String, String> outputList = new ConcurrentHashMap<String, String>();
	private Context targetContext;
	/**
	 * Paths separated by ";", used only when `preCompile` gets no inclusive list.
	 */
	private String exclusivePath;

	public static final String PRECOMPILER_SEPERATOR = ";";

	public PreCompiler(final Context targetContext, final String exclusivePath) {
		this.targetContext = targetContext;
		this.exclusivePath = exclusivePath;
	}

	/**
	 * Specified context will invoke precompiling jsp files. If 'inclusivePaths'
	 * is not null, 'exclusivePath' will be ignored.
	 */
	public Map<String, String> preCompile(final String inclusivePaths) {

		int totalCount;
		if (inclusivePaths == null) {
			// if inclusive path is null, precompiler will use exclusivePath.
			totalCount = prepareCompile();
		} else {
			totalCount = prepareCompileWithList(inclusivePaths);
		}

		// When no JSP matched, the result holds the single entry "JSP files not found" mapped to
		// "pass", and no worker starts.
		if (totalCount <= 0) {
			outputList.put("JSP files not found", "pass");
			return outputList;
		}

		doPreCompile();

		return outputList;
	}

	@SuppressWarnings("unchecked")
	private int prepareCompile() {

		List<String> exclusivePathList = new ArrayList<String>();
		if (exclusivePath != null) {
			StringTokenizer tokenizer = new StringTokenizer(exclusivePath, PRECOMPILER_SEPERATOR);
			while (tokenizer.hasMoreElements()) {
				String p = tokenizer.nextToken();

				// Example: on Windows, "/WEB-INF/tags" becomes "WEB-INF\tags" and then
				// "/WEB-INF\tags"; elsewhere "docs" becomes "/docs". Every exclusive path ends up
				// starting with "/".
				if (OS.isWindows()) {
					p = p.replace("/", "\\");
					if (p.startsWith("\\")) {
						p = p.substring(1, p.length());
					}
				}

				if (!p.startsWith("/")) {
					exclusivePathList.add("/" + p);
				} else {
					exclusivePathList.add(p);
				}
			}
		}

		compileList.clear();
		Set<String> totalList = targetContext.getResourcePathsRecursively("/", exclusivePathList);
		if (totalList == null)
			return 0;

		for (String uri : totalList) {
			if (uri != null) {
				// The extension includes the dot; for example, "/a/index.jsp" yields ".jsp", which
				// must be a key of `JSP_EXTENSION`. A dot at index 0 or no dot skips the URI.
				int pos = uri.lastIndexOf('.');
				if (pos > 0) {
					String _extension = uri.substring(pos);
					if (ServletManager.JSP_EXTENSION.get(_extension) != null) {
						compileList.add(uri);
					}
				}
			}
		}

		return compileList.size();
	}

	@SuppressWarnings("unchecked")
	private int prepareCompileWithList(final String inclusivePaths) {

		compileList.clear();
		// Unlike exclusive paths, inclusive paths are used exactly as given, with no separator or
		// leading-slash normalization.
		StringTokenizer tokenizer = new StringTokenizer(inclusivePaths, PRECOMPILER_SEPERATOR);
		while (tokenizer.hasMoreElements()) {
			String path = tokenizer.nextToken();
			int pos = path.lastIndexOf('.');
			if (pos > 0) {
				String extension = path.substring(pos);

				if (ServletManager.JSP_EXTENSION.get(extension) != null) {
					compileList.add(path);
				}
			}
		}

		return compileList.size();
	}

	private void doPreCompile() {
		Vector<String> successList = new Vector<String>();
		Vector<String> failList = new Vector<String>();

		int concurrencyLevel = targetContext.getContextProperties().JSP_COMPILE_CONCURRENCY_LEVEL.value;

		if (!compileList.isEmpty()) {
			if (logger.isLoggable(JeusMessage_WebContainer5_4._5702_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5702_LEVEL, JeusMessage_WebContainer5_4._5702, compileList.size(), concurrencyLevel);
			}

			ExecutorService executor = ManagedThreadPoolFactory.getSystemThreadPool();
			final CountDownLatch latch;
			// Example: with 4 files and level 4, (4-1)/4 is 0, so there is one worker per file.
			// With 10 files and level 4, the value is 2, giving slices [0,2), [2,4), [4,6) and
			// [6,10); the last worker takes the remainder.
			final int scaledListCount = (compileList.size() - 1) / concurrencyLevel;
			List<PrecompileWorker> precompileWorkers = new ArrayList<PrecompileWorker>();

			if (scaledListCount == 0) {
				// The latch count always equals the number of workers started, because each worker
				// counts down exactly once.
				latch = new CountDownLatch(compileList.size());
				for (int i = 0; i < compileList.size(); i++) {
					final List<String> subList = compileList.subList(i, i + 1);
					final PrecompileWorker precompileWorker = new PrecompileWorker(subList, latch);
					precompileWorkers.add(precompileWorker);
					executor.execute(precompileWorker);
				}
			} else {
				latch = new CountDownLatch(concurrencyLevel);
				for (int i = 0; i < concurrencyLevel; i++) {
					final List<String> subList;
					if (i == concurrencyLevel - 1) {
						subList = compileList.subList(i * scaledListCount, compileList.size());
					} else {
						subList = compileList.subList(i * scaledListCount, (i + 1) * scaledListCount);
					}

					final PrecompileWorker precompileWorker = new PrecompileWorker(subList, latch);
					precompileWorkers.add(precompileWorker);
					executor.execute(precompileWorker);
				}
			}

			boolean interrupted = false;
			while (true) {
				try {
					// If interrupted, waiting continues so the totals below include every worker.
					latch.await();
					break;
				} catch (InterruptedException ignored) {
					// Avoid force to throw InterruptedException. - status is restored below
					interrupted = true;
				}
			}
			// The interrupt status swallowed while waiting is restored only after every worker has
			// finished.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			// put each thread's successList and failList to total
			for (PrecompileWorker precompileWorker : precompileWorkers) {
				successList.addAll(precompileWorker.getSuccessList());
				failList.addAll(precompileWorker.getFailList());
			}

			// force to release precompile threads
			executor.shutdown();
		}

		if (logger.isLoggable(JeusMessage_WebContainer5_4._5705_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5705_LEVEL, JeusMessage_WebContainer5_4._5705, targetContext.getContextDescriptor()
					.getContextName(), successList.size(), failList.size());
		}
		if (logger.isLoggable(JeusMessage_WebContainer5_4._5706_LEVEL)) {
			if (!failList.isEmpty()) {
				logger.log(JeusMessage_WebContainer5_4._5706_LEVEL, JeusMessage_WebContainer5_4._5706, failList);
			}
		}
	}

	/**
	 * Compiles one slice of URIs, keeping its own success and failure lists. It counts down the
	 * shared latch once, after its last URI.
	 */
	private class PrecompileWorker implements Runnable {

		private final List<String> subList;
		private final Vector<String> successList = new Vector<String>();
		private final Vector<String> failList = new Vector<String>();
		private final CountDownLatch latch;

		private PrecompileWorker(List<String> subList, CountDownLatch latch) {
			super();
			this.subList = subList;
			this.latch = latch;
		}

		@Override
		public void run() {
			final ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
			// Compilation runs with the context's loader as the thread's context class loader.
			// Each URI's throwable is caught inside the loop, so the previous loader is restored
			// and the latch counted down afterwards.
			Thread.currentThread().setContextClassLoader(targetContext.getContextLoader());

			Iterator<String> iter = subList.iterator();
			while (iter.hasNext()) {
				String uri = iter.next();
				StringBuilder protoJspFileName = new StringBuilder(uri);
				// Used only in the failure log. On "/" systems "/a/b.jsp" gives "/b.jsp", because
				// the separator itself is kept; with no separator the whole URI is kept.
				int fileSeparatorPosition = uri.lastIndexOf(System.getProperty("file.separator"));
				String jspFileName = protoJspFileName.delete(0, fileSeparatorPosition < 0 ? 0 : fileSeparatorPosition).toString();

				try {
					String ctxPath = targetContext.getContextPath();
					// A root context "/" becomes "", so that, for example, "/index.jsp" is parsed
					// as itself rather than "//index.jsp"; with "/app" it becomes
					// "/app/index.jsp".
					if (ctxPath.equals("/")) {
						ctxPath = "";
					}
					RequestPath requestPath = new RequestPath();
					requestPath.parse(ctxPath + uri, ctxPath);
					MapperResult<ExecutionWrapper> result = targetContext.getServletByPath(requestPath.lookupPath());
					// The JSP is registered under the servlet path the context maps the URI to,
					// lower-cased when the engine ignores file name case.
					String jspuri = result.servletPath();
					ServletManager servletManager = targetContext.getServletManager();

					if (servletManager.getJspEngine().getJspConfig().isFilenameCaseIgnored()) {
						jspuri = jspuri.toLowerCase();
					}

					final String jspName = jspuri;
					JspServletWrapper wrapper = servletManager.addJsp(servletManager.createJspServletConfig(jspName, jspuri, null, null, false),
							false);
					// On success the URI is recorded in this worker's list and as "success" in the
					// shared map; any throwable stores its string form there instead.
					wrapper.batchCompile();
					successList.add(uri);
					outputList.put(uri, "success");
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_WebContainer5_4._5707_LEVEL)) {
						logger.log(JeusMessage_WebContainer5_4._5707_LEVEL, JeusMessage_WebContainer5_4._5707, jspFileName, t);
					}
					failList.add(uri);
					outputList.put(uri, t.toString());
				}
			}
			Thread.currentThread().setContextClassLoader(previousLoader);
			latch.countDown();
		}

		// Return values
		private Vector<String> getSuccessList() {
			return successList;
		}

		private Vector<String> getFailList() {
			return failList;
		}
	}
}
