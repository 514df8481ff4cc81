// Stand-in for the host server's file tree helpers: copying by matcher and removing a tree.
package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
	private FileUtils() {
	}

	/** Copies every file under source that the matcher accepts to the same place under target, keeping its time. */
	public static void copy(Path source, Path target, PathMatcher matcher, CopyOption... options) throws IOException {
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				if (matcher == null || matcher.matches(file)) {
					Path to = target.resolve(source.relativize(file).toString());
					Files.createDirectories(to.getParent());
					Files.copy(file, to, options);
					Files.setLastModifiedTime(to, attrs.lastModifiedTime());
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Deletes a file or a whole tree. Returns the paths that could not be deleted (empty when all
	 * went); an IOException is thrown only when the tree cannot be walked.
	 */
	public static List<Path> remove(File file) throws IOException {
		List<Path> failed = new ArrayList<>();
		Path root = file.toPath();
		if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return failed;
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
				delete(f);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) {
				delete(dir);
				return FileVisitResult.CONTINUE;
			}

			private void delete(Path p) {
				try {
					Files.delete(p);
				} catch (IOException e) {
					failed.add(p);
				}
			}
		});
		return failed;
	}
}
