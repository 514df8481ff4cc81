/*
 * Class loader for one web module over an ordered archive array, able to fall back to an optional
 * bundle delegate for classes and resources it cannot find itself. When auto-reload is on, each
 * class it defines from a file: URL is recorded as a ClassEntry, and getModifiedClasses reports
 * the changed ones to ClassLoaderManager, which decides between hot swap and a full context
 * reload. destroy releases the archives, bean info and recorded entries, and can ask the
 * container's thread pools to drop thread-local references.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jeus.deploy.archivist.AbstractArchive;
import jeus.management.j2ee.DeploymentContext;
import jeus.osgi.application.BundleClassLoadingDelegate;
import jeus.persistence.container.TransformableClassLoader;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.jsp.el.BeanInfoManager;
import jeus.servlet.property.WebProperties;
import jeus.util.properties.JeusClassLoaderProperties;

public class ContextLoader extends ArchiveArrayClassLoader implements TransformableClassLoader {
	private final Context context;
	private final ContextDescriptor desc;
	/**
	 * Keyed by class name; a later definition of the same name replaces the earlier entry.
	 */
	private final ConcurrentMap<String, ClassEntry> loadedClasses = new ConcurrentHashMap<>();
	/**
	 * Serializes scans in getModifiedClasses.
	 */
	private final Object modifiedLock = new Object();

	static {
		// registerAsParallelCapable must run in the class's static initializer; if the property
		// asks for it and registration fails, an Error stops the class from initializing.
		boolean enable_parallel_loading = false;
		if (JeusClassLoaderProperties.ENABLE_CONCURRENT_CLASS_LOADING) {
			enable_parallel_loading = ClassLoader.registerAsParallelCapable(); // Java 7+
			if (!enable_parallel_loading) {
				throw new Error("Failed to register " + ContextLoader.class.getName() + " as concurrent class loader.");
			}
		}
	}

	ContextLoader(Context context, String loaderName, AbstractArchive[] archives, ClassLoader parent,
			boolean findMyselfFirst, boolean findClassInSharedClassLoaders,
			DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus) {
		super(loaderName, archives, parent, true, findMyselfFirst, findClassInSharedClassLoaders, gracefulRedeploymentStatus, true);
		this.context = context;
		this.desc = context.getContextDescriptor();
	}


	/**
	 * Clears the recorded entries so nothing from this loader is checked for changes after
	 * destruction.
	 */
	final void destroy() {
		super.clear();
		
		BeanInfoManager.releaseBeanInfoManagers(this);
	
		WebProperties props = context.getContextProperties();
		loadedClasses.clear();
		if (props.PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK.value) {
			WebContainer.getInstance().getContainerManager().getConnectors();
			Map<String, ThreadPoolManager[]> poolsMap = WebContainer.getInstance().getContainerManager().getThreadPoolManagersMap();
			Iterator<ThreadPoolManager[]> poolsMapIter = poolsMap.values().iterator();
			while (poolsMapIter.hasNext()) {
				ThreadPoolManager[] pools = poolsMapIter.next();
				for (ThreadPoolManager pool : pools) {
					pool.preventThreadLocalLeak();
				}
			}
		}
	}

	/**
	 * IOException is rethrown unchecked because the method declares no checked exception.
	 */
	public void addClassPath(URL url) {
		try {
			addNewArchive(url);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public URL[] getURLs() {
		return getClassPathAsUrl();
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Only classes actually found are recorded for change tracking.
	 */
	protected Class findClass0(String name, AbstractArchive archive) {
		Class c = super.findClass0(name, archive);
		if (c != null) {
			checkClass(name);
		}
		return c;
	}

	protected void checkClass(String name) {
		if (!desc.isAutoReload()) {
			return;
		}
		// Classes resolved to a non-file URL, such as one inside a jar, get no entry and are never
		// reported as modified.
		String resourceName = name.replace('.', '/') + ".class";
		URL resurl = getResource(resourceName);
		if (resurl != null && resurl.getProtocol().equalsIgnoreCase("file")) {
			// A literal plus becomes %2B before decoding, because URLDecoder would otherwise turn
			// it into a space: /app/a+b/X.class stays /app/a+b/X.class instead of /app/a
			// b/X.class.
			File resfile = new File(URLDecoder.decode(resurl.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
			ClassEntry entry = new ClassEntry(name, resfile);
			loadedClasses.put(name, entry);
		}
	}

	/**
	 * True only when this loader searches itself first and the name starts with no excluded
	 * prefix. The test is a plain prefix match, so an entry com.a also excludes com.abc.Foo.
	 */
	protected boolean filterByPackage(String className) {
		List<String> exclude = desc.getWebinfFirstExcludedPackage();
		if (findMyselfFirst) {
			if (exclude != null) {
				for (String pack : exclude) {
					if (className.startsWith(pack)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Without hot swap the scan stops at the first modified class; with none modified, an empty
	 * list is returned.
	 */
	public List<ClassEntry> getModifiedClasses() {
		List<ClassEntry> modifiedEntries = null;
		synchronized (modifiedLock) {
			for (ClassEntry e : loadedClasses.values()) {
				if (!e.modified()) {
					continue;
				}
				if (modifiedEntries == null) {
					modifiedEntries = new ArrayList<>();
				}
				modifiedEntries.add(e);
				if (!desc.isUseJvmHotSwap()) {
					break; 
				}
			}
		}
		if (modifiedEntries == null) {
			return Collections.emptyList();
		}
		return modifiedEntries;
	}

	public final boolean loadWebinfFirst() {
		return desc.isWebinfFirst();
	}

	/**
	 * Graceful redeployment support turns off periodic reload even when auto-reload is configured.
	 */
	public boolean isReloadable() {
		return desc.isAutoReload() && !context.isGracefulRedeploymentSupported();
	}
	
	public boolean isCheckOnDemand() {
		return desc.isCheckOnDemand();
	}

	/**
	 * The temporary loader shares this loader's archives and parent but uses the NONE redeployment
	 * status and is not added to ClassLoaderManager's list.
	 */
	public ClassLoader getNewTempClassLoader() {
		ContextLoader tempLoader = new ContextLoader(
				context,
				loaderName, 
				this.archives, 
				getParent(),
				findMyselfFirst, 
				findClassInSharedClassLoaders, 
				DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
		return initNewTempClassLoader(tempLoader);
	}
	
	public void setBundleClassLoadingDelegate(BundleClassLoadingDelegate delegate) {
		this.bundleClassLoadingDelegate = delegate;
	}
	
	private BundleClassLoadingDelegate bundleClassLoadingDelegate;

	/**
	 * The superclass is called with resolve false so that a class from either the normal search or
	 * the bundle delegate is resolved in one place below.
	 */
	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = null;
		try {
			clazz = super.loadClass(name, false);
		} catch (ClassNotFoundException e) {
			if (bundleClassLoadingDelegate == null) {
				throw e;
			}
			clazz = bundleClassLoadingDelegate.findClass(name);
		}
		
		if (resolve) {
			resolveClass(clazz);
		}
		
		return clazz;
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		Enumeration<URL> resources = super.findResources(name);
		if (bundleClassLoadingDelegate != null && (resources == null || !resources.hasMoreElements())) {
			Enumeration<URL> resourcesFromBundle = bundleClassLoadingDelegate.findResources(name);
			if (resourcesFromBundle != null && resourcesFromBundle.hasMoreElements()) {
				resources = resourcesFromBundle;
			}
		}
		return resources;
	}

	@Override
	public URL findResource(String name) {
		URL url = super.findResource(name);
		if (url == null && bundleClassLoadingDelegate != null) {
			url = bundleClassLoadingDelegate.findResource(name);
		}
		return url;
	}
}
