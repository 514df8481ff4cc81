package jeus.servlet.engine;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.JspPropertyGroupDescriptor;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.FilterMappingDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.engine.mapper.ExtensionMapper;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.mapper.PathMapper;
import jeus.servlet.engine.mapper.PrefixMapper;
import jeus.servlet.engine.mapper.WelcomeFileMapper;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.filter.FilterManager;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.JspReloader;
import jeus.servlet.loader.ServletReloader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternal;
import jeus.servlet.management.ServletInternalDelegate;
import jeus.servlet.servlets.JspServlet;
import jeus.servlet.servlets.ResourceServlet;
import jeus.util.logging.JeusLogger;

/**
 * The servlets of one context with their URL mappings, its filters, the container's resource and
 * JSP servlets and its JSP engine. It maps request paths to what serves them, following the
 * servlet specification: exact match, longest path prefix, extension, welcome file of a
 * directory, and finally the default servlet ("/") or the resource servlet.
 */
public class ServletManager {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    /** File extensions of JSP pages, with the URL pattern that maps them to the JSP servlet. */
    public static final Map<String, String> JSP_EXTENSION;

    static {
        Map<String, String> extensions = new HashMap<>();
        extensions.put(".jsp", "*.jsp");
        extensions.put(".jspx", "*.jspx");
        JSP_EXTENSION = Collections.unmodifiableMap(extensions);
    }

    static final String RESOURCE_SERVLET_NAME = "jeus.servlet.servlets.ResourceServlet";

    private final Context context;
    private final ContextLoader contextLoader;
    /** Servlets by name, in the order they were added. */
    private final Map<String, ServletWrapper> servlets = Collections.synchronizedMap(new LinkedHashMap<String, ServletWrapper>());
    private final Map<String, List<String>> servletMappings = new ConcurrentHashMap<>();
    private final PathMapper<ExecutionWrapper> pathMapper = new PathMapper<>();
    private final PrefixMapper<ExecutionWrapper> prefixMapper = new PrefixMapper<>();
    private final ExtensionMapper<ExecutionWrapper> extensionMapper = new ExtensionMapper<>();
    private volatile ExecutionWrapper defaultServlet;
    private final FilterManager filterManager;
    private final RedirectExecutionWrapper redirectWrapper;
    private ResourceServlet resourceServlet;
    private WelcomeFileMapper welcomeFileMapper;
    private JspServlet jspServlet;
    private JspEngine jspEngine;
    private volatile Map<String, ServletInternalDelegate> representativeServletMBeans = new ConcurrentHashMap<>();

    public ServletManager(Context context, ContextLoader contextLoader) {
        this.context = context;
        this.contextLoader = contextLoader;
        this.filterManager = new FilterManager(context);
        this.redirectWrapper = new RedirectExecutionWrapper(context);
    }

    /**
     * Creates the resource servlet with the welcome file mapping and, when the context serves
     * JSP pages, the JSP engine and the JSP servlet.
     */
    public void initialize() {
        resourceServlet = new ResourceServlet(context);
        welcomeFileMapper = new WelcomeFileMapper(context, resourceServlet, pathMapper, prefixMapper, extensionMapper);
        if (context.enableJSP()) {
            jspEngine = new JspEngine(context);
            jspServlet = new JspServlet(context);
        }
    }

    public void setWelcomeFiles(List<String> welcomeFiles) {
        if (welcomeFiles != null) {
            welcomeFileMapper.setWelcomeFile(welcomeFiles);
        }
    }

    public JspEngine getJspEngine() {
        return jspEngine;
    }

    public FilterManager getFilterManager() {
        return filterManager;
    }

    // ---------------------------------------------------------------- filters

    /**
     * The container's common filters come first, then those of the application; a filter the
     * application declares under a common name replaces the common one.
     */
    public void initFiltersByDescriptor(Map<String, FilterDef> commonFilterDefs, List<FilterMappingDescriptor> commonFilterMappings,
            Map<String, FilterDef> filterDefs, List<FilterMappingDescriptor> filterMappings) {
        filterManager.addFilterDefs(commonFilterDefs);
        filterManager.addFilterDefs(filterDefs);
        filterManager.addFilterMappings(commonFilterMappings);
        filterManager.addFilterMappings(filterMappings);
    }

