// Part of the stand-in for the host security service's web container security: turns a web module's security constraints into JACC permissions (excluded, unchecked, per role).
package jeus.security.container.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity.EmptyRoleSemantic;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;

import jeus.security.base.PermissionMap;

/**
 * Each URL pattern is qualified by the patterns that take precedence over it (JACC rules), so
 * that the permissions of the best-matching pattern alone decide a request. For each pattern and
 * HTTP method the applicable constraints combine: excluded if one excludes, unchecked if one has
 * no auth-constraint, otherwise the union of roles; a transport guarantee holds only if every
 * applicable constraint asks for one.
 */
final class WebPolicyTranslator {
    /** One web-resource-collection with its security-constraint's auth and user data parts. */
    static final class Constraint {
        final Collection<String> patterns;
        final Set<String> methods;      // null: not limited by http-method
        final Set<String> omissions;    // null: no http-method-omission
        final Collection<String> roles; // null: no auth-constraint; empty: excluded
        final boolean confidential;

        Constraint(Collection<String> patterns, Collection<String> methods, Collection<String> omissions,
                   Collection<String> roles, boolean confidential) {
            this.patterns = patterns;
            this.methods = methods == null || methods.isEmpty() ? null : new HashSet<>(methods);
            this.omissions = omissions == null || omissions.isEmpty() ? null : new HashSet<>(omissions);
            this.roles = roles;
            this.confidential = confidential;
        }

        boolean appliesTo(String method) {
            return methods != null ? methods.contains(method) : omissions == null || !omissions.contains(method);
        }
    }

    private WebPolicyTranslator() {
    }

    /** The constraints of a programmatic or annotated servlet security element for one pattern. */
    static void addElement(List<Constraint> out, String pattern, ServletSecurityElement element) {
        List<String> patterns = Arrays.asList(pattern);
        for (HttpMethodConstraintElement m : element.getHttpMethodConstraints()) {
            out.add(toConstraint(patterns, Arrays.asList(m.getMethodName()), null, m));
        }
        HttpConstraintElement all = element;
        boolean permitsAll = all.getEmptyRoleSemantic() == EmptyRoleSemantic.PERMIT && all.getRolesAllowed().length == 0
                && all.getTransportGuarantee() == TransportGuarantee.NONE;
        if (!permitsAll) {
            out.add(toConstraint(patterns, null, element.getMethodNames(), all));
        }
    }

    private static Constraint toConstraint(List<String> patterns, Collection<String> methods, Collection<String> omissions,
                                           HttpConstraintElement e) {
        Collection<String> roles;
        if (e.getEmptyRoleSemantic() == EmptyRoleSemantic.DENY) {
            roles = new ArrayList<>();
        } else {
            roles = e.getRolesAllowed().length == 0 ? null : Arrays.asList(e.getRolesAllowed());
        }
        return new Constraint(patterns, methods, omissions, roles, e.getTransportGuarantee() == TransportGuarantee.CONFIDENTIAL);
    }

