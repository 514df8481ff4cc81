// Stand-in for the host's archive over a directory on disk.
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

public class FileArchive extends AbstractArchive {
	private final File directory;

	public FileArchive(String path) {
		this(new File(path));
	}

	public FileArchive(File directory) {
		this.directory = directory.getAbsoluteFile();
	}

	public File getFile() {
		return directory;
	}

	/** The named file or directory of the archive, or null when there is none. */
	public File getFile(String name) {
		File f = new File(directory, name);
		return f.exists() ? f : null;
	}

	@Override
	public String getArchiveUri() {
		return directory.getPath();
	}

	@Override
	public URL getURL() throws MalformedURLException {
		return directory.toURI().toURL();
	}

	@Override
	public boolean contains(String name) {
		return new File(directory, name).exists();
	}

	@Override
	public Enumeration<String> entries() {
		List<String> names = new ArrayList<>();
		collect(directory, "", names);
		return Collections.enumeration(names);
	}

	private static void collect(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", names);
			} else {
				names.add(prefix + f.getName());
			}
		}
	}

	@Override
	public InputStream getEntry(String name) throws IOException {
		File f = new File(directory, name);
		return f.isFile() ? new FileInputStream(f) : null;
	}

	@Override
	public URL getEntryURL(String name) throws IOException {
		File f = new File(directory, name);
		return f.exists() ? f.toURI().toURL() : null;
	}

	/** A nested file opens as a jar; anything else as a directory, which may not exist yet. */
	@Override
	public AbstractArchive getEmbeddedArchive(String name) throws IOException {
		File f = new File(directory, name);
		return f.isFile() ? new InputJarArchive(f) : new FileArchive(f);
	}

	@Override
	public Manifest getManifest() throws IOException {
		File f = new File(directory, "META-INF/MANIFEST.MF");
		if (!f.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(f)) {
			return new Manifest(in);
		}
	}
}
