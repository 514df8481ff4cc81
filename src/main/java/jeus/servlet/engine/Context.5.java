package jeus.servlet.engine;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.ManagedBean;
import javax.servlet.ServletContext;
import javax.servlet.annotation.WebInitParam;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.cdi.util.CDIScanner;
import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.managedbean.ManagedBeanAnnotationProcessor;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.util.JavaEEClassAnnotationChecker;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.ServletAnnotationProcessor;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.WebAnnotationException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.thirdparty.asm72.ClassReader;
import jeus.util.logging.JeusLogger;

/**
 * Servlet context of one web module, covering the annotation scans that build descriptors from the
 * module's classes.
 */
public class Context implements ServletContext {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    /**
     * Names of classes that went through executeAnnotationProcessors. As a set it ignores
     * duplicates, and a copy-on-write set can be iterated while other threads add to it.
     */
    private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<>();

	/**
	 * Stores the WAR's CDI archive info on the deployer and runs the environment processor over
	 * the bean classes not yet checked. A ValidationException stops the loop at the failing class
	 * and is only logged. In that case the embedded EJB's archive info is not merged.
	 */
	private void searchAnnotationsForCDIArchive() throws ValidationException {
        webModuleDeployer.cdiArchiveInfo = CDIScanner.scanWar(webModuleDeployer.getDeploymentRootArchive(),
                                                          contextLoader, webModuleDeployer.getInternalUniqueName());
        EJBModuleDeployer embeddedEJB = webModuleDeployer.getEmbeddedEJBModuleDeployer();
		// An empty info is created here so the embedded EJB's info still has a target to merge
		// into.
		if (embeddedEJB != null && embeddedEJB.isCDIApplication() && webModuleDeployer.cdiArchiveInfo == null) {
			// the war itself yielded no CDI archive info but the embedded ejb is a CDI application:
			// use an empty cdiArchiveInfo for the war
			webModuleDeployer.cdiArchiveInfo = CDIScanner.createEmptyCDIArchiveInfo(webModuleDeployer.getDeploymentRootArchive(),
					contextLoader, webModuleDeployer.getInternalUniqueName());
		}
		if (webModuleDeployer.cdiArchiveInfo == null)
			return;
		// Declared outside the try so the catch can name the class that failed. It stays null if
		// the failure comes before the first class, and then nothing is logged.
		Class cls = null;
		try {
			List<Class> classesToBeProcessed = webModuleDeployer.cdiArchiveInfo.getClassesToBeProcessed(webModuleDeployer.cdiArchiveInfo.getBeanClasses(),
					namingEnvironment.getCheckedClassList());
			for (Iterator<Class> iterator = classesToBeProcessed.iterator(); iterator.hasNext();) {
				cls = iterator.next();
				final ClassAnnotationReader reader = new ClassAnnotationReader(cls);
				reader.addAnnotationProcessor(envProcessor);
				reader.process(true);
			}

			if (embeddedEJB != null && embeddedEJB.isCDIApplication()) {
				CDIArchiveInfo.mergeEjbInAWarArchiveInfo(webModuleDeployer.cdiArchiveInfo, embeddedEJB.getCDIArchiveInfo());
			}
		} catch (ValidationException e) {
			if (cls != null && logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
				logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, cls.getName(), e.toString());
		}
	}
	
	private ManagedBeanAnnotationProcessor getManagedBeanAnnotationProcessor(ManagedBeanManager managedBeanManager, Class cls) {
		if (managedBeanManager == null) {
			return null;
		}
		ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
		if (cls.getAnnotation(ManagedBean.class) != null) {
			managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);
		}

