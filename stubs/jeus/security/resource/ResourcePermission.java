// Stand-in for the host security service's permission on a managed resource (name and actions).
package jeus.security.resource;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Implies a permission on the same resource (or below a name ending in "*") with a subset of the actions. */
public final class ResourcePermission extends Permission {
    private static final long serialVersionUID = 1L;
    private final String actions;

    public ResourcePermission(String resource, String actions) {
        super(resource);
        this.actions = actions == null ? "" : actions;
    }

    @Override
    public boolean implies(Permission p) {
        if (!(p instanceof ResourcePermission)) {
            return false;
        }
        String name = getName();
        boolean nameMatches = name.endsWith("*") ? p.getName().startsWith(name.substring(0, name.length() - 1))
                : name.equals(p.getName());
        return nameMatches && actionSet(actions).containsAll(actionSet(p.getActions()));
    }

    private static Set<String> actionSet(String actions) {
        Set<String> set = new HashSet<>(Arrays.asList(actions.split("\\s*,\\s*")));
        set.remove("");
        return set;
    }

    @Override
    public String getActions() {
        return actions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePermission && getName().equals(((ResourcePermission) o).getName())
                && actions.equals(((ResourcePermission) o).actions);
    }

    @Override
    public int hashCode() {
        return getName().hashCode() * 31 + actions.hashCode();
    }
}
