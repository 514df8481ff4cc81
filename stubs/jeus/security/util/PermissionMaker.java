// Stand-in for the host security service's factory of management permissions.
package jeus.security.util;

import jeus.security.resource.ResourcePermission;

public final class PermissionMaker {
    private PermissionMaker() {
    }

    public static ResourcePermission makeResourcePermission(String resource, String action) {
        return new ResourcePermission(resource, action);
    }
}