    public void startFilters() throws ServletException {
        filterManager.start();
    }

    public FilterRegistration.Dynamic initFilterProgrammatically(String filterName, String className, Filter filter) {
        return filterManager.addFilter(filterName, className, filter);
    }

    public FilterRegistration getFilterRegistration(String filterName) {
        return filterManager.getFilterRegistration(filterName);
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return filterManager.getFilterRegistrations();
    }

    // ---------------------------------------------------------------- servlets

    /**
     * Creates every declared servlet and maps it. The container's resource servlet is not a
     * declared servlet; its mappings are added by the context afterwards.
     */
    public void initServletByDescriptorAll(Map<String, ServletDescriptor> servletDescriptors,
            Map<String, List<String>> servletMappings, WebModuleDeployer webModuleDeployer) {
        for (Map.Entry<String, ServletDescriptor> entry : servletDescriptors.entrySet()) {
            String servletName = entry.getKey();
            ServletDescriptor descriptor = entry.getValue();
            if (RESOURCE_SERVLET_NAME.equals(servletName) || RESOURCE_SERVLET_NAME.equals(descriptor.getServletClass())) {
                continue;
            }
            initServletByDescriptor(servletName, descriptor, servletMappings.get(servletName), webModuleDeployer);
        }
    }

    /**
     * Creates the servlet of a declaration, replacing a servlet of the same name, and maps it to
     * the URL patterns.
     */
    public void initServletByDescriptor(String servletName, ServletDescriptor descriptor, List<String> urlPatterns,
            WebModuleDeployer webModuleDeployer) {
        String jspFile = descriptor.getJspFile();
        ServletConfigImpl config = new ServletConfigImpl(context, this, servletName,
                jspFile == null ? descriptor.getServletClass() : null, jspFile);
        config.putInitParameters(descriptor.getInitParams());
        config.setDeclaredLoadOnStartup(descriptor.getLoadOnStartUp());
        config.setDeclaredAsyncSupported(descriptor.isAsyncSupported());
        config.setDeclaredRunAsRole(descriptor.getRunAs());
        config.setDeclaredMultipartConfig(descriptor.getMultipartConfig());
        config.setRegistrationType(descriptor.getRegistrationType());
        config.setEnabled(descriptor.isEnabled());

        terminateServlet(servletName);
        ServletWrapper wrapper = createWrapper(config);
        servlets.put(servletName, wrapper);
        if (urlPatterns != null) {
            addServletMappings(servletName, urlPatterns, true);
        }
    }

    private ServletWrapper createWrapper(ServletConfigImpl config) {
        if (config.getJspFile() != null) {
            return new JspServletWrapper(context, config,
                    new JspReloader(contextLoader, config, jspEngine, config.getJspFile()));
        }
        return new ServletWrapper(context, config, new ServletReloader(contextLoader, config.getClassName(), config));
    }

    /**
     * Registers a servlet through the servlet API. Returns null when a servlet of the name exists.
     */
    public ServletRegistration.Dynamic initServletProgrammatically(String servletName, String className, Servlet servlet,
            String runAsRole, WebModuleDeployer webModuleDeployer) {
        synchronized (servlets) {
            if (servlets.containsKey(servletName)) {
                return null;
            }
            ServletConfigImpl config = new ServletConfigImpl(context, this, servletName, className, null);
            config.setDeclaredRunAsRole(runAsRole);
            ServletReloader reloader = new ServletReloader(contextLoader, className, config);
            if (servlet != null) {
                reloader.setInstanceCandidate(servlet);
            }
            servlets.put(servletName, new ServletWrapper(context, config, reloader));
            return config;
        }
    }

    /**
     * Registers a JSP page as a named servlet through the servlet API. Returns null when a servlet
     * of the name exists.
     */
    public ServletRegistration.Dynamic initJspProgrammatically(String jspName, String jspFile) {
        synchronized (servlets) {
            if (servlets.containsKey(jspName)) {
                return null;
            }
            ServletConfigImpl config = createJspServletConfig(jspName, jspFile, null, null, false);
            servlets.put(jspName, createWrapper(config));
            return config;
        }
    }

