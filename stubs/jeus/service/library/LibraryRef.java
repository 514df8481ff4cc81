// Stand-in for the host's reference from a module to a library it needs.
package jeus.service.library;

public interface LibraryRef {
	String getLibraryName();

	/** Wanted specification version, or null for any. */
	String getSpecificationVersion();

	/** Wanted implementation version, or null for any. */
	String getImplementationVersion();
}
