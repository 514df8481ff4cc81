/*
 * Holds one servlet's name, class or JSP page, init parameters and settings, and serves as both
 * the ServletConfig handed to the servlet and its dynamic registration. Setters of the servlet API
 * refuse changes once the context is initialized. The package-private setDeclared methods, used by
 * ServletManager when it builds a servlet from its declaration, apply descriptor values without
 * that check. URL mappings are not stored here: addMapping and getMappings delegate to the
 * ServletManager, which owns the mapping tables.
 */
package jeus.servlet.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * The configuration of one servlet of a context, from its declaration or the servlet API: it is
 * the ServletConfig the servlet is initialized with and its ServletRegistration.
 */
public class ServletConfigImpl implements ServletConfig, ServletRegistration.Dynamic {
    private final Context context;
    private final ServletManager servletManager;
    private final String servletName;
    private final String className;
    private final String jspFile;
    private final Map<String, String> initParameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * -1 means the servlet is not loaded at startup; ServletManager.preloadServlets loads only
     * values of 0 or more, lowest first.
     */
    private volatile int loadOnStartup = -1;
    private volatile boolean asyncSupported;
    private volatile boolean enabled = true;
    private volatile MultipartConfigElement multipartConfig;
    private volatile String runAsRole;
    /**
     * Default for servlets added through the servlet API; initServletByDescriptor replaces it with
     * the descriptor's registration type.
     */
    private RegistrationType registrationType = RegistrationType.API;

    ServletConfigImpl(Context context, ServletManager servletManager, String servletName, String className, String jspFile) {
        this.context = context;
        this.servletManager = servletManager;
        this.servletName = servletName;
        this.className = className;
        this.jspFile = jspFile;
    }

    @Override
    public String getServletName() {
        return servletName;
    }

    @Override
    public ServletContext getServletContext() {
        return context;
    }

    @Override
    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        // The copy is taken under the map's lock because iterating a synchronized map's key set
        // needs that lock; the enumeration does not show parameters added later.
        synchronized (initParameters) {
            return Collections.enumeration(new java.util.ArrayList<>(initParameters.keySet()));
        }
    }

    @Override
    public String getName() {
        return servletName;
    }

    /** The servlet class, or null for a JSP page servlet. */
    @Override
    public String getClassName() {
        return className;
    }

    /** The JSP page of a JSP servlet, or null. */
    public String getJspFile() {
        return jspFile;
    }

    /**
     * Every servlet API setter calls this first, so a change after context initialization fails
     * with IllegalStateException naming the context.
     */
    private void checkNotInitialized() {
        if (context.isContextInitialized()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004,
                    new Object[]{context.getContextName()}));
        }
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        // Nulls are rejected before the initialization check, so they raise
        // IllegalArgumentException even on an initialized context.
        if (name == null || value == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
        }
        checkNotInitialized();
        // Check and put share one lock so two threads setting the same name cannot both succeed;
        // the first value stays and a later call returns false without overwriting it.
        synchronized (initParameters) {
            if (initParameters.containsKey(name)) {
                return false;
            }
            initParameters.put(name, value);
            return true;
        }
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> parameters) {
        // All entries are checked before any is set: with existing {a} and input {a, b}, the
        // result is {a} and b is not added either.
        Set<String> conflicts = new HashSet<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
            }
            if (initParameters.containsKey(entry.getKey())) {
                conflicts.add(entry.getKey());
            }
        }
        if (!conflicts.isEmpty()) {
            // Called here too, so after initialization a call with conflicts still throws rather
            // than returning them; an empty map returns an empty set without this check.
            checkNotInitialized();
            return conflicts;
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // A name added by another thread between the two passes makes setInitParameter return
            // false, so it lands in the returned set while the other names are still set.
            if (!setInitParameter(entry.getKey(), entry.getValue())) {
                conflicts.add(entry.getKey());
            }
        }
        return conflicts;
    }

    /** Takes the declared parameters, without the checks of the servlet API. */
    void putInitParameters(Map<String, String> parameters) {
        // Unlike setInitParameter, a name that already exists is overwritten here.
        if (parameters != null) {
            initParameters.putAll(parameters);
        }
    }

    @Override
    public Map<String, String> getInitParameters() {
        synchronized (initParameters) {
            // A copy in insertion order; later changes do not show in the returned map.
            return Collections.unmodifiableMap(new LinkedHashMap<>(initParameters));
        }
    }

    @Override
    public Set<String> addMapping(String... urlPatterns) {
        if (urlPatterns == null || urlPatterns.length == 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
        }
        checkNotInitialized();
        // ServletManager maps either every pattern or none, and returns the patterns held by other
        // servlets, empty on success.
        return servletManager.addMappings(servletName, urlPatterns);
    }

    @Override
    public Collection<String> getMappings() {
        return servletManager.getMappings(servletName);
    }

    @Override
    public String getRunAsRole() {
        return runAsRole;
    }

    @Override
    public void setRunAsRole(String roleName) {
        checkNotInitialized();
        this.runAsRole = roleName;
    }

    void setDeclaredRunAsRole(String roleName) {
        this.runAsRole = roleName;
    }

    @Override
    public void setLoadOnStartup(int loadOnStartup) {
        checkNotInitialized();
        this.loadOnStartup = loadOnStartup;
    }

    void setDeclaredLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    public int getLoadOnStartup() {
        return loadOnStartup;
    }

    /**
     * Adds the constraint for every URL pattern the servlet is mapped to. Constraints of the
     * deployment descriptor for the same patterns take precedence when the security service
     * builds the policy, so no pattern is reported as conflicting here.
     */
    @Override
    public Set<String> setServletSecurity(ServletSecurityElement constraint) {
        if (constraint == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
        }
        checkNotInitialized();
        // getMappings returns a copy, so only patterns mapped at the time of this call get the
        // constraint.
        for (String urlPattern : getMappings()) {
            context.addServletSecurityElement(urlPattern, constraint);
        }
        return Collections.emptySet();
    }

    @Override
    public void setMultipartConfig(MultipartConfigElement multipartConfig) {
        if (multipartConfig == null) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
        }
        checkNotInitialized();
        this.multipartConfig = multipartConfig;
    }

    void setDeclaredMultipartConfig(MultipartConfigElement multipartConfig) {
        this.multipartConfig = multipartConfig;
    }

    public MultipartConfigElement getMultipartConfig() {
        return multipartConfig;
    }

    @Override
    public void setAsyncSupported(boolean isAsyncSupported) {
        checkNotInitialized();
        this.asyncSupported = isAsyncSupported;
    }

    void setDeclaredAsyncSupported(boolean isAsyncSupported) {
        this.asyncSupported = isAsyncSupported;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    ServletManager getServletManager() {
        return servletManager;
    }

    @Override
    public String toString() {
        // className is null for a JSP servlet, so the page path is shown instead.
        return servletName + "(" + (className != null ? className : jspFile) + ")";
    }
}