    public ServletRegistration getServletRegistration(String servletName) {
        ServletWrapper wrapper = servlets.get(servletName);
        return wrapper == null ? null : wrapper.servletConfig;
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        Map<String, ServletRegistration> registrations = new LinkedHashMap<>();
        for (ServletWrapper wrapper : getServletWrappersSnapshot()) {
            registrations.put(wrapper.getName(), wrapper.servletConfig);
        }
        return registrations;
    }

    public ServletConfigImpl createJspServletConfig(String jspName, String jspFile, Map<String, String> initParameters,
            String runAsRole, boolean asyncSupported) {
        ServletConfigImpl config = new ServletConfigImpl(context, this, jspName, null, jspFile);
        config.putInitParameters(initParameters);
        config.setDeclaredRunAsRole(runAsRole);
        config.setDeclaredAsyncSupported(asyncSupported);
        return config;
    }

    /**
     * Returns the servlet of the JSP page named in the config, creating it when there is none
     * yet; with load set, the page is compiled and its servlet initialized at once.
     */
    public JspServletWrapper addJsp(ServletConfigImpl config, boolean load) throws ServletException {
        JspServletWrapper wrapper;
        synchronized (servlets) {
            ServletWrapper existing = servlets.get(config.getServletName());
            if (existing instanceof JspServletWrapper) {
                return (JspServletWrapper) existing;
            }
            wrapper = (JspServletWrapper) createWrapper(config);
            servlets.put(config.getServletName(), wrapper);
        }
        if (load) {
            wrapper.load();
        }
        return wrapper;
    }

    public ServletWrapper getServletByName(String servletName) {
        return servletName == null ? null : servlets.get(servletName);
    }

    public Collection<ServletWrapper> getServletWrappersSnapshot() {
        synchronized (servlets) {
            return new ArrayList<>(servlets.values());
        }
    }

    /**
     * Loads the servlets with a load-on-startup value of 0 or more, lowest value first and in
     * declaration order for equal values. A servlet that fails to load is logged and left to be
     * loaded again by its first request.
     */
    public void preloadServlets() {
        List<ServletWrapper> preload = new ArrayList<>();
        for (ServletWrapper wrapper : getServletWrappersSnapshot()) {
            if (wrapper.servletConfig.getLoadOnStartup() >= 0) {
                preload.add(wrapper);
            }
        }
        preload.sort((a, b) -> Integer.compare(a.servletConfig.getLoadOnStartup(), b.servletConfig.getLoadOnStartup()));
        for (ServletWrapper wrapper : preload) {
            WebAppContextSwitch.preContextSwitch(context, null, null, wrapper);
            try {
                wrapper.load();
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3233_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3233_LEVEL, JeusMessage_WebContainer2._3233, wrapper.getClassName(), t);
                }
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * Takes the named servlet out of service and unmaps it. False when there is no such servlet.
     */
    public boolean terminateServlet(String servletName) {
        ServletWrapper wrapper = servlets.remove(servletName);
        if (wrapper == null) {
            return false;
        }
        unmap(wrapper);
        wrapper.destroy();
        return true;
    }

    public void removeServlet(ServletWrapper wrapper) {
        if (servlets.remove(wrapper.getName(), wrapper)) {
            unmap(wrapper);
            wrapper.destroy();
        }
    }

    public void removeThoseServlets(List<String> servletNames) {
        for (String servletName : servletNames) {
            terminateServlet(servletName);
        }
    }

    /**
     * Destroys the servlets in the reverse of the order they were added, then the filters and the
     * JSP engine.
     */
    public void destroy() {
        List<ServletWrapper> wrappers = new ArrayList<>(getServletWrappersSnapshot());
        Collections.reverse(wrappers);
        for (ServletWrapper wrapper : wrappers) {
            servlets.remove(wrapper.getName());
            unmap(wrapper);
            wrapper.destroy();
        }
        filterManager.destroy();
        if (jspEngine != null) {
            jspEngine.destroy();
        }
    }

    public void clearServletStats() {
        for (ServletWrapper wrapper : getServletWrappersSnapshot()) {
            wrapper.clearStatistic();
        }
        resourceServlet.clearStatistic();
        if (jspServlet != null) {
            jspServlet.clearStatistic();
        }
    }

    /**
     * For the servlets of the class: sets the run-as role an annotation gives when their
     * declaration names none, and returns their URL patterns when they carry security
     * annotations or declared roles.
     */
    public List<String> getAllUrlPatternsAndUpdateRunAsRole(String className, boolean hasSecurityAnnotation, String runAsRole) {
        List<String> urlPatterns = new ArrayList<>();
        for (ServletWrapper wrapper : getServletWrappersSnapshot()) {
            if (!className.equals(wrapper.servletConfig.getClassName())) {
                continue;
            }
            if (runAsRole != null && wrapper.getRunAsRole() == null) {
                wrapper.servletConfig.setDeclaredRunAsRole(runAsRole);
                wrapper.updateRunAsIdentity();
            }
            if (hasSecurityAnnotation) {
                urlPatterns.addAll(getMappings(wrapper.getName()));
            }
        }
        return urlPatterns;
    }

    /**
     * The URL patterns requests can reach servlets by, each as "pattern=servlet name".
     */
    public List<String> getRequestServletUrl() {
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : servletMappings.entrySet()) {
            for (String urlPattern : entry.getValue()) {
                urls.add(urlPattern + "=" + entry.getKey());
            }
        }
        Collections.sort(urls);
        return urls;
    }

