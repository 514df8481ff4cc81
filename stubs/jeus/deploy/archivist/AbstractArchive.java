// Stand-in for the host's deployment archive: named entries (paths with '/') of a directory or a jar, with their streams and URLs.
package jeus.deploy.archivist;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.jar.Manifest;

public abstract class AbstractArchive {
	private final Permissions permissions = new Permissions();

	/** Absolute path of the directory or file. */
	public abstract String getArchiveUri();

	/** URL of the whole archive, as a class path entry. */
	public abstract URL getURL() throws IOException;

	/** Whether a file or directory of that name is in the archive. */
	public abstract boolean contains(String name);

	/** Names of all files in the archive, recursively. */
	public abstract Enumeration<String> entries();

	/** Stream of the named file, or null when there is none. */
	public abstract InputStream getEntry(String name) throws IOException;

	/** URL of the named file, or null when there is none. */
	public abstract URL getEntryURL(String name) throws IOException;

	/** The named directory or nested jar as an archive of its own. */
	public abstract AbstractArchive getEmbeddedArchive(String name) throws IOException;

	/** The archive's META-INF/MANIFEST.MF, or null. */
	public abstract Manifest getManifest() throws IOException;

	public void close() throws IOException {
	}

	/** Grants the given permissions to code loaded from this archive. */
	public void addPermissions(PermissionCollection collection) {
		if (collection != null) {
			synchronized (permissions) {
				for (java.util.Enumeration<java.security.Permission> e = collection.elements(); e.hasMoreElements();) {
					permissions.add(e.nextElement());
				}
			}
		}
	}

	public PermissionCollection getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return getArchiveUri();
	}
}
