// Stand-in for the host server's file name helpers.
package jeus.util.file;

public final class FileNameUtils {
	private FileNameUtils() {
	}

	/** The last segment of a path with '/' or '\\' separators ("a/b/c.jar" gives "c.jar"). */
	public static String getFileNameFromPath(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (i == path.length() - 1 && i > 0) {
			return getFileNameFromPath(path.substring(0, i));
		}
		return path.substring(i + 1);
	}

	/** The folder name an archive is extracted to: its dots become '_' ("c.jar" gives "c_jar"). */
	public static String getExtractDirName(String fileName) {
		return fileName.replace('.', '_');
	}

	/** Replaces every char that is not safe in a file name on all systems with '_'. */
	public static String makeFriendlyFileName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
