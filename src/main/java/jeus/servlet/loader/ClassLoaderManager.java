/*
 * Builds the class loader for each web module from the module's archives and keeps every loader it
 * creates so they can be checked for changed classes or destroyed together. createContextLoader
 * collects archives in a fixed order and hands that array to a new ContextLoader: WEB-INF/classes,
 * the WEB-INF/lib directory and its accepted jars, manifest class-path and bundled libraries,
 * shared libraries, user-added paths, the Hibernate Validator entry and the EJB generated-classes
 * directory. doJob walks the recorded loaders and calls reloadContextLoader, which either
 * hot-swaps changed classes through JVM instrumentation or reloads the whole context. destroy
 * clears the running flag and destroys each recorded loader.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.util.ClassPathProcessor;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.hotswap.JeusHotSwapAgent;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.Monitor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ClassLoaderManager extends Monitor {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.loader");
	
	private static final JeusLogger hotswapLogger = ServletLoggers.getLogger("jeus.servlet.loader.hotswap");

	/**
	 * Default parent for the two-argument createContextLoader, and the loader validateJarFile asks
	 * whether a trigger class is visible.
	 */
	private ClassLoader parent;
	/**
	 * Set in the constructor and cleared by destroy; once false, doJob returns without checking
	 * any loader.
	 */
	private boolean running;
	/**
	 * Loaders built by this manager, added only after a ContextLoader is fully constructed; Vector
	 * synchronizes the add, remove and elements calls.
	 */
	private Vector<ContextLoader> contextLoaders;

	/**
	 * Class names whose compiled file inside a WEB-INF/lib jar makes validateJarFile reject that
	 * jar.
	 */
	public static final String[] triggers = new String[]{"javax.servlet.Servlet"};

	public ClassLoaderManager(ClassLoader parent) {
		super("ServletReloadMonitor", false);
		this.parent = parent;
		contextLoaders = new Vector<>();
		running = true;
	}

	public ContextLoader createContextLoader(Context context, PermissionCollection webPermissions) throws StartingException {
		return createContextLoader(context, parent, webPermissions);
	}

	/**
	 * The archive order built here is the order of the array given to the ContextLoader. Any
	 * exception while opening archives closes what was opened so far and is rethrown as a
	 * StartingException.
	 */
	public ContextLoader createContextLoader(Context context, ClassLoader parent, PermissionCollection webPermissions) throws StartingException {
		WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
		List<AbstractArchive> archiveList = new ArrayList<>();
		AbstractArchive webinfLibArchive = null;
		FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive();

		try {
			
			// WEB-INF/classes is added first, so it precedes every library in the archive array.
			if (webRootArchive.contains("WEB-INF/classes")) {
				archiveList.add(webRootArchive.getEmbeddedArchive("WEB-INF/classes"));
			}

			if (webRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
				webinfLibArchive = webRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
				// The lib directory archive itself is listed before the individual jars it holds.
				archiveList.add(webinfLibArchive);
				Enumeration<String> libEntry = webinfLibArchive.entries();

				/* optional ordering of the WEB-INF/lib entries by name or last modified time */
				{
					WebProperties props = context.getContextProperties();
					String sorting = props.SORT_JAR_FILES_IN_WEBINF_LIB.value;
					// With no sorting property, entries keep the order the archive returns; an
					// unrecognised value builds the list but leaves it unsorted, giving the same
					// order.
					if (sorting != null) {
						List<String> temp = Collections.list(libEntry);
						if (sorting.equals("name_asc") || sorting.equals("name_dsc")) {
							if (sorting.equals("name_asc")) {
								Collections.sort(temp, new LibEntryAscCompareWithName());
							} else if (sorting.equals("name_dsc")) {
								Collections.sort(temp, new LibEntryDescCompareWithName());
							}
						} else if (sorting.equals("time_asc") || sorting.equals("time_dsc")) {
							// Time sorting needs real files, so each entry name is resolved under
							// the lib directory, sorted, then turned back into a name with
							// getName. Example: a.jar modified at 200 and b.jar at 100 give b.jar,
							// a.jar for time_asc.
							File archiveDirectory = new File(webinfLibArchive.getArchiveUri());
							List<File> files = new ArrayList<>();
							for (String entry : temp) {
								files.add(new File(archiveDirectory, entry));
							}
							if (sorting.equals("time_asc")) {
								Collections.sort(files, new LibEntryAscCompareWithLMT());
							} else if (sorting.equals("time_dsc")) {
								Collections.sort(files, new LibEntryDescCompareWithLMT());
							}
							temp.clear();
							for (File entry : files) {
								temp.add(entry.getName());
							}
						}
						libEntry = Collections.enumeration(temp);
					}
				}

				while (libEntry.hasMoreElements()) {
					String entry = libEntry.nextElement();
					// Only entries ending in .jar, .war or .zip become archives; any other file in
					// WEB-INF/lib is ignored.
					boolean isLib = entry.endsWith(".jar") || entry.endsWith(".war") || entry.endsWith(".zip");
					if (isLib) {
						InputJarArchive webinfLib = (InputJarArchive) webinfLibArchive.getEmbeddedArchive(entry);
						// A jar that bundles a trigger class such as the servlet API interface is
						// left out of the class path.
						if (validateJarFile(webinfLib.getJarFile(), context.getContextProperties())) {
							archiveList.add(webinfLib);

							// Class-path and extension entries named by the jar's own manifest are
							// appended right after that jar.
							ClassPathProcessor.processClassPath(webinfLib, archiveList, webPermissions, webRootArchive);
							ClassPathProcessor.processExtensionList(webinfLib, archiveList, webPermissions);

							/* resources under META-INF/resources at any archive included into WEB-INF/lib are extracted to the generated directory */
							if (webinfLib.contains(DescriptorConstants.META_INF_RESOURCES)) {
								webModuleDeployer
										.extractMetainfResourcesToGeneratedDirectory(
												webinfLib, context.getMetainfResourcesArchiveList());
							}
						} else {
							// The archive is not added to the class loader but closed if not closed yet
							try {
								webinfLib.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
			}
			// Snapshot of just the WEB-INF/classes and WEB-INF/lib archives, taken before any
			// manifest or shared-library entries are appended.
			context.getWebModuleStandardArchiveList().addAll(archiveList);

			/* retrieving class-path entries specified at the web module manifest */
			String manifestClassPaths = webModuleDeployer.getManifestClassPaths();
			// Bundled EAR libraries and the root manifest's extension list are processed only when
			// the web module manifest declares class-path entries.
			if (manifestClassPaths != null) {
				archiveList.addAll(webModuleDeployer.getManifestClassPathArchives());
				if (webModuleDeployer.isBelongToEAR()) {
					webModuleDeployer.processBundledLibraries(archiveList, webPermissions);
				}
				ClassPathProcessor.processExtensionList(webRootArchive, archiveList, webPermissions);
			}
			
			/* preparing shared-library */
			webModuleDeployer.processSharedLibraries(archiveList, webPermissions);

			/* retrieve user-defined class-path */
			context.getStandardArchiveList().addAll(archiveList);

			// User-added paths that exist are opened as directory or jar archives; a missing path
			// is logged and skipped rather than failing startup.
			for (String classPath : context.getAddedClassPath()) {
				File userLibFile = new File(classPath);
				if (userLibFile.exists()) {
					archiveList.add(getAbstractArchiveForLibrary(userLibFile));
				} else {
					if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, userLibFile);
					}
				}
			}

			// The validator and EJB generated-classes entries come after the standardArchiveList
			// snapshot, so they are in the loader but not in that list.
			SharedLibraryManager.getInstance().addHibernateValidatorToClassPathList(archiveList, webPermissions);
			archiveList.add(webModuleDeployer.getEJBGeneratedClassesDirArchive());
			// With no permission collection, no archive receives permissions.
			if (webPermissions != null) {
				for (AbstractArchive abstractArchive : archiveList) {
					abstractArchive.addPermissions(webPermissions);
				}
			}

		} catch (Exception e) {
			/* close archives if exception occur, this means that error occur during opening archives */
			if (webinfLibArchive != null) {
				try {
					webinfLibArchive.close();
				} catch (IOException ignored) {
				}
			}
			// Close failures are ignored so one failing archive does not stop the others from
			// being closed.
			for (AbstractArchive abstractArchive : archiveList) {
				try {
					abstractArchive.close();
				} catch (IOException ignored) {
				}
			}
			// The original exception is kept as the cause of the StartingException.
			throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2451), e);
		}

		WebProperties props = context.getContextProperties();
		// The loader searches itself first when the Servlet 2.3 class-loader property is on or the
		// context is WEB-INF-first, and uses shared class loaders when the module's class loading
		// is SHARED.
		ContextLoader webModuleClassLoader = new ContextLoader(context, webModuleDeployer.getUniqueModuleName(), archiveList.toArray(new AbstractArchive[archiveList.size()]), parent,
				props.SERVLET23_CLASSLOADER_MODEL.value || context.isWebInfFirst(),
				webModuleDeployer.getClassLoading().equals(ClassLoading.SHARED),
				webModuleDeployer.getDeploymentContext().getGracefulRedeploymentStatus());
		contextLoaders.add(webModuleClassLoader);
		return webModuleClassLoader;
	}

	/**
	 * Directories are opened as file archives; anything else is opened as a jar archive.
	 */
	private AbstractArchive getAbstractArchiveForLibrary(File libFile) throws IOException {
		if (libFile.isDirectory()) {
			return FileArchiveFactory.openArchiveStatic(libFile);
		} else {
			return JarArchiveFactory.openArchiveStatic(libFile);
		}
	}

	/**
	 * Only a loader still held in the list is destroyed, so a second call for the same loader does
	 * nothing.
	 */
	public void destroyContextLoader(ContextLoader loader) {
		if (contextLoaders.remove(loader)) {
			loader.destroy();
		}
	}

	/**
	 * Clearing running first makes later doJob calls return at once; the list itself is not
	 * emptied.
	 */
	public void destroy() {
		running = false;
		Enumeration loaderElements = contextLoaders.elements();
		while (loaderElements.hasMoreElements()) {
			ContextLoader loader = (ContextLoader) loaderElements.nextElement();
			loader.destroy();
		}
	}

	/**
	 * Returns false as soon as the jar holds the class file of any trigger. When
	 * ALLOW_LOADING_SERVLET_API_CLASS is on, a trigger the parent (or Class.forName when there is
	 * no parent) cannot load, with any Throwable treated as absent, is skipped and cannot reject
	 * the jar. Example: javax.servlet.Servlet is looked up as entry javax/servlet/Servlet.class.
	 */
	private boolean validateJarFile(JarFile jarFile, ContextProperties contextProperties) throws IOException {
		if (triggers == null)
			return true;

		Class clazz;
		String name;
		JarEntry jarEntry;
		boolean isCheckParent = contextProperties.ALLOW_LOADING_SERVLET_API_CLASS.value;

		for (int i = 0; i < triggers.length; i++) {
			if (isCheckParent) {
				try {
					if (parent != null)
						clazz = parent.loadClass(triggers[i]);
					else
						clazz = Class.forName(triggers[i]);

				} catch (Throwable t) {
					clazz = null;
				}
				if (clazz == null)
					continue;
			}
			name = triggers[i].replace('.', '/') + ".class";

			if (logger.isLoggable(JeusMessage_WebContainer1._2404_LEVEL)) {
				logger.log(JeusMessage_WebContainer1._2404_LEVEL, JeusMessage_WebContainer1._2404, name);
			}

			jarEntry = jarFile.getJarEntry(name);
			if (jarEntry != null) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2405_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2405_LEVEL, JeusMessage_WebContainer1._2405, jarFile.getName(), name, "4.0");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * The snapshot argument is not used; every reloadable loader is checked with hasReadLock
	 * false.
	 */
	protected void doJob(Collection<Context> contextListSnapshot) {
		if (!running) {
			return;
		}
		Enumeration en = contextLoaders.elements();
		while (en.hasMoreElements()) {
			ContextLoader contextLoader = (ContextLoader) en.nextElement();
			if (contextLoader.isReloadable()) {
				reloadContextLoader(contextLoader, false);
			}
		}
	}

	/**
	 * Reload context classes when changed.
	 *
	 * @param contextLoader loaded context classes related loader
	 * @param hasReadLock   whether read lock is already held
	 * @return true, if context state check is needed
	 * @see jeus.servlet.engine.Context#execReload(boolean)
	 */
	public static boolean reloadContextLoader(ContextLoader contextLoader, boolean hasReadLock) {
		// Production mode returns false before any class is inspected.
		JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
		if (domainDesc.isProductionMode()) {
			// should not reload class. ever
			return false;
		}

		// Without hot swap this list holds at most one entry, which is enough to force a full
		// reload.
		List<ClassEntry> modifiedClasses = contextLoader.getModifiedClasses();
		if (modifiedClasses.isEmpty()) {
			return false;
		}

		boolean needFullReload = false;
		Context context = contextLoader.getContext();
		if (context.getContextDescriptor().isUseJvmHotSwap()) {
			Instrumentation jvmInstrumentation = JeusHotSwapAgent.getJvmInstrumentation();
			boolean isRedefinitionSupported;
			boolean isClassRetransformSupported;
			if (jvmInstrumentation == null) {
				isRedefinitionSupported = false;
				isClassRetransformSupported = false;
			} else {
				isRedefinitionSupported = jvmInstrumentation.isRedefineClassesSupported();
				isClassRetransformSupported = jvmInstrumentation.isRetransformClassesSupported();
			}

			// Retransformation is chosen over redefinition whenever the JVM supports both.
			if (isClassRetransformSupported || isRedefinitionSupported) {
				try {
					for (ClassEntry entry : modifiedClasses) {
						// The first class the JVM cannot modify forces a full reload and ends the
						// loop; classes swapped before it stay swapped.
						Class<?> clazz = contextLoader.loadClass(entry.getClassName());
						boolean isModifiableClass = jvmInstrumentation.isModifiableClass(clazz);
						
						if (isModifiableClass) {
							if (isClassRetransformSupported) {
								JeusHotSwapAgent.retransformClass(clazz);
								if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2415_LEVEL)) {
									hotswapLogger.log(JeusMessage_WebContainer1._2415_LEVEL, JeusMessage_WebContainer1._2415, clazz.getName(), context.getContextName());
								}
							} else {
								JeusHotSwapAgent.redefineClass(entry.makeClassDefinition(clazz));
								if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2416_LEVEL)) {
									hotswapLogger.log(JeusMessage_WebContainer1._2416_LEVEL, JeusMessage_WebContainer1._2416, clazz.getName(), context.getContextName());
								}
							}
						} else {
							needFullReload = true;
							if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2411_LEVEL)) {
								hotswapLogger.log(JeusMessage_WebContainer1._2411_LEVEL, JeusMessage_WebContainer1._2411, entry.getClassName(), context.getContextName());
							}
							break;
						}
					}
					
					if (!needFullReload) {
						if (isClassRetransformSupported) {
							if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2417_LEVEL)) {
								hotswapLogger.log(JeusMessage_WebContainer1._2417_LEVEL, JeusMessage_WebContainer1._2417, context.getContextName());
							}
						} else {
							if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2412_LEVEL)) {
								hotswapLogger.log(JeusMessage_WebContainer1._2412_LEVEL, JeusMessage_WebContainer1._2412, context.getContextName());
							}
						}
					}
				} catch (Throwable th) {
					// Any Throwable while loading or swapping falls back to a full reload; the
					// throwable is logged in full at one level, or only its text at another.
					needFullReload = true;
					if (isClassRetransformSupported) {
						if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2414_LEVEL)) {
							hotswapLogger.log(JeusMessage_WebContainer1._2414_LEVEL, JeusMessage_WebContainer1._2414, context.getContextName(), th);
						} else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2413_LEVEL)) {
							hotswapLogger.log(JeusMessage_WebContainer1._2413_LEVEL, JeusMessage_WebContainer1._2413, context.getContextName(), th.toString());
						}		
					} else {
						if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2410_LEVEL)) {
							hotswapLogger.log(JeusMessage_WebContainer1._2410_LEVEL, JeusMessage_WebContainer1._2410, context.getContextName(), th);
						} else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2409_LEVEL)) {
							hotswapLogger.log(JeusMessage_WebContainer1._2409_LEVEL, JeusMessage_WebContainer1._2409, context.getContextName(), th.toString());
						}
					}
				}
			} else {
				// With no instrumentation agent, or one that supports neither redefinition nor
				// retransformation, the context is reloaded fully.
				needFullReload = true;
				if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2418_LEVEL)) {
					hotswapLogger.log(JeusMessage_WebContainer1._2418_LEVEL, JeusMessage_WebContainer1._2418);			
				}
			}
		} else {
			needFullReload = true;
		}
		
		// Stays false after a successful hot swap, because the context itself was not reloaded.
		boolean contextStateCheckNeeded = false;
		if (needFullReload) {
			// True only when execReload succeeds; on failure each modified entry's time is
			// restored through restoreModifiedTime.
			if (context.execReload(hasReadLock)) {
				contextStateCheckNeeded = true;
			} else {
				// context reloading failed
				// restore last modified time of all the classes
				for (ClassEntry entry : modifiedClasses) {
					entry.restoreModifiedTime();
				}
			}
		}
		return contextStateCheckNeeded;
	}

	/**
	 * Plain String order, case-sensitive: B.jar sorts before a.jar.
	 */
	private class LibEntryAscCompareWithName implements Comparator<String> {
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	}

	private class LibEntryDescCompareWithName implements Comparator<String> {
		public int compare(String o1, String o2) {
			return o2.compareTo(o1);
		}
	}

	/**
	 * Equal modification times compare as equal, and Collections.sort is stable, so such jars keep
	 * their listed order.
	 */
	private class LibEntryAscCompareWithLMT implements Comparator<File> {
		public int compare(File o1, File o2) {
			return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
		}
	}

	private class LibEntryDescCompareWithLMT implements Comparator<File> {
		public int compare(File o1, File o2) {
			return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
		}
	}
}
