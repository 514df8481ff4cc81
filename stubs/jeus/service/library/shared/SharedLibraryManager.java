// Stand-in for the host's shared library service: a registry of libraries by name, in which the start installs none.
package jeus.service.library.shared;

import java.io.File;
import java.security.PermissionCollection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.deploy.archivist.AbstractArchive;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;

public class SharedLibraryManager {
	private static final SharedLibraryManager INSTANCE = new SharedLibraryManager();

	private final Map<String, List<ClassPathEntry>> libraries = new ConcurrentHashMap<>();

	public static SharedLibraryManager getInstance() {
		return INSTANCE;
	}

	/** Drops installed libraries whose files are gone. */
	public void refresh() {
		libraries.values().removeIf(entries -> entries.stream().anyMatch(e -> !new File(e.getPath()).exists()));
	}

	public List<ClassPathEntry> getClassPathEntries(LibraryRef ref) throws LibraryNotFoundException {
		List<ClassPathEntry> entries = libraries.get(ref.getLibraryName());
		if (entries == null) {
			throw new LibraryNotFoundException(ref.getLibraryName());
		}
		return entries;
	}

	/** Adds the bean validation library to a module's class path when one is installed under "hibernate-validator". */
	public void addHibernateValidatorToClassPathList(List<AbstractArchive> archives, PermissionCollection permissions)
			throws java.io.IOException {
		List<ClassPathEntry> entries = libraries.get("hibernate-validator");
		if (entries != null) {
			for (ClassPathEntry entry : entries) {
				AbstractArchive archive = entry.openArchive();
				archive.addPermissions(permissions);
				archives.add(archive);
			}
		}
	}
}