    // ---------------------------------------------------------------- mappings

    private ExecutionWrapper getMappingTarget(String servletName) {
        if (RESOURCE_SERVLET_NAME.equals(servletName)) {
            return resourceServlet;
        }
        return servlets.get(servletName);
    }

    /**
     * Maps the servlet to the URL patterns. Without override, a pattern already mapped keeps its
     * servlet.
     */
    public void addServletMappings(String servletName, List<String> urlPatterns, boolean override) {
        ExecutionWrapper target = getMappingTarget(servletName);
        if (target == null) {
            return;
        }
        for (String urlPattern : urlPatterns) {
            if (override || getMapped(urlPattern) == null) {
                map(servletName, urlPattern, target);
            }
        }
    }

    /**
     * The servlet API's addMapping: nothing is mapped when any pattern belongs to another servlet,
     * and those patterns are returned.
     */
    synchronized Set<String> addMappings(String servletName, String... urlPatterns) {
        Set<String> conflicts = new LinkedHashSet<>();
        ExecutionWrapper target = getMappingTarget(servletName);
        for (String urlPattern : urlPatterns) {
            ExecutionWrapper mapped = getMapped(urlPattern);
            if (mapped != null && mapped != target) {
                conflicts.add(urlPattern);
            }
        }
        if (conflicts.isEmpty() && target != null) {
            for (String urlPattern : urlPatterns) {
                map(servletName, urlPattern, target);
            }
        }
        return conflicts;
    }

