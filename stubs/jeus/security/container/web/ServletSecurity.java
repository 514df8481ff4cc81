// Stand-in for the host security service's web container part: sign-in of servlet callers, role checks, and the permission tables built from a web module's security constraints.
package jeus.security.container.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.jacc.WebRoleRefPermission;
import javax.servlet.ServletSecurityElement;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBElement;

import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.SecurityException;
import jeus.security.base.ServiceException;
import jeus.security.base.Subject;
import jeus.security.resource.PrincipalImpl;
import jeus.security.resource.RolePermission;
import jeus.security.resource.SystemPassword;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.spi.AuthorizationRepositoryService;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.MD5Encoder;
import jeus.xml.binding.j2ee.AuthConstraintType;
import jeus.xml.binding.j2ee.RoleNameType;
import jeus.xml.binding.j2ee.SecurityConstraintType;
import jeus.xml.binding.j2ee.SecurityRoleRefType;
import jeus.xml.binding.j2ee.SecurityRoleType;
import jeus.xml.binding.j2ee.ServletType;
import jeus.xml.binding.j2ee.UrlPatternType;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebResourceCollectionType;

public final class ServletSecurity {
    /** The policy id of the web module whose request the thread serves. */
    private static final ThreadLocal<String> currentPolicyId = new ThreadLocal<>();

    private ServletSecurity() {
    }

    /** A run-as identity: in its one role only. */
    private static final class RunAsSubject extends Subject {
        private static final long serialVersionUID = 1L;

        RunAsSubject(String domainName, String role) {
            super(domainName, new PrincipalImpl(role));
        }

        @Override
        public Set<String> getRoles() {
            return Collections.singleton(getPrincipal().getName());
        }
    }

    public static void setServletSecurityContext(String policyId, HttpServletRequest request) {
        currentPolicyId.set(policyId);
    }

    public static void clearServletSecurityContext() {
        currentPolicyId.remove();
    }

    // ----- sign-in of the caller

    /** Signs in a subject authenticated before: its user must still exist, unless the server vouched for it. */
    public static void loginServletCaller(Subject subject) throws ServiceException, SecurityException {
        String user = subject.getPrincipal() == null ? null : subject.getPrincipal().getName();
        if (!SystemPassword.hasSystemPassword(subject) && !AuthenticationRepositoryService.userExist(user)) {
            throw new SecurityException(String.valueOf(user));
        }
        SecurityCommonService.assotiateSubjectWithThread(subject);
    }

    public static void loginServletCaller(String domainName, String user, String password) throws ServiceException, SecurityException {
        if (!AuthenticationRepositoryService.authenticate(user, password)) {
            throw new SecurityException(String.valueOf(user));
        }
        pushUser(domainName, user);
    }

