// Stand-in for the host's failure to find a referenced library.
package jeus.service.library;

public class LibraryNotFoundException extends Exception {
	public LibraryNotFoundException(String libraryName) {
		super(libraryName);
	}
}
