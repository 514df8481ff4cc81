// Stand-in for the host's reference to a shared library installed on the server.
package jeus.service.library.shared;

import jeus.service.library.LibraryRef;
import jeus.xml.binding.jeusDD.LibraryRefType;

public class SharedLibraryRef implements LibraryRef {
	private final String libraryName;
	private final String specificationVersion;
	private final String implementationVersion;

	public SharedLibraryRef(String libraryName, String specificationVersion, String implementationVersion,
			boolean exactSpecificationVersion, boolean exactImplementationVersion, boolean optional) {
		// The three boolean flags are ignored in this stub; only the name and the two versions are
		// kept, and the stub's SharedLibraryManager looks libraries up by name alone.
		this.libraryName = libraryName;
		this.specificationVersion = specificationVersion;
		this.implementationVersion = implementationVersion;
	}

	/** A reference declared in the vendor web descriptor. */
	public SharedLibraryRef(LibraryRefType type) {
		this(type.getLibraryName(), type.getSpecificationVersion(), type.getImplementationVersion(), false, false, false);
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getSpecificationVersion() {
		return specificationVersion;
	}

	public String getImplementationVersion() {
		return implementationVersion;
	}

	@Override
	public String toString() {
		return libraryName + (specificationVersion == null ? "" : "/" + specificationVersion)
				+ (implementationVersion == null ? "" : "/" + implementationVersion);
	}
}
