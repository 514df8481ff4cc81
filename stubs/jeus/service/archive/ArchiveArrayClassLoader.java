// Stand-in for the host's module class loader: a URLClassLoader-style loader over an ordered array of deployment archives.
package jeus.service.archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.management.j2ee.DeploymentContext;

public class ArchiveArrayClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	protected final String loaderName;
	protected volatile AbstractArchive[] archives;
	/** Search the own archives before the parent (subject to filterByPackage). */
	protected final boolean findMyselfFirst;
	/** The application shares its classes with other applications of the same class loading mode. */
	protected final boolean findClassInSharedClassLoaders;
	protected final DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus;
	private final boolean useArchivePermissions;
	private final boolean closeArchivesOnClear;
	private final Map<AbstractArchive, ProtectionDomain> domains = new ConcurrentHashMap<>();

	/**
	 * @param useArchivePermissions define classes with the permissions given to their archive
	 * @param closeArchivesOnClear clear() closes the archives as well as dropping them
	 */
	public ArchiveArrayClassLoader(String loaderName, AbstractArchive[] archives, ClassLoader parent,
			boolean useArchivePermissions, boolean findMyselfFirst, boolean findClassInSharedClassLoaders,
			DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus, boolean closeArchivesOnClear) {
		super(new URL[0], parent);
		this.loaderName = loaderName;
		this.archives = archives.clone();
		this.useArchivePermissions = useArchivePermissions;
		this.findMyselfFirst = findMyselfFirst;
		this.findClassInSharedClassLoaders = findClassInSharedClassLoaders;
		this.gracefulRedeploymentStatus = gracefulRedeploymentStatus;
		this.closeArchivesOnClear = closeArchivesOnClear;
	}

	/** Whether a class (or resource) of that name is searched in the own archives first. */
	protected boolean filterByPackage(String className) {
		return findMyselfFirst;
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			boolean localFirst = !name.startsWith("java.") && filterByPackage(name);
			if (c == null && localFirst) {
				c = findLocalClass(name);
			}
			if (c == null) {
				try {
					c = getParent() != null ? getParent().loadClass(name) : Class.forName(name, false, null);
				} catch (ClassNotFoundException e) {
					c = localFirst ? null : findLocalClass(name);
				}
			}
			if (c == null) {
				throw new ClassNotFoundException(name);
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> c = findLocalClass(name);
		if (c == null) {
			throw new ClassNotFoundException(name);
		}
		return c;
	}

	private Class<?> findLocalClass(String name) {
		for (AbstractArchive archive : archives) {
			Class<?> c = findClass0(name, archive);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Defines the class from the given archive, or returns null when the archive does not hold it. */
	protected Class findClass0(String name, AbstractArchive archive) {
		byte[] bytes;
		try (InputStream in = archive.getEntry(name.replace('.', '/') + ".class")) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			bytes = out.toByteArray();
		} catch (IOException e) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
			try {
				definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
			} catch (IllegalArgumentException alreadyDefined) {
			}
		}
		return defineClass(name, bytes, 0, bytes.length, domain(archive));
	}

	private ProtectionDomain domain(AbstractArchive archive) {
		return domains.computeIfAbsent(archive, a -> {
			URL url;
			try {
				url = a.getURL();
			} catch (IOException e) {
				url = null;
			}
			return new ProtectionDomain(new CodeSource(url, (Certificate[]) null),
					useArchivePermissions ? a.getPermissions() : null, this, null);
		});
	}

	@Override
	public URL getResource(String name) {
		if (findMyselfFirst && filterByPackage(name.replace('/', '.'))) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
		return super.getResource(name);
	}

	@Override
	public URL findResource(String name) {
		String entry = name.startsWith("/") ? name.substring(1) : name;
		try {
			for (AbstractArchive archive : archives) {
				URL url = archive.getEntryURL(entry);
				if (url != null) {
					return url;
				}
			}
		} catch (IOException e) {
			// an entry that cannot be named by a URL is not found
		}
		return null;
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		String entry = name.startsWith("/") ? name.substring(1) : name;
		List<URL> urls = new ArrayList<>();
		for (AbstractArchive archive : archives) {
			URL url = archive.getEntryURL(entry);
			if (url != null) {
				urls.add(url);
			}
		}
		return Collections.enumeration(urls);
	}

	/** Appends a directory or jar given by a file URL to the archives searched. */
	public void addNewArchive(URL url) throws IOException {
		File file;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException(url.toString(), e);
		}
		AbstractArchive archive = file.isDirectory() ? FileArchiveFactory.openArchiveStatic(file)
				: JarArchiveFactory.openArchiveStatic(file);
		synchronized (this) {
			AbstractArchive[] grown = java.util.Arrays.copyOf(archives, archives.length + 1);
			grown[archives.length] = archive;
			archives = grown;
		}
	}

	public URL[] getClassPathAsUrl() {
		List<URL> urls = new ArrayList<>();
		for (AbstractArchive archive : archives) {
			try {
				urls.add(archive.getURL());
			} catch (IOException ignored) {
			}
		}
		return urls.toArray(new URL[0]);
	}

	@Override
	public URL[] getURLs() {
		return getClassPathAsUrl();
	}

	/** The file paths of the archives, each followed by the path separator (a compiler's class path). */
	public String getGatheredClassPath() {
		StringBuilder path = new StringBuilder();
		for (URL url : getClassPathAsUrl()) {
			String spec = url.toString();
			if (spec.startsWith("jar:")) {
				spec = spec.substring(4, spec.contains("!/") ? spec.indexOf("!/") : spec.length());
			}
			try {
				path.append(new File(new java.net.URI(spec)).getPath()).append(File.pathSeparator);
			} catch (URISyntaxException | IllegalArgumentException ignored) {
				// not a local file
			}
		}
		return path.toString();
	}

	/** The class path of the shared libraries the application refers to: none are registered here. */
	public String getClassPathOfDependentLibraries() {
		return "";
	}

	/** Gets a loader made to look classes up without keeping them (e.g. for bytecode transformers) ready. */
	protected ClassLoader initNewTempClassLoader(ArchiveArrayClassLoader tempLoader) {
		return tempLoader;
	}

	public DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS getGracefulRedeploymentStatus() {
		return gracefulRedeploymentStatus;
	}

	/** Drops the archives, closing them if this loader was made to. */
	public void clear() {
		AbstractArchive[] old;
		synchronized (this) {
			old = archives;
			archives = new AbstractArchive[0];
		}
		domains.clear();
		if (closeArchivesOnClear) {
			for (AbstractArchive archive : old) {
				try {
					archive.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + loaderName + "]";
	}
}
