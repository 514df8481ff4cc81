package jeus.servlet.engine;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import jeus.deploy.archivist.FileArchive;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.UrlMappingRequestEncodingMaps;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.engine.dispatch.RequestDispatcherImpl;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.ResourceCache;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.MimeMap;
import jeus.util.JeusVersion;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * ServletContext for one web module. Attribute changes fire listener events only after
 * listenerManager is set. Access counts taken through the synchronizer decide when the module may
 * be undeployed.
 */
public class Context implements ServletContext {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
	private static final String SERVLET_ENGINE_INFO = JeusVersion.getVersion();

	private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();

	private final VirtualHost virtualHost;
	
	private final WebModuleDeployer webModuleDeployer;

	private final Map<String, String> initParams = new HashMap<>();
	private final Map<String, String> jspConfigParams = new HashMap<>();
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

	private final String contextName;
	private final String contextPath;
	private final String documentBase;

	private final List<FileArchive> metainfResourcesArchiveList = new ArrayList<>();

	private ServletManager servletManager;
	private ListenerManager listenerManager;
	private ContextDescriptor contextDesc;
	private WebAppDescriptor webAppDesc;
	private ContextLoader contextLoader;
	private Aliasing aliasing;
	private JeusLogger userLogger;

	private MimeMap mimeMap = new MimeMap();

	private String requestCharacterEncoding = null;
	private String responseCharacterEncoding = null;

	public String getTargetSessionClusterName() {
		return contextDesc.getTargetSessionClusterName();
	}

	public String getServletContextName() {
		return webAppDesc.getDisplayName();
	}

