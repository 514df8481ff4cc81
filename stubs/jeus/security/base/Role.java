// Stand-in for the host security service's role of an application policy.
package jeus.security.base;

import java.io.Serializable;

public final class Role implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && name.equals(((Role) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
