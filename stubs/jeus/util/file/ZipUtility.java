// Stand-in for the host server's zip helpers: extracting an archive (a .war, a jar) into a folder.
package jeus.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtility {
	private ZipUtility() {
	}

	public static void expressZipFile(File zip, File targetDir) throws IOException {
		expressZipFile(zip, targetDir, null);
	}

	/**
	 * Extracts the entries whose relative path (as a File) the filter accepts, or all of them when
	 * the filter is null. An entry that would land outside targetDir is refused.
	 */
	public static void expressZipFile(File zip, File targetDir, FileFilter filter) throws IOException {
		Path root = targetDir.toPath().toAbsolutePath().normalize();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				String name = entry.getName();
				if (filter != null && !filter.accept(new File(name))) {
					continue;
				}
				Path to = root.resolve(name).normalize();
				if (!to.startsWith(root)) {
					throw new IOException("entry outside the target folder: " + name);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(to);
					continue;
				}
				Files.createDirectories(to.getParent());
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
				}
				if (entry.getTime() > 0) {
					to.toFile().setLastModified(entry.getTime());
				}
			}
		}
	}
}
