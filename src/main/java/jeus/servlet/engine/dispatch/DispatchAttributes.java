/*
 * Holds the fixed sets of standard include, forward and async path attribute names, six each,
 * together with their union. The dispatch wrappers use these sets to decide which attributes they
 * keep for themselves instead of passing them to the wrapped request. The sets are filled once in
 * the static initializer and only read afterwards. They are plain mutable HashSets, so adding to
 * them elsewhere would change every wrapper's behaviour.
 */
package jeus.servlet.engine.dispatch;

import java.util.HashSet;
import java.util.Set;

class DispatchAttributes {
    static final Set<String> allSpecialAttributeNames;
    static final Set<String> includeAttributeNames;
    static final Set<String> forwardAttributeNames;
    static final Set<String> asyncAttributeNames;

    static {
        allSpecialAttributeNames = new HashSet<String>();
        includeAttributeNames = new HashSet<String>();
        forwardAttributeNames = new HashSet<String>();
        asyncAttributeNames = new HashSet<String>();

        includeAttributeNames.add("javax.servlet.include.request_uri");
        includeAttributeNames.add("javax.servlet.include.context_path");
        includeAttributeNames.add("javax.servlet.include.servlet_path");
        includeAttributeNames.add("javax.servlet.include.path_info");
        includeAttributeNames.add("javax.servlet.include.query_string");
        includeAttributeNames.add("javax.servlet.include.mapping");

        forwardAttributeNames.add("javax.servlet.forward.request_uri");
        forwardAttributeNames.add("javax.servlet.forward.context_path");
        forwardAttributeNames.add("javax.servlet.forward.servlet_path");
        forwardAttributeNames.add("javax.servlet.forward.path_info");
        forwardAttributeNames.add("javax.servlet.forward.query_string");
        forwardAttributeNames.add("javax.servlet.forward.mapping");

        asyncAttributeNames.add("javax.servlet.async.request_uri");
        asyncAttributeNames.add("javax.servlet.async.context_path");
        asyncAttributeNames.add("javax.servlet.async.servlet_path");
        asyncAttributeNames.add("javax.servlet.async.path_info");
        asyncAttributeNames.add("javax.servlet.async.query_string");
        asyncAttributeNames.add("javax.servlet.async.mapping");
        
        // The union must be filled after the three sets, because addAll copies their contents at
        // that moment.
        allSpecialAttributeNames.addAll(includeAttributeNames);
        allSpecialAttributeNames.addAll(forwardAttributeNames);
        allSpecialAttributeNames.addAll(asyncAttributeNames);
    }

    /**
     * True for exactly the eighteen names; any other name, including the engine dispatcher names,
     * returns false.
     */
    static boolean isSpecial(String name) {
        return allSpecialAttributeNames.contains(name);
    }
}