		return managedBeanAnnotationProcessor;
	}

	/**
	 * Joins with the platform file separator, not a fixed '/'.
	 */
	private String makeRelativeWebLibJarPath(String jarEntry) {
		return DescriptorConstants.WEB_INF_LIB_DIR + File.separator + jarEntry;
	}


    /**
     * Returns one descriptor for each class that declares a servlet, filter or listener. A
     * DescriptorException aborts the whole scan. Any other failure is logged and only that entry
     * is skipped.
     */
    private List<WebAppDescriptor> scanAnnotationsInArchives(List<AbstractArchive> archives,
                                                             ManagedBeanManager managedBeanManager) throws WebAnnotationException {
        List<WebAppDescriptor> descs = new ArrayList<>();

        for (AbstractArchive archive : archives) {
            for (Enumeration<String> e = archive.entries(); e.hasMoreElements(); ) {
                String entry = e.nextElement();
                // Matches by prefix. Besides "jsp/A.class", this also skips entries such as
                // "jspages/A.class".
                if (!entry.endsWith(".class") || entry.startsWith("jsp"))
                    continue;

                try {
                    Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(archive, entry);
                    if (visitedAnnotations.isEmpty()) {
                        continue;
                    } else if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                        // Set even for classes that are then skipped. A class with only EJB
                        // annotations is not loaded here.
                        hasEjb = true;
                        if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                            continue;
                        }
                    }

                    // Converts an entry to a binary class name, e.g. "com/x/Outer$In.class"
                    // becomes "com.x.Outer$In".
                    String className = entry.substring(0, (entry.lastIndexOf(".class"))).replace('/', '.');
                    Class clazz = contextLoader.loadClass(className);

                    // Checked only when assertions are enabled with -ea.
                    assert (clazz != null);
                    assert (namingEnvManager != null);
                    ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                    ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                    if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN))
                        managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);

                    executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                            managedBeanAnnotationProcessor);
                    // The processors have still run, so security info and checked classes are
                    // recorded even when no descriptor is made.
                    if (annotationProcessor.getServletName() == null &&
                            annotationProcessor.getFilterName() == null &&
                            annotationProcessor.getListenerName() == null)
                        continue;

                    WebAppDescriptor annotationDescriptor = new WebAppDescriptor();
                    descs.add(annotationDescriptor);

                    if (annotationProcessor.getServletName() != null) {
                        String servletName = annotationProcessor.getServletName();
                        ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);
                        servletDescriptor.setServletName(servletName);
                        servletDescriptor.setServletClass(annotationProcessor.getClassName());
                        servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor.getLoadOnStartup()));
                        servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));
                        servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);

                        for (String url : annotationProcessor.getUrlPatterns())
                            annotationDescriptor.addServletMapping(servletName, url);

                        if (annotationProcessor.getServletInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters())
                                servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                        }

                        annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                    }

                    if (annotationProcessor.getFilterName() != null) {
                        FilterDef filterDef = new FilterDef();

                        filterDef.setFilterName(annotationProcessor.getFilterName());
                        filterDef.setClassName(annotationProcessor.getClassName());
                        filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        filterDef.setRegistrationType(RegistrationType.ANNOTATION);

                        if (annotationProcessor.getFilterInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters())
                                filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                        }

                        annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                        // Mappings to servlet names pass false and mappings to URL patterns pass
                        // true. Both use the same dispatcher types.
                        for (String servletName : annotationProcessor.getServletNames())
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName, false,
                                    annotationProcessor.getDispatcherTypes());

                        for (String url : annotationProcessor.getUrlPatterns())
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), url, true,
                                    annotationProcessor.getDispatcherTypes());
                    }

                    if (annotationProcessor.getListenerName() != null) {
                        ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                        listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                        listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                        annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                    }
                } catch (Throwable th) {
                    if (th instanceof DescriptorException) {
                        throw new WebAnnotationException(th.getMessage());
                    } else {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
                            logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry, th.toString());
                    }
                }
            }
        }

        return descs;
    }

    /**
     * Same per-class handling as scanAnnotationsInArchives, but every class adds to the one
     * descriptor supplied by the caller. Classes with no servlet, filter or listener add nothing.
     */
    private void scanAnnotationsInArchive(WebModuleDeployer webModuleDeployer,
                                                AbstractArchive archive, ManagedBeanManager managedBeanManager,
                                                WebAppDescriptor annotationDescriptor) throws WebAnnotationException {
        for (Enumeration<String> e = archive.entries(); e.hasMoreElements(); ) {
            String entry = e.nextElement();
            if (!entry.endsWith(".class") || entry.startsWith("jsp"))
                continue;

            try {

                Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(archive, entry);
                if (visitedAnnotations.isEmpty()) {
                    continue;
                } else if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                    hasEjb = true;
                    if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                            !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                            !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                        continue;
                    }
                }

                String className = entry.substring(0, (entry.lastIndexOf(".class"))).replace('/', '.');
                Class clazz = contextLoader.loadClass(className);

                assert (clazz != null);
                assert (namingEnvManager != null);
                ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN))
                    managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);

                executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                        managedBeanAnnotationProcessor);

                if (annotationProcessor.getServletName() != null) {
                    String servletName = annotationProcessor.getServletName();
                    ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);
                    servletDescriptor.setServletName(servletName);
                    servletDescriptor.setServletClass(annotationProcessor.getClassName());
                    servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                    servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor.getLoadOnStartup()));
                    servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));
                    servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);

                    for (String url : annotationProcessor.getUrlPatterns())
                        annotationDescriptor.addServletMapping(servletName, url);

                    if (annotationProcessor.getServletInitParameters() != null) {
                        for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters())
                            servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                    }

                    annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                }

                if (annotationProcessor.getFilterName() != null) {
                    FilterDef filterDef = new FilterDef();

                    filterDef.setFilterName(annotationProcessor.getFilterName());
                    filterDef.setClassName(annotationProcessor.getClassName());
                    filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                    filterDef.setRegistrationType(RegistrationType.ANNOTATION);

                    if (annotationProcessor.getFilterInitParameters() != null) {
                        for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters())
                            filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                    }

                    annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                    for (String servletName : annotationProcessor.getServletNames())
                        annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName, false,
                                annotationProcessor.getDispatcherTypes());

                    for (String url : annotationProcessor.getUrlPatterns())
                        annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), url, true,
                                annotationProcessor.getDispatcherTypes());
                }

                if (annotationProcessor.getListenerName() != null) {
                    ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                    listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                    listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                    annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                }
            } catch (Throwable th) {
                if (th instanceof DescriptorException) {
                    throw new WebAnnotationException(th.getMessage());
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry, th.toString());
                }
            }
        }
    }

    /**
     * Runs every given processor over one class in a single read. Null processors are skipped. The
     * environment processor is added only for classes the naming environment has not checked yet,
     * so injection annotations are not handled twice. The classes that process() returns are
     * marked as checked.
     */
    private void executeAnnotationProcessors(Class clazz,
                                             ServletAnnotationProcessor servletAnnotationProcessor,
                                             WebSecurityAnnotationProcessor webSecurityAnnotationProcessor,
                                             ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor)
            throws ValidationException {
        ClassAnnotationReader reader = new ClassAnnotationReader(clazz);
        if (servletAnnotationProcessor != null) {
            reader.addAnnotationProcessor(servletAnnotationProcessor);
        }
        if (webSecurityAnnotationProcessor != null) {
            reader.addAnnotationProcessor(webSecurityAnnotationProcessor);
        }
        if (managedBeanAnnotationProcessor != null) {
            reader.addAnnotationProcessor(managedBeanAnnotationProcessor);
        }

        if (!namingEnvironment.isCheckedClass(clazz)) {
            EnvironmentAnnotationProcessor environmentProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);
            reader.addAnnotationProcessor(environmentProcessor);
        }

        List<Class> classList = reader.process(true);
        if (classList != null && !classList.isEmpty())
            namingEnvironment.addCheckedClassList(classList);

        // Recorded only after process() succeeds. A class that throws is neither listed here nor
        // given security info.
        annProcessedClasses.add(clazz.getName());
        if (webSecurityAnnotationProcessor != null) {
            // Keyed by class name, so a later scan of the same class overwrites the earlier info.
            securityAnnotationInfos.put(clazz.getName(), webSecurityAnnotationProcessor.getSecurityInfo());
        }
    }

    /**
     * Reads the bytecode with ASM without loading the class. The caller uses an empty set to skip
     * the entry, so such classes never reach the class loader. A missing entry yields an empty
     * set. The stream is always closed, and a failure to close it is ignored.
     */
    private Set<JavaEEClassAnnotationChecker.CheckerType> checkIfAnnotationProcessingIsNecessary(AbstractArchive moduleHome, String entry)
            throws IOException {
        InputStream is = moduleHome.getEntry(entry);
        if (is == null) {
            return Collections.emptySet();
        }

        try {
            ClassReader cr = new ClassReader(is);
            JavaEEClassAnnotationChecker classVisitor = new JavaEEClassAnnotationChecker(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT,
                                                                                         new JavaEEClassAnnotationChecker.CheckerType[]{
                                                                                         JavaEEClassAnnotationChecker.CheckerType.SERVLET, 
                                                                                         JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN, 
                                                                                         JavaEEClassAnnotationChecker.CheckerType.EJB});
            cr.accept(classVisitor, 0);
            return classVisitor.getVisitedCheckerTypes();
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
    }

    private void configureCommonPartsOfWebXml(WebCommonDescriptor webCommonDesc) {
    }

    /**
     * Puts the common descriptor's servlets first and then the module's, so a module servlet with
     * the same name replaces the common one. Because this is a LinkedHashMap, the replaced key
     * keeps its first position. For example, common {default, jsp} and module {jsp, Foo} give
     * default, then jsp (the module's version), then Foo.
     */
    private Map<String, ServletDescriptor> getMergedServletDescriptorMap() {
        Map<String, ServletDescriptor> servletDescriptorMap = new LinkedHashMap<String, ServletDescriptor>();

        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
        servletDescriptorMap.putAll(commonWebAppDesc.getServletDescriptors());
        servletDescriptorMap.putAll(webAppDesc.getServletDescriptors());

        return servletDescriptorMap;
    }

    /**
     * The mapping list for a servlet name is replaced as a whole, not combined. Common
     * default→["/"] and module default→["/x"] give default→["/x"].
     */
    private Map<String, List<String>> getMergedServletMappings() {
        Map<String, List<String>> servletMappings = new LinkedHashMap<String, List<String>>();

        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
        servletMappings.putAll(commonWebAppDesc.getServletMappings());
        servletMappings.putAll(webAppDesc.getServletMappings());

        return servletMappings;
    }

    private final VirtualHost virtualHost;
    private final WebModuleDeployer webModuleDeployer;
	private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos = new HashMap<>();
    private NamingEnvManager namingEnvManager;
	private WebAppDescriptor webAppDesc;
	private NamingEnvironment namingEnvironment;
	private ContextLoader contextLoader;
    private EnvironmentAnnotationProcessor envProcessor;
    /**
     * Becomes true when any scanned class carries an EJB annotation. Nothing here resets it.
     */
    private boolean hasEjb;
}
