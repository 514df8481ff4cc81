// Stand-in for the host security service's entry point: the per-thread subject stack and the permission checks.
package jeus.security.base;

import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import jeus.security.resource.ResourcePermission;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.spi.SecurityInstaller;

/**
 * Each thread has a stack of subjects; the top one is the current subject. Web permissions are
 * decided from the policy table registered for a policy id and the roles that the users file
 * gives the current subject's principal. Management (resource) permissions are held by the code
 * subject and by threads on which no user is signed in (in-process callers).
 */
public final class SecurityCommonService {
    private static final ThreadLocal<Deque<Subject>> subjects = ThreadLocal.withInitial(ArrayDeque::new);

    static {
        SecurityInstaller.install();
    }

    private SecurityCommonService() {
    }

    public static Subject getCurrentSubject() {
        return subjects.get().peek();
    }

    public static boolean isAnonymousSubject() {
        return getCurrentSubject() == null;
    }

    /** Makes the subject the current one; logout() gives back the previous one. */
    public static void assotiateSubjectWithThread(Subject subject) {
        subjects.get().push(subject);
    }

    public static void loginCodeSubject() throws SecurityException, ServiceException {
        loginDefault(new CodeSubject());
    }

    public static void loginDefault(CodeSubject codeSubject) throws SecurityException, ServiceException {
        assotiateSubjectWithThread(codeSubject);
    }

    public static void loginCodeSubjectWithRuntimeException() {
        assotiateSubjectWithThread(new CodeSubject());
    }

    public static void logout() throws SecurityException, ServiceException {
        subjects.get().poll();
    }

    public static void logoutWithRuntimeException() {
        subjects.get().poll();
    }

    public static void clearSubjectStack() {
        subjects.remove();
    }

    /**
     * Grants the permission to the current subject or throws SecurityException. Order: excluded,
     * then unchecked, then the subject's roles. Every web module registers a table when it
     * starts, so a policy id without one grants nothing.
     */
    public static void checkPermission(String policyId, Permission permission) throws ServiceException, SecurityException {
        PermissionMap map = policyId == null ? null : AuthorizationRepositoryService.getPermissionMap(policyId);
        if (map == null || map.isExcluded(permission)
                || !(map.isUnchecked(permission) || map.isGranted(getRoles(getCurrentSubject(), map), permission))) {
            throw new SecurityException(String.valueOf(permission));
        }
    }

    /** For management permissions: held by the code subject and by threads with no signed-in user. */
    public static void checkPermissionWithRuntimeException(Permission permission) {
        Subject subject = getCurrentSubject();
        if (subject == null || subject instanceof CodeSubject) {
            if (permission instanceof ResourcePermission) {
                return;
            }
        }
        throw new java.lang.SecurityException(String.valueOf(permission));
    }

    /** The subject's roles, plus "**" (any authenticated user) unless the application declares it. */
    private static Set<String> getRoles(Subject subject, PermissionMap map) {
        Set<String> roles = new HashSet<>();
        if (subject == null || subject instanceof CodeSubject) {
            return roles;
        }
        roles.addAll(subject.getRoles());
        if (!map.getDeclaredRoles().contains("**")) {
            roles.add("**");
        }
        return roles;
    }
}
