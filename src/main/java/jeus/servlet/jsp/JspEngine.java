package jeus.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.engine.Context;
import jeus.servlet.jsp.compiler.JeusJasperCompilerImpl;
import jeus.servlet.jsp.tld.JeusTldScanner;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.property.WebProperties;

import org.apache.jasper.Constants;
import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.TldCache;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.JarScanner;
import org.xml.sax.SAXException;

/**
 * The JSP engine of one context: Jasper's options and runtime context, set up from the context's
 * JSP configuration (JspConfig) so that pages are translated by Jasper and compiled by the
 * engine's own compiler (JeusJasperCompilerImpl) into the compile output directory. It scans the
 * TLDs of the context (the tag library cache and the listeners they declare) and publishes what
 * Jasper reads from the context: the JspConfig, the jar scanner and the instance manager.
 */
public class JspEngine {
    /** The context attribute of the pool that writes generated sources kept in memory. */
    public static final String JAVA_FILE_WRITER_ATTRIBUTE = "jeus.servlet.jsp.java-class-file-writer";

    /** Jasper's longest modification test interval (seconds times 1000 must stay an int). */
    private static final int NO_MODIFICATION_TEST = Integer.MAX_VALUE / 1000;

    private final Context context;
    private final JspConfig jspConfig;
    private final EmbeddedServletOptions options;
    private final JspRuntimeContext runtimeContext;
    private ExecutorService javaFileWriter;

