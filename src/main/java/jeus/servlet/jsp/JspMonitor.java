package jeus.servlet.jsp;

import java.io.FileNotFoundException;
import java.util.Map;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.util.logging.JeusLogger;

import org.apache.jasper.JspCompilationContext;

/**
 * Graceful JSP reloading: run by the context every period, it checks the pages that have been
 * compiled for changes (of the page or of the files it depends on) and compiles a changed page
 * in the background, then loads its new class. Requests go on with the old servlet until then,
 * as the engine does not check pages on requests while graceful reloading is on.
 */
public class JspMonitor implements Runnable {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.jsp");

    private final Context context;

    /**
     * The context schedules the monitor with a fixed delay of the period (milliseconds); each run
     * checks every compiled page once.
     */
    public JspMonitor(Context context, long period) {
        this.context = context;
    }

    @Override
    public void run() {
        ServletManager servletManager = context.getServletManager();
        JspEngine jspEngine = (servletManager == null) ? null : servletManager.getJspEngine();
        if (jspEngine == null) {
            return;
        }
        WebAppContextSwitch.preContextSwitch(context.getContextLoader());
        try {
            for (ServletWrapper wrapper : servletManager.getServletWrappersSnapshot()) {
                if (wrapper instanceof JspServletWrapper) {
                    reloadIfModified(jspEngine, ((ServletConfigImpl) wrapper.getServletConfig()).getJspFile());
                }
            }
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    private void reloadIfModified(JspEngine jspEngine, String jspUri) {
        org.apache.jasper.servlet.JspServletWrapper jasperWrapper = jspEngine.getRuntimeContext().getWrapper(jspUri);
        if (jasperWrapper == null) {
            // not compiled yet: its first request compiles it
            return;
        }
        JspCompilationContext ctxt = jasperWrapper.getJspEngineContext();
        try {
            // Jasper compiles a tag file once, so the tag files the page uses are checked first
            Map<String, Long> dependants = jasperWrapper.getDependants();
            if (dependants != null) {
                for (String dependant : dependants.keySet()) {
                    org.apache.jasper.servlet.JspServletWrapper tagWrapper = jspEngine.getRuntimeContext().getWrapper(dependant);
                    if (tagWrapper != null && tagWrapper.isTagFile()) {
                        synchronized (tagWrapper) {
                            tagWrapper.setLastModificationTest(0L);
                            tagWrapper.getJspEngineContext().compile();
                        }
                    }
                }
            }
            synchronized (jasperWrapper) {
                // makes the check due now, whatever the modification test interval says
                jasperWrapper.setLastModificationTest(0L);
                ctxt.compile();
            }
            if (jasperWrapper.getReload()) {
                jasperWrapper.getServlet();
            }
        } catch (FileNotFoundException e) {
            ctxt.incrementRemoved();
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer5._5456_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5456_LEVEL, JeusMessage_WebContainer5._5456, jspUri, t);
            }
        }
    }
}