    /** Signs in the user named by the common name (CN) of the first certificate's subject. */
    public static void loginServletCaller(String domainName, X509Certificate[] certs) throws ServiceException, SecurityException {
        String user = null;
        try {
            for (Rdn rdn : new LdapName(certs[0].getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    user = String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            throw new SecurityException(e.getMessage(), e);
        }
        if (!AuthenticationRepositoryService.userExist(user)) {
            throw new SecurityException(String.valueOf(user));
        }
        pushUser(domainName, user);
    }

    /** HTTP DIGEST (RFC 2617): checks the client's response against the stored password. */
    public static void loginServletCaller(String domainName, String user, String response, String nonce, String nc,
                                          String cnonce, String qop, String realm, String md5a2)
            throws ServiceException, SecurityException {
        String password = AuthenticationRepositoryService.getPassword(user);
        if (password == null || response == null) {
            throw new SecurityException(String.valueOf(user));
        }
        String ha1 = md5Hex(user + ":" + realm + ":" + password);
        String expected = qop == null ? md5Hex(ha1 + ":" + nonce + ":" + md5a2)
                : md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + md5a2);
        if (!expected.equalsIgnoreCase(response)) {
            throw new SecurityException(user);
        }
        pushUser(domainName, user);
    }

    private static String md5Hex(String text) throws ServiceException {
        try {
            return new MD5Encoder().encode(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    private static void pushUser(String domainName, String user) {
        String domain = domainName != null ? domainName : SecurityInstaller.getEnvironment().defaultDomainName;
        SecurityCommonService.assotiateSubjectWithThread(new Subject(domain, new PrincipalImpl(user)));
    }

    public static void logoutServletCaller() {
        SecurityCommonService.logoutWithRuntimeException();
    }

    /** Runs the servlet under its run-as role until clearServletRunAsIdentity(). */
    public static void loginServletRunAsIdentity(String domainName, String role) {
        String domain = domainName != null ? domainName : SecurityInstaller.getEnvironment().defaultDomainName;
        SecurityCommonService.assotiateSubjectWithThread(new RunAsSubject(domain, role));
    }

    public static void clearServletRunAsIdentity() {
        if (SecurityCommonService.getCurrentSubject() instanceof RunAsSubject) {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    // ----- role checks in the current web module

    public static void checkServletUserInRole(Permission permission) throws ServiceException, SecurityException {
        SecurityCommonService.checkPermission(currentPolicyId.get(), permission);
    }

    /** In a run-as servlet, the roles asked about are still the caller's, not the run-as role. */
    public static void checkServletRunasUserInRole(Permission permission) throws ServiceException, SecurityException {
        Subject top = SecurityCommonService.getCurrentSubject();
        if (!(top instanceof RunAsSubject)) {
            checkServletUserInRole(permission);
            return;
        }
        SecurityCommonService.logoutWithRuntimeException();
        try {
            checkServletUserInRole(permission);
        } finally {
            SecurityCommonService.assotiateSubjectWithThread(top);
        }
    }

    /** Calls the servlet method, throwing what the method throws. */
    public static Object runServletBusinessCode(Object servlet, Method method, Object[] args) throws Exception {
        try {
            return method.invoke(servlet, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    // ----- policy of a web module

    /**
     * Builds the module's permission table from the descriptor's security constraints and
     * roles, the programmatic security elements and the @ServletSecurity annotations (a URL
     * pattern the descriptor constrains keeps the descriptor's constraint), puts it into the
     * application policy under the policy id and registers it. Returns whether the module has no
     * constraint at all, so no request of it needs a login.
     */
    public static boolean addServletPolicyToApp(String policyId, WebAppType webApp, Object vendorDescriptor, Policy appPolicy,
                                                String domainName, Map<String, ServletSecurityElement> securityElements,
                                                Map<String, WebSecurityAnnotationInfo> annotationInfos, String applicationIndex,
                                                Set<String> declaredRoleNames, boolean denyUncoveredHttpMethods) throws Exception {
        List<WebPolicyTranslator.Constraint> constraints = new ArrayList<>();
        Set<String> roles = new HashSet<>(declaredRoleNames);
        Set<String> descriptorPatterns = new HashSet<>();
        List<ServletType> servlets = new ArrayList<>();
        if (webApp != null) {
            for (JAXBElement<?> element : webApp.getModuleNameOrDescriptionAndDisplayName()) {
                Object value = element.getValue();
                if (value instanceof SecurityConstraintType) {
                    addDescriptorConstraint(constraints, descriptorPatterns, (SecurityConstraintType) value);
                } else if (value instanceof SecurityRoleType && ((SecurityRoleType) value).getRoleName() != null) {
                    roles.add(((SecurityRoleType) value).getRoleName().getValue().trim());
                } else if (value instanceof ServletType) {
                    servlets.add((ServletType) value);
                }
            }
        }
        if (securityElements != null) {
            for (Map.Entry<String, ServletSecurityElement> e : securityElements.entrySet()) {
                if (!descriptorPatterns.contains(e.getKey())) {
                    WebPolicyTranslator.addElement(constraints, e.getKey(), e.getValue());
                }
            }
        }
        if (annotationInfos != null) {
            for (Map.Entry<String, WebSecurityAnnotationInfo> e : annotationInfos.entrySet()) {
                WebSecurityAnnotationInfo info = e.getValue();
                if (info.getDeclaredRoles() != null) {
                    Collections.addAll(roles, info.getDeclaredRoles());
                }
                if (info.getSecurityAnnotation() != null && !descriptorPatterns.contains(e.getKey())
                        && (securityElements == null || !securityElements.containsKey(e.getKey()))) {
                    WebPolicyTranslator.addElement(constraints, e.getKey(), new ServletSecurityElement(info.getSecurityAnnotation()));
                }
            }
        }

        PermissionMap map = new PermissionMap();
        for (String role : roles) {
            map.addDeclaredRole(role);
            map.addRolePermission(role, new RolePermission(role));
            map.addRolePermission(role, new WebRoleRefPermission("", role));
        }
        for (ServletType servlet : servlets) {
            String servletName = servlet.getServletName() == null ? null : servlet.getServletName().getValue().trim();
            if (servletName == null) {
                continue;
            }
            Set<String> refs = new HashSet<>();
            for (SecurityRoleRefType ref : servlet.getSecurityRoleRef()) {
                String refName = ref.getRoleName().getValue().trim();
                String link = ref.getRoleLink() == null ? refName : ref.getRoleLink().getValue().trim();
                refs.add(refName);
                map.addRolePermission(link, new WebRoleRefPermission(servletName, refName));
            }
            for (String role : roles) {
                if (!refs.contains(role)) {
                    map.addRolePermission(role, new WebRoleRefPermission(servletName, role));
                }
            }
        }
        WebPolicyTranslator.translate(constraints, roles, denyUncoveredHttpMethods, map);

        appPolicy.getRoleResourcePolicy().put(policyId, map);
        AuthorizationRepositoryService.addPolicy(appPolicy);
        return constraints.isEmpty() && !denyUncoveredHttpMethods;
    }

    private static void addDescriptorConstraint(List<WebPolicyTranslator.Constraint> out, Set<String> descriptorPatterns,
                                                SecurityConstraintType constraint) {
        List<String> roles = null;
        AuthConstraintType auth = constraint.getAuthConstraint();
        if (auth != null) {
            roles = new ArrayList<>();
            for (RoleNameType role : auth.getRoleName()) {
                roles.add(role.getValue().trim());
            }
        }
        boolean confidential = constraint.getUserDataConstraint() != null
                && constraint.getUserDataConstraint().getTransportGuarantee() != null
                && !"NONE".equals(constraint.getUserDataConstraint().getTransportGuarantee().getValue().trim());
        for (WebResourceCollectionType collection : constraint.getWebResourceCollection()) {
            List<String> patterns = new ArrayList<>();
            for (UrlPatternType pattern : collection.getUrlPattern()) {
                patterns.add(pattern.getValue().trim());
            }
            descriptorPatterns.addAll(patterns);
            out.add(new WebPolicyTranslator.Constraint(patterns, trimmed(collection.getHttpMethod()),
                    trimmed(collection.getHttpMethodOmission()), roles, confidential));
        }
    }

    private static List<String> trimmed(List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(value.trim());
        }
        return result;
    }

    public static void removeServletPolicy(String policyId, String domainName, String applicationIndex) {
        AuthorizationRepositoryService.removePolicy(policyId);
    }

    /**
     * Users and their roles come from the one users list of the service, so a module brings no
     * subjects of its own: nothing is read from its WEB-INF folder.
     */
    public static void addServletSubjectsToApp(String domainName, String subjectMapId, String webInfPath) {
    }

    public static void removeServletSubjectsFromApp(String domainName, String moduleName) {
    }
}
