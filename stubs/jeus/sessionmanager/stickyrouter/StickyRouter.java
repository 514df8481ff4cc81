// Stand-in for the host session manager's sticky router: a router whose suffix is a dot and an encoded routing name, appended to session ids.
package jeus.sessionmanager.stickyrouter;

import jeus.sessionmanager.Router;

public abstract class StickyRouter implements Router {
    /** The id without any routing suffix (the part before the first dot), followed by the suffix. */
    protected String augment(String id, String suffix) {
        if (id == null) {
            return null;
        }
        int dot = id.indexOf('.');
        return (dot < 0 ? id : id.substring(0, dot)) + (suffix == null ? "" : suffix);
    }

    public abstract String encodeSticky(String source);

    public abstract String decodeSticky(String encoded);
}
