// Stand-in for the host's persistence container view of an application class loader.
package jeus.persistence.container;

/** A loader that can give a throw-away loader over the same class path (JPA's getNewTempClassLoader). */
public interface TransformableClassLoader {
    ClassLoader getNewTempClassLoader();
}
