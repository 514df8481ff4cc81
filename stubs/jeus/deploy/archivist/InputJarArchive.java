// Stand-in for the host's archive over a jar, war or zip file, or over one directory inside it.
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class InputJarArchive extends AbstractArchive {
	private final File file;
	private final JarFile jarFile;
	/** Entry name prefix of the directory this archive stands for ("" for the whole jar). */
	private final String prefix;

	public InputJarArchive(File file) throws IOException {
		this(file.getAbsoluteFile(), new JarFile(file), "");
	}

	private InputJarArchive(File file, JarFile jarFile, String prefix) {
		this.file = file;
		this.jarFile = jarFile;
		this.prefix = prefix;
	}

	public JarFile getJarFile() {
		return jarFile;
	}

	@Override
	public String getArchiveUri() {
		return prefix.isEmpty() ? file.getPath() : file.getPath() + "!/" + prefix;
	}

	@Override
	public URL getURL() throws MalformedURLException {
		return prefix.isEmpty() ? file.toURI().toURL() : new URL("jar:" + file.toURI() + "!/" + prefix);
	}

	@Override
	public boolean contains(String name) {
		String full = prefix + name;
		if (jarFile.getEntry(full) != null) {
			return true;
		}
		String dir = full.endsWith("/") ? full : full + "/";
		for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
			if (e.nextElement().getName().startsWith(dir)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Enumeration<String> entries() {
		List<String> names = new ArrayList<>();
		for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
				names.add(entry.getName().substring(prefix.length()));
			}
		}
		return Collections.enumeration(names);
	}

	@Override
	public InputStream getEntry(String name) throws IOException {
		JarEntry entry = jarFile.getJarEntry(prefix + name);
		return entry == null || entry.isDirectory() ? null : jarFile.getInputStream(entry);
	}

	@Override
	public URL getEntryURL(String name) {
		if (jarFile.getEntry(prefix + name) == null) {
			return null;
		}
		try {
			return new URL("jar:" + file.toURI() + "!/" + prefix + name);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** A nested jar is copied out to a temporary file; a directory is a view on this jar. */
	@Override
	public AbstractArchive getEmbeddedArchive(String name) throws IOException {
		JarEntry entry = jarFile.getJarEntry(prefix + name);
		if (entry != null && !entry.isDirectory()) {
			File copy = File.createTempFile("nested", "-" + new File(name).getName());
			copy.deleteOnExit();
			try (InputStream in = jarFile.getInputStream(entry)) {
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return new InputJarArchive(copy);
		}
		return new InputJarArchive(file, jarFile, prefix + (name.endsWith("/") ? name : name + "/"));
	}

	@Override
	public Manifest getManifest() throws IOException {
		return prefix.isEmpty() ? jarFile.getManifest() : null;
	}

	/** Closing the whole jar closes its file; a directory view leaves it open. */
	@Override
	public void close() throws IOException {
		if (prefix.isEmpty()) {
			jarFile.close();
		}
	}
}
