package jeus.servlet.valve.rewrite;

/**
 * RewirteMap interface for a plug-in implementation of rewriting map
 */
public interface RewriteMap {

    /**
     * set parameters to a rewriting map.
     *
     * @param params parameters
     * @return a string token of parameters
     */
    String setParameters(String params);

    /**
     * lookup a key during rewriting
     *
     * @param key a lookup key
     * @return corresponding string value of the lookup key
     */
    String lookup(String key);
}
