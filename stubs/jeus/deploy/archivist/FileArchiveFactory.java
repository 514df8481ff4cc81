// Stand-in for the host's factory of directory archives.
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileArchiveFactory {
	private FileArchiveFactory() {
	}

	/** Opens an existing directory. */
	public static FileArchive openArchiveStatic(String path) throws IOException {
		return openArchiveStatic(new File(path));
	}

	public static FileArchive openArchiveStatic(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new FileNotFoundException(directory.getPath());
		}
		return new FileArchive(directory);
	}

	/** Opens a directory, making it first if it is not there. */
	public static FileArchive createArchiveStatic(String path) throws IOException {
		File directory = new File(path);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + path);
		}
		return new FileArchive(directory);
	}
}
