/*
 * Names the path an executor serves; an empty path becomes "/", and the hash derives from the
 * path.
 */
package jeus.servlet.executor;

public class Rule implements Case {
    private final String path;

    public Rule(String path) {
        if (path.isEmpty())
            this.path = "/";
        else
            this.path = path;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
