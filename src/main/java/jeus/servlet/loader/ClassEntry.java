package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.nio.file.Files;

/**
 * A class a context loader defined from a class file on disk, with the file's modification time
 * when it was loaded, so a changed class can be found and reloaded.
 */
public class ClassEntry {
	private final String className;
	private final File classFile;
	private long lastModified;
	private long previousModified;

	public ClassEntry(String className, File classFile) {
		this.className = className;
		this.classFile = classFile;
		this.lastModified = classFile.lastModified();
		this.previousModified = lastModified;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * True when the class file changed (or disappeared) since the last check. The new time is
	 * taken as the current one, so one change is reported once, unless restoreModifiedTime undoes
	 * it.
	 */
	public boolean modified() {
		long current = classFile.lastModified();
		if (current != lastModified) {
			previousModified = lastModified;
			lastModified = current;
			return true;
		}
		return false;
	}

	/**
	 * Takes back the time taken by the last modified() call, after a reload failed, so the change
	 * is reported again.
	 */
	public void restoreModifiedTime() {
		lastModified = previousModified;
	}

	/**
	 * The new definition of the loaded class, read from the changed class file, for redefinition
	 * through JVM hot swap.
	 */
	public ClassDefinition makeClassDefinition(Class<?> clazz) throws IOException {
		return new ClassDefinition(clazz, Files.readAllBytes(classFile.toPath()));
	}

	@Override
	public String toString() {
		return className + "(" + classFile + ")";
	}
}
