// Stand-in for the host's class path entry of a library: a jar or a directory.
package jeus.service.library;

import java.io.File;
import java.io.IOException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;

public class ClassPathEntry {
	private final File file;

	public ClassPathEntry(File file) {
		this.file = file.getAbsoluteFile();
	}

	public String getPath() {
		return file.getPath();
	}

	public AbstractArchive openArchive() throws IOException {
		return file.isDirectory() ? FileArchiveFactory.openArchiveStatic(file) : JarArchiveFactory.openArchiveStatic(file);
	}

	@Override
	public String toString() {
		return getPath();
	}
}