    static void translate(List<Constraint> constraints, Set<String> declaredRoles, boolean denyUncovered, PermissionMap map) {
        Set<String> patterns = new LinkedHashSet<>();
        for (Constraint c : constraints) {
            patterns.addAll(c.patterns);
        }
        for (String pattern : patterns) {
            List<Constraint> applicable = new ArrayList<>();
            Set<String> named = new TreeSet<>();
            for (Constraint c : constraints) {
                if (c.patterns.contains(pattern)) {
                    applicable.add(c);
                    if (c.methods != null) {
                        named.addAll(c.methods);
                    }
                    if (c.omissions != null) {
                        named.addAll(c.omissions);
                    }
                }
            }
            // outcome key -> methods with that outcome; the null method stands for all other methods
            Map<String, List<String>> groups = new LinkedHashMap<>();
            for (String method : named) {
                groups.computeIfAbsent(outcome(applicable, method, declaredRoles, denyUncovered), k -> new ArrayList<>()).add(method);
            }
            groups.computeIfAbsent(outcome(applicable, null, declaredRoles, denyUncovered), k -> new ArrayList<>()).add(null);
            String qualified = qualify(pattern, patterns);
            for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                List<String> methods = group.getValue();
                List<String> listed = new ArrayList<>(methods);
                listed.remove(null);
                String actions;
                if (methods.contains(null)) {
                    // all methods but the named ones that lie in another group
                    Set<String> others = new TreeSet<>(named);
                    others.removeAll(listed);
                    actions = others.isEmpty() ? null : "!" + String.join(",", others);
                } else {
                    actions = String.join(",", listed);
                }
                emit(map, qualified, actions, group.getKey());
            }
        }
        if (!patterns.contains("/")) {
            String qualified = qualify("/", patterns);
            map.addUnchecked(new WebResourcePermission(qualified, (String) null));
            map.addUnchecked(new WebUserDataPermission(qualified, (String) null));
        }
    }

    /** "X" excluded, "U" or "R" (roles follow) unchecked or role-bound, then ":C" for confidential transport. */
    private static String outcome(List<Constraint> constraints, String method, Set<String> declaredRoles, boolean denyUncovered) {
        boolean any = false;
        boolean unchecked = false;
        boolean confidential = true;
        Set<String> roles = new TreeSet<>();
        for (Constraint c : constraints) {
            if (method == null ? c.methods != null : !c.appliesTo(method)) {
                continue;
            }
            any = true;
            if (c.roles != null && c.roles.isEmpty()) {
                return "X";
            }
            if (c.roles == null) {
                unchecked = true;
            } else {
                for (String role : c.roles) {
                    if ("*".equals(role)) {
                        roles.addAll(declaredRoles);
                    } else {
                        roles.add(role);
                    }
                }
            }
            confidential &= c.confidential;
        }
        if (!any) {
            return denyUncovered ? "X" : "U";
        }
        return (unchecked ? "U" : "R" + String.join(",", roles)) + (confidential ? ":C" : "");
    }

    private static void emit(PermissionMap map, String qualified, String actions, String outcome) {
        if (outcome.equals("X")) {
            map.addExcluded(new WebResourcePermission(qualified, actions));
            map.addExcluded(new WebUserDataPermission(qualified, actions));
            return;
        }
        boolean confidential = outcome.endsWith(":C");
        String auth = confidential ? outcome.substring(0, outcome.length() - 2) : outcome;
        WebResourcePermission resource = new WebResourcePermission(qualified, actions);
        if (auth.equals("U")) {
            map.addUnchecked(resource);
        } else if (auth.length() > 1) {
            for (String role : auth.substring(1).split(",")) {
                map.addRolePermission(role, resource);
            }
        }
        String dataActions = confidential ? (actions == null ? "" : actions) + ":CONFIDENTIAL" : actions;
        map.addUnchecked(new WebUserDataPermission(qualified, dataActions));
    }

    /** The pattern followed by ":"-separated patterns that take precedence over it. */
    private static String qualify(String pattern, Set<String> all) {
        StringBuilder qualified = new StringBuilder(pattern);
        boolean prefix = pattern.endsWith("/*");
        boolean extension = pattern.startsWith("*.");
        boolean isDefault = pattern.equals("/");
        if (!prefix && !extension && !isDefault) {
            return pattern;
        }
        for (String other : all) {
            if (other.equals(pattern) || other.isEmpty() || other.equals("/")) {
                continue;
            }
            boolean otherPrefix = other.endsWith("/*");
            boolean otherExact = !otherPrefix && !other.startsWith("*.");
            boolean qualifies;
            if (isDefault) {
                qualifies = true;
            } else if (prefix) {
                String base = pattern.substring(0, pattern.length() - 2);
                String otherPath = otherPrefix ? other.substring(0, other.length() - 2) : other;
                qualifies = (otherPrefix || otherExact) && (otherPath.equals(base) || otherPath.startsWith(base + "/"));
            } else {
                qualifies = otherPrefix || (otherExact && other.endsWith(pattern.substring(1)));
            }
            if (qualifies) {
                qualified.append(':').append(other);
            }
        }
        return qualified.toString();
    }
}
