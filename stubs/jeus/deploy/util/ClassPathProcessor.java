// Stand-in for the host's manifest class path handling: adds the archives a jar's Class-Path and Extension-List name.
package jeus.deploy.util;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;

public final class ClassPathProcessor {
	private ClassPathProcessor() {
	}

	/**
	 * Appends each existing entry of its manifest Class-Path (relative to the
	 * archive's directory) not yet in the list, and their own Class-Path in turn. Entries inside
	 * the module root are left out: the module's own locations are already on its class path.
	 */
	public static void processClassPath(AbstractArchive archive, List<AbstractArchive> list, PermissionCollection permissions,
			AbstractArchive moduleRoot) throws IOException {
		Manifest manifest = archive.getManifest();
		String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
		if (classPath == null) {
			return;
		}
		File base = new File(archive.getArchiveUri()).getParentFile();
		for (StringTokenizer st = new StringTokenizer(classPath); st.hasMoreTokens();) {
			File file = new File(base, st.nextToken()).getCanonicalFile();
			String path = file.getPath();
			if (!file.exists() || contains(list, path)
					|| (moduleRoot != null && path.startsWith(new File(moduleRoot.getArchiveUri()).getCanonicalPath() + File.separator))) {
				continue;
			}
			AbstractArchive added = file.isDirectory() ? FileArchiveFactory.openArchiveStatic(file) : JarArchiveFactory.openArchiveStatic(file);
			added.addPermissions(permissions);
			list.add(added);
			processClassPath(added, list, permissions, moduleRoot);
		}
	}

	/** Adds the shared libraries named by the archive's manifest Extension-List; an unknown one is left out. */
	public static void processExtensionList(AbstractArchive archive, List<AbstractArchive> list, PermissionCollection permissions)
			throws IOException {
		Manifest manifest = archive.getManifest();
		String extensions = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.EXTENSION_LIST);
		if (extensions == null) {
			return;
		}
		for (StringTokenizer st = new StringTokenizer(extensions); st.hasMoreTokens();) {
			String name = manifest.getMainAttributes().getValue(st.nextToken() + "-" + Attributes.Name.EXTENSION_NAME);
			if (name == null) {
				continue;
			}
			try {
				for (ClassPathEntry entry : SharedLibraryManager.getInstance()
						.getClassPathEntries(new SharedLibraryRef(name, null, null, false, false, false))) {
					if (!contains(list, new File(entry.getPath()).getCanonicalPath())) {
						AbstractArchive added = entry.openArchive();
						added.addPermissions(permissions);
						list.add(added);
					}
				}
			} catch (LibraryNotFoundException ignored) {
				// an optional package that is not installed
			}
		}
	}

	private static boolean contains(List<AbstractArchive> list, String canonicalPath) throws IOException {
		for (AbstractArchive a : list) {
			if (new File(a.getArchiveUri()).getCanonicalPath().equals(canonicalPath)) {
				return true;
			}
		}
		return false;
	}
}
