// Stand-in for the host's naming environment error: one name defined twice.
package jeus.container.namingenv;

public class DuplicateEntryException extends Exception {
    public DuplicateEntryException(String name) {
        super(name);
    }
}
