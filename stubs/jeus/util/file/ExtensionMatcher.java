// Stand-in for the host server's path matcher by file name ending.
package jeus.util.file;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class ExtensionMatcher implements PathMatcher {
	private final String extension;

	public ExtensionMatcher(String extension) {
		this.extension = extension;
	}

	@Override
	public boolean matches(Path path) {
		return path.getFileName() != null && path.getFileName().toString().endsWith(extension);
	}
}