    public JspEngine(Context context) {
        this.context = context;
        jspConfig = new JspConfig(context.getJSPConfig(), context);
        context.setAttribute(JspConfig.class.getName(), jspConfig);
        JarScannerImpl jarScanner = new JarScannerImpl(true);
        context.setAttribute(JarScanner.class.getName(), jarScanner);
        if (context.getAttribute(InstanceManager.class.getName()) == null) {
            context.setAttribute(InstanceManager.class.getName(), new JspInstanceManager(context));
        }
        if (jspConfig.isKeepGenerated() && jspConfig.isInMemoryCompilation()) {
            javaFileWriter = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "JSP source writer " + context.getContextName());
                thread.setDaemon(true);
                return thread;
            });
            context.setAttribute(JAVA_FILE_WRITER_ATTRIBUTE, javaFileWriter);
        }

        // Jasper takes the parent loader of the pages from the thread.
        WebAppContextSwitch.preContextSwitch(context.getContextLoader());
        try {
            scanTlds(jarScanner);
            options = new EmbeddedServletOptions(new OptionsConfig(context, getInitParameters()), context);
            runtimeContext = new JspRuntimeContext(context, options);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    private void scanTlds(JarScannerImpl jarScanner) {
        boolean validate = Boolean.parseBoolean(context.getInitParameter(Constants.XML_VALIDATION_TLD_INIT_PARAM));
        String blockExternal = context.getInitParameter(Constants.XML_BLOCK_EXTERNAL_INIT_PARAM);
        JeusTldScanner scanner = new JeusTldScanner(context, true, validate,
                blockExternal == null || Boolean.parseBoolean(blockExternal));
        try {
            scanner.scan();
        } catch (IOException | SAXException e) {
            throw new IllegalStateException(e);
        }
        context.setAttribute(TldCache.SERVLET_CONTEXT_ATTRIBUTE_NAME,
                new TldCache(context, scanner.getUriTldResourcePathMap(), scanner.getTldResourcePathTaglibXmlMap()));
        jarScanner.scanTldListeners(context, context.getListenerManager());
    }

    /**
     * Jasper's settings: those of the JSP configuration map, then the ones the engine derives.
     * Without graceful reloading a changed page is compiled again at its next request (when
     * reloading is on); with it, the JspMonitor checks the pages, so requests do not.
     */
    private Map<String, String> getInitParameters() {
        Map<String, String> params = new HashMap<String, String>(context.getJSPConfig());
        WebProperties props = context.getContextProperties();
        params.put("compilerClassName", JeusJasperCompilerImpl.class.getName());
        params.put("scratchdir", jspConfig.getCompileOutputDir());
        params.put("keepgenerated", String.valueOf(jspConfig.isKeepGenerated()));
        params.put("ieClassId", jspConfig.ieClassId());
        String rootClassPath = RootClassLoaderHelper.getRootClassPaths();
        String classPath = jspConfig.getClassPath();
        if (rootClassPath != null && !rootClassPath.isEmpty()) {
            classPath = classPath + File.pathSeparator + rootClassPath;
        }
        params.put("classpath", classPath);
        if (jspConfig.getCompileEncoding() != null) {
            params.put("javaEncoding", jspConfig.getCompileEncoding());
        }
        params.put("fork", String.valueOf(props.JSP_CONCURRENT_JAVA_COMPILE.value));
        boolean checkOnRequest = props.JSP_ENABLE_RELOAD.value && !jspConfig.isGracefulJspReloading();
        // Jasper checks the tag files a page uses for changes only in development mode.
        params.put("development", String.valueOf(props.JSP_DEVELOPMENT_MODE.value || checkOnRequest));
        params.put("modificationTestInterval", checkOnRequest ? "0" : String.valueOf(NO_MODIFICATION_TEST));
        return params;
    }

    public JspConfig getJspConfig() {
        return jspConfig;
    }

    public Options getOptions() {
        return options;
    }

    public JspRuntimeContext getRuntimeContext() {
        return runtimeContext;
    }

    public void destroy() {
        runtimeContext.destroy();
        if (javaFileWriter != null) {
            javaFileWriter.shutdown();
        }
    }

    /** The init parameters Jasper's options are read from. */
    private static final class OptionsConfig implements ServletConfig {
        private final ServletContext context;
        private final Map<String, String> params;

        OptionsConfig(ServletContext context, Map<String, String> params) {
            this.context = context;
            this.params = params;
        }

        @Override
        public String getServletName() {
            return "jsp";
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public String getInitParameter(String name) {
            return params.get(name);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(params.keySet());
        }
    }

    /**
     * Makes the page servlets and tag handlers as the container makes its components: through the
     * module's CDI bean manager when it has one, with PostConstruct and PreDestroy called.
     */
    private static final class JspInstanceManager implements InstanceManager {
        private final Context context;

        JspInstanceManager(Context context) {
            this.context = context;
        }

        @Override
        public Object newInstance(Class<?> clazz) throws IllegalAccessException, InvocationTargetException, NamingException,
                InstantiationException, NoSuchMethodException {
            try {
                return ContainerManagedInstanceReloader.getManagedInstance(clazz, context.getWebModuleDeployer(),
                        context.getNamingEnvManager(), context.getContextLoader());
            } catch (IllegalAccessException | InvocationTargetException | NamingException | InstantiationException
                    | NoSuchMethodException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new InvocationTargetException(e);
            }
        }

        @Override
        public Object newInstance(String className) throws IllegalAccessException, InvocationTargetException, NamingException,
                InstantiationException, ClassNotFoundException, NoSuchMethodException {
            return newInstance(className, context.getContextLoader());
        }

        @Override
        public Object newInstance(String className, ClassLoader classLoader) throws IllegalAccessException,
                InvocationTargetException, NamingException, InstantiationException, ClassNotFoundException, NoSuchMethodException {
            return newInstance(classLoader.loadClass(className));
        }

        @Override
        public void newInstance(Object o) throws IllegalAccessException, InvocationTargetException {
            invokeAnnotated(o, PostConstruct.class);
        }

        @Override
        public void destroyInstance(Object o) throws IllegalAccessException, InvocationTargetException {
            invokeAnnotated(o, PreDestroy.class);
        }

        /** Calls the no-argument methods with the annotation, those of superclasses first. */
        private static void invokeAnnotated(Object o, Class<? extends Annotation> annotation)
                throws IllegalAccessException, InvocationTargetException {
            List<Class<?>> hierarchy = new ArrayList<Class<?>>();
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getParameterCount() == 0 && method.isAnnotationPresent(annotation)) {
                        method.setAccessible(true);
                        method.invoke(o);
                    }
                }
            }
        }
    }
}
