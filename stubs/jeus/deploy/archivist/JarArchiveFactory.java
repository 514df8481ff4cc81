// Stand-in for the host's factory of jar archives.
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;

public final class JarArchiveFactory {
	private JarArchiveFactory() {
	}

	public static InputJarArchive openArchiveStatic(File file) throws IOException {
		return new InputJarArchive(file);
	}
}