	public Object getAttribute(String name) {
		if (name == null) {
			throw new NullPointerException();
		}
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	/**
	 * A null value is treated as removal, as the Servlet API requires.
	 */
	public void setAttribute(String name, Object object) {
		if (name == null) {
			throw new NullPointerException();
		}
		if (object == null) {
			removeAttribute(name);
			return;
		}

		// put returns the previous value, so this single call decides between an added and a
		// replaced event. The replaced event carries the old value.
		Object prev = attributes.put(name, object);

		// Before listenerManager is assigned, attribute changes are stored without any events.
		if (listenerManager != null) {
			if (prev == null) {
				ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, object);
				listenerManager.fireContextAttributeAddedEvent(e);
			} else {
				ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, prev);
				listenerManager.fireContextAttributeReplacedEvent(e);
			}
		}
	}

	/**
	 * A null name is silently ignored, unlike getAttribute and setAttribute, which throw.
	 */
	public void removeAttribute(String name) {
		if (name == null) {
			return;
		}
		Object o = attributes.remove(name);
		
		if (o != null && listenerManager != null) {
			ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, o);
			listenerManager.fireContextAttributeRemovedEvent(e);
		}
	}

	public void requestInitialized(ServletRequest request) {
		// Any Throwable from the listeners is logged and swallowed, so it never propagates into
		// request handling.
		try {
			ServletRequestEvent sre = new ServletRequestEvent(this, request);
			listenerManager.fireRequestInitializedEvent(sre);
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3607_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3607_LEVEL, JeusMessage_WebContainer2._3607, e);
			}
		}
	}

	public void requestDestroyed(ServletRequest request) {
		try {
			ServletRequestEvent sre = new ServletRequestEvent(this, request);
			listenerManager.fireRequestDestroyedEvent(sre);
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3608_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3608_LEVEL, JeusMessage_WebContainer2._3608, e);
			}
		}
	}

	public ServletContext getContext(String path) {
		// Return null immediately for null, or relative path
		if (path == null) {
			return null;
		} else if (path.equals("")) {
			path = "/";
		} else if (!path.startsWith("/")) {
			return null;
		}

		// This is current context ?
		if (contextPath.equals(path)) {
			return this;
		}

		String applicationIndex = (webModuleDeployer.isBelongToEAR() ? webModuleDeployer.getApplicationIndex() : null);
		// An application index of "-1" is treated as not belonging to an EAR. earName is set only
		// when an index is present.
		if ("-1".equals(applicationIndex)) {
			applicationIndex = null;
		}
		String earName = (applicationIndex != null ? webModuleDeployer.getApplicationName() : null);

		if (webModuleDeployer.isBelongToEAR()) {
			webModuleDeployer.getEARDeployer().getApplicationName();
			webModuleDeployer.getApplicationIndex();
		}

		return virtualHost.getContextByPath(path, null, earName, applicationIndex);
	}

	/**
	 * Reports Servlet API version 4.0, together with getMinorVersion.
	 */
	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public String getMimeType(String filename) {
		return mimeMap.getContentTypeFor(filename);
	}

	/**
	 * Resolution order: a "file:/" URI yields its path, then an alias whose target exists, then
	 * the document base, then META-INF resource archives in list order, where the first hit wins.
	 * A trailing '/' on a directory request is kept, so "/img/" on a directory gives ".../img"
	 * plus the separator.
	 */
	public String getRealPathInternal(String path, boolean returnNullWhenFileNotFound, String[] refRealPath) {
		if (path == null) {
			return null;
		}

		if (path.startsWith("file:/")) {
			try {
				URI uri = new URI(path);
				return uri.getPath();
			} catch (URISyntaxException e) {
				return null;
			}
		}

		path = normPath(path);
		String realPath = aliasing.getRealPath(path);

		// An alias whose target does not exist falls through to the document base instead of being
		// returned.
		if (realPath == null || !new File(realPath).exists()) {
			File fileInDocRoot = new File(documentBase, path);
			if (fileInDocRoot.exists()) {
				if (fileInDocRoot.isDirectory() && path.endsWith("/") && !fileInDocRoot.getPath().endsWith("/")) {
					return fileInDocRoot.getPath() + File.separator;
				}

				return fileInDocRoot.getPath();
			}

			// check real path of meta-inf resources and stop when found
			if (!metainfResourcesArchiveList.isEmpty()) {
				for (FileArchive fileArchive : metainfResourcesArchiveList) {
					if (fileArchive.contains(path)) {
						File fileInArchive = fileArchive.getFile(path);

						if (fileInArchive != null) {
							if (fileInArchive.isDirectory() && path.endsWith("/")
									&& !fileInArchive.getPath().endsWith("/")) {
								realPath = fileInArchive.getPath() + File.separator;
							} else {
								realPath = fileInArchive.getPath();
							}

							break;
						}
					}
				}
			}

			// not found anywhere
			if (realPath == null) {
				if (returnNullWhenFileNotFound) {
					// When null is returned, refRealPath[0] receives the document-base location
					// the file would have had.
					if (refRealPath != null && refRealPath.length > 0) {
						refRealPath[0] = fileInDocRoot.getPath();
					}

					return null;
				}
				
				if (path.endsWith("/") && !fileInDocRoot.getPath().endsWith("/")) {
					realPath = fileInDocRoot.getPath() + File.separator;
				} else {
					realPath = fileInDocRoot.getPath();
				}
			}
		}
		
		return realPath;
	}

	public String getRequestCharacterEncoding() {
		// null means not yet read. If the descriptor also has no value, it is re-read on every
		// call.
		if (requestCharacterEncoding == null) {
			requestCharacterEncoding = webAppDesc.getContextRequestEncoding();
		}
		
		return requestCharacterEncoding;
	}

	public void setRequestCharacterEncoding(String requestCharacterEncoding) {
		checkContextStatus();
		checkUnsupportedOperation();

		// The descriptor and the cached value are written together so they stay equal.
		webAppDesc.setContextRequestEncoding(requestCharacterEncoding);
		this.requestCharacterEncoding = requestCharacterEncoding;
	}

	public String getResponseCharacterEncoding() {
		if (responseCharacterEncoding == null) {
			responseCharacterEncoding = webAppDesc.getContextResponseEncoding();
		}

		return responseCharacterEncoding;
	}

	public void setResponseCharacterEncoding(String responseCharacterEncoding) {
		checkContextStatus();
		checkUnsupportedOperation();

		// The descriptor and the cached value are written together so they stay equal.
		webAppDesc.setContextResponseEncoding(responseCharacterEncoding);
		this.responseCharacterEncoding = responseCharacterEncoding;
	}

	public String getRealPath(String path) {
		return getRealPathInternal(path, false, null);
	}

	/**
	 * Returns null for a null or unresolvable path, or when opening fails. The caller must close
	 * the stream.
	 */
	public InputStream getResourceAsStream(String path) {
		if (path == null) {
			return null;
		}

		String realPath = getRealPathInternal(path, true, null);
		if (realPath == null) {
			return null;
		}

		// There isn't differences between File#exist and FileNotFoundException
		// because getRealPathInternal returnNullWhenFileNotFound is true.
		File file = new File(realPath);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3769_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3769_LEVEL, JeusMessage_WebContainer2._3769, path, e);
			}
		}

		return is;
	}

	/**
	 * Candidates are checked in order: alias, document base, then META-INF archives. An existing
	 * alias target is returned alone, even when all matches are requested. With
	 * returnFirstOneOnly, an archive IOException becomes a MalformedURLException carrying the
	 * cause; otherwise it is logged and that archive is skipped.
	 */
	private List<URL> getResourceURLs(String path, boolean returnFirstOneOnly) throws MalformedURLException {
		if (path == null) {
			return Collections.<URL> emptyList();
		}

		WebProperties webProperties = PropertyUtil.getContainerProperties();
		if (webProperties.CHECK_PATH_STARTWITH_SLASH.value && !path.startsWith("/")) {
			throw new MalformedURLException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3711));
		}

		path = normPath(path);
		List<URL> urls = new ArrayList<>();

		// alias check
		URL url = aliasing.getRealPathAsURL(path);
		if (url != null && new File(url.getFile()).exists()) {
			urls.add(url);
			return urls;
		}

		// check in docroot
		String filePath = documentBase + path;
		// The joined path is forced to start with '/'. For example, "webapps/app" + "/a.txt"
		// becomes "/webapps/app/a.txt".
		if (!filePath.startsWith("/")) {
			filePath = "/" + filePath;
		}
		File file = new File(filePath);
		if (file.exists()) {
			urls.add(file.toURI().toURL());
			if (returnFirstOneOnly) {
				return urls;
			}
		}
		
		// check meta-inf resources, stopping at the first one when only one is wanted
		if (!metainfResourcesArchiveList.isEmpty()) {
			for (FileArchive fileArchive : metainfResourcesArchiveList) {
				if (fileArchive.contains(path)) {
					try {
						urls.add(fileArchive.getEntryURL(path));
						if (returnFirstOneOnly) {
							return urls;
						}
					} catch (IOException e) {
						if (returnFirstOneOnly) {
							MalformedURLException urlException = new MalformedURLException(JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3765, new Object[]{fileArchive}));
							urlException.initCause(e);
							throw urlException;
						} else {
							if (logger.isLoggable(JeusMessage_WebContainer2._3765_LEVEL)) {
								logger.log(JeusMessage_WebContainer2._3765_LEVEL, JeusMessage_WebContainer2._3765, fileArchive, e);
							}
						}
					}
				}
			}
		}

		return urls;
	}

	public URL getResource(String path) throws MalformedURLException {
		List<URL> resourceURLs = getResourceURLs(path, true);
		if (resourceURLs.isEmpty()) {
			return null;
		}
		
		return resourceURLs.get(0);
	}

	/**
	 * Returns a directory-like listing of all the paths to resources within the
	 * web application whose longest sub-path matches the supplied path
	 * argument. The returned paths are all relative to the root of the web
	 * application, and have a leading '/'. Returns an empty set when the path
	 * is not a directory.
	 */
	public Set<String> getResourcePaths(String path) {
		// Returns null for a null path, a malformed path or no match. Matches from the document
		// base and from archives are merged, sorted and de-duplicated by the TreeSet.
		if (path == null) {
			return null;
		}

		List<URL> resourceURLs;
		try {
			resourceURLs = getResourceURLs(path, false);
		} catch (MalformedURLException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
			}
			return null;
		}

		if (resourceURLs.isEmpty()) {
			return null;
		}
		
		TreeSet<String> set = new TreeSet<>();

		for (URL url : resourceURLs) {
			String realpath = url.getFile();

			String decodedPath;
			try {
				// URL.getFile keeps escapes such as %20, so the path is decoded before it is
				// checked on disk.
				decodedPath = URLDecoder.decode(realpath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				decodedPath = realpath;
			}
			
			// One non-directory match makes the whole result empty, even if earlier matches were
			// already listed.
			if (!new File(decodedPath).isDirectory()) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3768_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3768_LEVEL, JeusMessage_WebContainer2._3768, path, decodedPath);
				}
				
				return Collections.emptySet();
			}

			if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
				realpath += File.separator;
			}

			if (!path.endsWith("/")) {
				path = path + "/";
			}

			ArrayList<String> list = new ArrayList<>();
			FileUtil.listFiles(realpath, list);

			for (String file : list) {
				// Strips the directory prefix and re-roots the entry under the requested path. For
				// example, with path "/static", realpath + "css\\a.css" becomes
				// "/static/css/a.css".
				file = file.substring(realpath.length());

				set.add(path + file.replace(File.separatorChar, '/'));
			}
		}

		return set;
	}

    /**
     * Like getResourcePaths, but lists nested entries. A match that is a plain file yields a set
     * holding only the requested path.
     */
    public Set<String> getResourcePathsRecursively(String path, List<String> exclusivePathList) {
        if (path == null) {
            return null;
        }

        List<URL> resourceURLs;
        try {
            resourceURLs = getResourceURLs(path, false);
        } catch (MalformedURLException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
            }
            return null;
        }

        if (resourceURLs.isEmpty()) {
            return null;
        }

        TreeSet<String> set = new TreeSet<>();

        for (URL url : resourceURLs) {
            String realpath = url.getFile();
            if (!new File(realpath).isDirectory()) {
                set.add(path);

                return set;
            }

            if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
                realpath += File.separator;
            }

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            ArrayList<String> fileList = new ArrayList<>();

            if (exclusivePathList == null) {
                exclusivePathList = new ArrayList<>();
            }

            // Exclusion entries are rewritten in place in the caller's list into absolute paths
            // under the matched directory, without its trailing slash.
            if (exclusivePathList.size() > 0) {
                String prefixPath = null;
                if (realpath.endsWith("/")) {
                    prefixPath = realpath.substring(0, realpath.length() - 1);
                }

                for (int i = 0; i < exclusivePathList.size(); i++) {
                    exclusivePathList.set(i, prefixPath + exclusivePathList.get(i));
                }
            }

            FileUtil.listFilesRecursively(realpath, fileList, exclusivePathList);

            // The listing can include the directory itself, and it must not appear in the result.
            fileList.remove(realpath);

            for (String item : fileList) {
                item = item.substring(realpath.length());

                set.add(path + item.replace(File.separatorChar, '/'));
            }
        }

        return set;
    }

	public RequestDispatcherImpl getRequestDispatcher(String path) {
		if (path == null) {
			return null;
		}

		// A relative path is made root-relative, so "a.jsp" becomes "/a.jsp".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		return new RequestDispatcherImpl(this, path, null);
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		if (name == null) {
			return null;
		}

		ServletWrapper wrapper = servletManager.getServletByName(name);
		// These three names get a dispatcher even when no servlet is registered under them, in
		// which case the wrapper is null.
		if (wrapper == null &&
				!name.equals("WorkerServlet") &&
				!name.equals("jeus.servlet.servlets.ResourceServlet") &&
				!name.equals("default")) {
			return null;
		}

		return new RequestDispatcherImpl(this, null, wrapper);
	}

	public String getServerInfo() {
		return SERVLET_ENGINE_INFO;
	}

	public void log(String msg) {
		log(msg, null);
	}

	public void log(String msg, Throwable t) {
		// Messages are dropped while no user logger is set.
		if (userLogger != null && userLogger.isLoggable(JeusMessage_WebContainer2._3000_LEVEL)) {
			// The context name is logged, not the context path.
			userLogger.log(JeusMessage_WebContainer2._3000_LEVEL, JeusMessage_WebContainer2._3000, contextName, msg, t);
		}
	}

	public String getInitParameter(String name) {
		if (name == null) {
			throw new NullPointerException();
		}

		return initParams.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParams.keySet());
	}

	public void log(Exception e, String msg) {
		log(msg, e);
	}

	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	public Enumeration<Servlet> getServlets() {
		return Collections.enumeration(Collections.<Servlet> emptyList());
	}

	public Enumeration<String> getServletNames() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public String getForcedRequestEncoding() {
		return contextDesc.getForcedRequestEncoding();
	}

	public String getClientOverrideRequestEncoding() {
		return contextDesc.getClientOverrideRequestEncoding();
	}

	public String getDefaultRequestEncoding() {
		return contextDesc.getDefaultRequestEncoding();
	}

	public UrlMappingRequestEncodingMaps getUrlMappingRequestEncodingMaps() {
		return contextDesc.getUrlMappingRequestEncodingMaps();
	}

	public String getForcedResponseEncoding() {
		return contextDesc.getForcedResponseEncoding();
	}

	public String getDefaultResponseEncoding() {
		return contextDesc.getDefaultResponseEncoding();
	}

	/**
	 * Each access holds a read lock on the synchronizer. Returns false when the lock cannot be
	 * taken now. Every successful increment must be paired with decrementAccessCount.
	 */
	public boolean tryIncrementAccessCount() {
		return contextAccessSynchronizer.tryReadLock();
	}

	public void incrementAccessCount() {
		contextAccessSynchronizer.readLock();
	}

	public void decrementAccessCount() {
		contextAccessSynchronizer.readUnlock();
	}

	ContextAccessSynchronizer getContextAccessSynchronizer() {
		return contextAccessSynchronizer;
	}

	/**
	 * Undeployment is allowed only when no access holds the lock.
	 */
	public boolean isUndeployable() {
		return contextAccessSynchronizer.getCurrentAccessCount() == 0;
	}

	public ContextDescriptor getContextDescriptor() {
		return contextDesc;
	}

	public VirtualHost getVirtualHost() {
		return virtualHost;
	}

	public String getContextName() {
		return contextName;
	}

	public final String getBindingName() {
		return webModuleDeployer.getInternalUniqueName();
	}

	public String getDocumentBase() {
		return documentBase;
	}

	public ContextLoader getContextLoader() {
		return contextLoader;
	}

	private boolean isFastDeploy() {
		return webModuleDeployer.isFastDeploy();
	}

	private boolean isKeepGenerated() {
		return webModuleDeployer.isKeepGenerated();
	}

	/**
	 * Lookup order: status code first, then the exact exception class, then its superclasses up to
	 * but not including Object, then the root cause of a ServletException. For example,
	 * FileNotFoundException checks FileNotFoundException, IOException, Exception and Throwable, in
	 * that order.
	 */
	public final String getErrorPage(String errorCode, Throwable t) {
		Map<String, String> errorPages = webAppDesc.getWebCommonDescriptor().getErrorPages();
		if (errorPages.isEmpty()) {
			return null;
		}

		// 1. Check error code.
		if (errorCode != null) {
			String page = errorPages.get(errorCode);
			if (page != null) {
				return page;
			}
		}

		// 2. Check exception.
		if (t == null) {
			return null;
		}

		Class klass = t.getClass();
		String exceptionClassName = klass.getName();

		// 3. Check the specified exception.
		String page = errorPages.get(exceptionClassName);
		if (page != null) {
			return page;
		}

		// 4. Check the super exceptions.
		if (exceptionClassName.equals("java.lang.Throwable")) {
			return null;
		}
		while ((klass = klass.getSuperclass()) != null) {
			exceptionClassName = klass.getName();
			if (exceptionClassName.equals("java.lang.Object")) {
				break;
			}

			page = errorPages.get(exceptionClassName);
			if (page != null) {
				return page;
			}
		}

		// 5. Check the rootcause exceptions.
		if (t instanceof ServletException) {
			Throwable t2 = ((ServletException) t).getRootCause();
			if (t2 != null) {
				// The recursion passes no status code, so only exception mappings are checked for
				// the root cause.
				return getErrorPage(null, t2);
			}
		}

		return null;
	}

	public boolean enableJSP() {
		return contextDesc.isJspEnable();
	}
	
	public Map<String, String> getJSPConfig() {
		return jspConfigParams;
	}

	public Map<String, String> getTaglibConfigs() {
		return webAppDesc.getWebCommonDescriptor().getTagLibs();
	}

	public List<String> getAddedClassPath() {
		return contextDesc.getAddedClassPath();
	}

	public ResourceCache getResourceCache() {
		return null;
	}
	
	public int getMaxInstancePoolSize() {
		return contextDesc.getMaxInstancePoolSize();
	}

	public WebModuleDeployer getDeployer() {
		return webModuleDeployer;
	}
}