    public Collection<String> getMappings(String servletName) {
        List<String> urlPatterns = servletMappings.get(servletName);
        return urlPatterns == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(urlPatterns));
    }

    private ExecutionWrapper getMapped(String urlPattern) {
        if (urlPattern.equals("/")) {
            return defaultServlet;
        }
        if (urlPattern.isEmpty()) {
            return pathMapper.get("/");
        }
        if (urlPattern.endsWith("/*")) {
            return prefixMapper.get(urlPattern);
        }
        if (urlPattern.startsWith("*.")) {
            return extensionMapper.get(urlPattern);
        }
        return pathMapper.get(normalizeExactPattern(urlPattern));
    }

    private static String normalizeExactPattern(String urlPattern) {
        return urlPattern.startsWith("/") ? urlPattern : "/" + urlPattern;
    }

    private synchronized void map(String servletName, String urlPattern, ExecutionWrapper target) {
        ExecutionWrapper previous = getMapped(urlPattern);
        if (urlPattern.equals("/")) {
            defaultServlet = target;
        } else if (urlPattern.isEmpty()) {
            pathMapper.put("/", target);
        } else if (urlPattern.endsWith("/*")) {
            prefixMapper.put(urlPattern, target);
        } else if (urlPattern.startsWith("*.")) {
            extensionMapper.put(urlPattern, target);
        } else {
            pathMapper.put(normalizeExactPattern(urlPattern), target);
        }
        if (previous != null && previous != target) {
            List<String> previousPatterns = servletMappings.get(previous.getName());
            if (previousPatterns != null) {
                previousPatterns.remove(urlPattern);
            }
        }
        List<String> patterns = servletMappings.computeIfAbsent(servletName, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        if (!patterns.contains(urlPattern)) {
            patterns.add(urlPattern);
        }
    }

    private synchronized void unmap(ExecutionWrapper wrapper) {
        pathMapper.remove(wrapper);
        prefixMapper.remove(wrapper);
        extensionMapper.remove(wrapper);
        if (defaultServlet == wrapper) {
            defaultServlet = null;
        }
        servletMappings.remove(wrapper.getName());
    }

    /**
     * Maps the JSP extensions and the URL patterns of the JSP property groups to the JSP servlet,
     * where no servlet is mapped to them yet.
     */
    public void addJspMappings() {
        if (jspServlet == null) {
            return;
        }
        List<String> urlPatterns = new ArrayList<>(JSP_EXTENSION.values());
        JspConfigDescriptor jspConfig = context.getJspConfigDescriptor();
        if (jspConfig != null && jspConfig.getJspPropertyGroups() != null) {
            for (JspPropertyGroupDescriptor group : jspConfig.getJspPropertyGroups()) {
                urlPatterns.addAll(group.getUrlPatterns());
            }
        }
        for (String urlPattern : urlPatterns) {
            if (getMapped(urlPattern) == null) {
                map(jspServlet.getName(), urlPattern, jspServlet);
            }
        }
    }

    /**
     * What serves the path; never null. A directory named without its trailing slash (the
     * context root among them) maps to a redirect to the path with the slash.
     */
    public MapperResult<ExecutionWrapper> lookupServlet(String path) {
        if (path == null || path.isEmpty()) {
            return new MapperResult<ExecutionWrapper>(redirectWrapper, "", null);
        }
        MapperResult<ExecutionWrapper> result = pathMapper.match(path);
        if (result == null) {
            result = prefixMapper.match(path);
        }
        if (result == null) {
            result = extensionMapper.match(path);
        }
        if (result == null && path.endsWith("/")) {
            result = welcomeFileMapper.match(path);
        }
        if (result == null && !path.endsWith("/") && isDirectory(path)) {
            result = new MapperResult<ExecutionWrapper>(redirectWrapper, path, null);
        }
        if (result == null) {
            ExecutionWrapper target = defaultServlet != null ? defaultServlet : resourceServlet;
            result = new MapperResult<ExecutionWrapper>(target, path, null, "/");
        }
        return result;
    }

    private boolean isDirectory(String path) {
        try {
            URL url = context.getResource(path);
            return url != null && "file".equalsIgnoreCase(url.getProtocol()) && new File(url.toURI()).isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    /** The container's own default servlet: the resource servlet. */
    public ExecutionWrapper getServerDefaultServlet() {
        return resourceServlet;
    }

    // ---------------------------------------------------------------- management

    /**
     * The management beans standing for this context's servlets across graceful redeployments,
     * by servlet name.
     */
    public Map<String, ServletInternalDelegate> getRepresentativeServletMBeans() {
        return representativeServletMBeans;
    }

    /**
     * Takes over the representative beans of the version this one replaces and points each at the
     * bean of this version's servlet of the same name.
     */
    public void updateAllRepresentiveServletMBeans(Map<String, ServletInternalDelegate> representativeMBeans) {
        for (Map.Entry<String, ServletInternalDelegate> entry : representativeMBeans.entrySet()) {
            ServletWrapper wrapper = servlets.get(entry.getKey());
            ServletInternal realMBean = (wrapper == null) ? null : wrapper.getServletMBean();
            if (realMBean != null) {
                entry.getValue().setRealMBeanReference(realMBean);
            }
        }
        this.representativeServletMBeans = new ConcurrentHashMap<>(representativeMBeans);
    }

    /**
     * Points the representative beans back at this version's own servlet beans, after the
     * replacing version failed.
     */
    public void rollbackComponentRepresentativeMBeanReferences() {
        updateAllRepresentiveServletMBeans(representativeServletMBeans);
    }
}
