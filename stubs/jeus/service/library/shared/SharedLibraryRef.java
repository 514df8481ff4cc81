// Stand-in for the host's reference to a shared library installed on the server.
package jeus.service.library.shared;

import jeus.service.library.LibraryRef;
import jeus.xml.binding.jeusDD.LibraryRefType;

public class SharedLibraryRef implements LibraryRef {
	private final String libraryName;
	private final String specificationVersion;
	private final String implementationVersion;
	private final boolean exactSpecificationVersion;
	private final boolean exactImplementationVersion;
	private final boolean optional;

	public SharedLibraryRef(String libraryName, String specificationVersion, String implementationVersion,
			boolean exactSpecificationVersion, boolean exactImplementationVersion, boolean optional) {
		this.libraryName = libraryName;
		this.specificationVersion = specificationVersion;
		this.implementationVersion = implementationVersion;
		this.exactSpecificationVersion = exactSpecificationVersion;
		this.exactImplementationVersion = exactImplementationVersion;
		this.optional = optional;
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

	public boolean isExactSpecificationVersion() {
		return exactSpecificationVersion;
	}

	public boolean isExactImplementationVersion() {
		return exactImplementationVersion;
	}

	public boolean isOptional() {
		return optional;
	}

	@Override
	public String toString() {
		return libraryName + (specificationVersion == null ? "" : "/" + specificationVersion)
				+ (implementationVersion == null ? "" : "/" + implementationVersion);
	}
}
