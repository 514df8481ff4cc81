/*
 * Listener settings that add an access-control switch and a list of allowed server addresses to
 * the inherited connection settings. The list is filled through addAllowedServer and exposed only
 * as a read-only view.
 */
package jeus.servlet.descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListenerDescriptor extends ConnectionDescriptor {
    private boolean accessControlEnabled;
    private final List<String> allowedServers = new ArrayList<String>();
    public void setAccessControlEnabled(boolean b) {
        accessControlEnabled = b;
    }
    public boolean isAccessControlEnabled() {
        return accessControlEnabled;
    }

    public void addAllowedServer(String addr) {
        // Null and the all-wildcard pattern are dropped; duplicates are kept in insertion order.
        if (addr != null && !"*.*.*.*".equals(addr)) {
            allowedServers.add(addr);
        }
    }

    public Collection<String> getAllowedServers() {
        // Read-only view of the live list, so later additions show through it.
        return Collections.unmodifiableCollection(allowedServers);
    }
}
