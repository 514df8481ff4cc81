/*
 * Holds one web context's JSP settings, read once by the two-argument constructor from a string
 * map; the no-argument form keeps only fixed defaults. The constructor checks the work and
 * compile-output directories on disk and publishes them as context attributes. An unusable work
 * directory is replaced by the system temp directory, and an unusable output directory by the work
 * directory. Encodings given in the map are also copied into context init parameters. A
 * JspPropertyMapper built last from the context's JSP config descriptor answers the taglib
 * lookups, and most fields stay changeable through setters afterwards.
 */
package jeus.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.property.WebProperties;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusAppProperties;

public final class JspConfig {
    private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");
    /**
     * Platform separator, used to strip one trailing separator from compileOutputDir.
     */
    private final static String fs = System.getProperty("file.separator");
	
    private final boolean checkIncludedJspFile;
    private final boolean keepGenerated;
    /** see {@link #setCompileEncoding(String)} */
    @Deprecated private String compileEncoding;
    private String forcedPageEncoding;
    private String defaultPageEncoding;
    /** see {@link #setJavaCompiler(String)} */
    private String javaCompiler;
    public String compileOutputDir;
    public String classpath;
    public String compileOption;
    private File jspWorkDir;
    private boolean gracefulReloading;
    /**
     * Kept unless the Jasper property is on and GracefulJspReloadingPeriod is configured.
     */
    private long gracefulReloadingPeriod = 30000L;
    /**
     * Returned by ieClassId() unless the ieClassId key supplies another value.
     */
    private String ieClassId = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
    private JspPropertyMapper jspPropertyMapper;
    /**
     * True only when the file system counts as case-insensitive, either detected or forced by a
     * context property, and JSP_IGNORE_FILENAME_CASE is also set.
     */
    private final boolean filenameCaseIgnored;
    private boolean inMemoryCompilation;

    /**
     * Leaves jspPropertyMapper null, so getLocation and getTagLocationToUri return null, and
     * leaves the directories, encodings and classpath unset.
     */
    public JspConfig() {
        keepGenerated = true;
        checkIncludedJspFile = false;
        filenameCaseIgnored = false;
    }

    public JspConfig(Map<String, String> jspConf, Context context) {
        ContextProperties contextProperties = context.getContextProperties();

        // A missing key means true, while any present value other than "true" (ignoring case)
        // gives false, e.g. "yes" turns keeping off.
        String keepGenerated = jspConf.get("KeepGenerated");
        if (keepGenerated != null) {
            this.keepGenerated = Boolean.valueOf(keepGenerated);
        } else {
            this.keepGenerated = true;
        }

        // Boolean.valueOf(null) is false, so an absent key turns the include check off.
        this.checkIncludedJspFile = Boolean.valueOf(jspConf.get("CheckIncludedJspFile"));

        String compileEncoding = jspConf.get("CompileEncoding");
        this.compileEncoding = compileEncoding;

        String defaultPageEncoding = jspConf.get("jeus.servlet.jsp.DefaultResponseEncoding");
        this.defaultPageEncoding = defaultPageEncoding;
        // The init parameter is only set when the key is present, so an absent key leaves any
        // existing value alone.
        if (defaultPageEncoding != null) {
            context.setInitParameter("jeus.servlet.jsp.DefaultResponseEncoding", defaultPageEncoding);
        }

        String forcedPageEncoding = jspConf.get("jeus.servlet.jsp.ForcedResponseEncoding");
        this.forcedPageEncoding = forcedPageEncoding;
        if (forcedPageEncoding != null) {
            context.setInitParameter("jeus.servlet.jsp.ForcedResponseEncoding", forcedPageEncoding);
        }

        this.javaCompiler = jspConf.get("JavaCompiler");

        WebProperties props = context.getContextProperties();
        // In-memory compilation and graceful reloading are read only in Jasper mode; otherwise
        // they stay false and 30000.
        if (props.JASPER.value) {
            inMemoryCompilation = Boolean.valueOf(jspConf.get("jeus.servlet.jsp.useInMemoryCompilation"));
            String jspGraceful = jspConf.get("GracefulJspReloading");
            if (jspGraceful != null) {
                gracefulReloading = jspGraceful.equalsIgnoreCase("true");
            }
            
            String gracefulPeriod = jspConf.get("GracefulJspReloadingPeriod");
            if (gracefulPeriod != null) {
                // A non-numeric value throws NumberFormatException out of the constructor.
                gracefulReloadingPeriod = Long.valueOf(gracefulPeriod).longValue();
            }
        }

        compileOption = jspConf.get("CompileOption");
        if (compileOption == null) {
            compileOption = JeusAppProperties.APP_COMPILER_OPTION;
        }

        String dir = jspConf.get("jeus.servlet.jsp.JspWorkDir");
        // new File(null) throws NullPointerException, so the map must contain JspWorkDir.
        jspWorkDir = new File(dir);
        if (!jspWorkDir.exists()) {
            // The result of mkdirs is ignored; the checks below decide whether the directory is
            // usable.
            jspWorkDir.mkdirs();
        }
        // The work directory must be a readable and writable directory. dir is reassigned so that
        // the output fallback below reuses the temp path instead of the rejected one.
        if (!jspWorkDir.isDirectory() || !jspWorkDir.canRead() || !jspWorkDir.canWrite()) {
            String tempDir = System.getProperty("java.io.tmpdir");
            jspWorkDir = new File(tempDir);
            if (logger.isLoggable(JeusMessage_WebContainer5_4._5620_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5620_LEVEL, JeusMessage_WebContainer5_4._5620, context.getContextName(), dir, tempDir);
            }
            dir = tempDir;
        }

        String outDir = jspConf.get("jeus.servlet.jsp.CompileOutputDir");
        try {
            File outputDir = new File(outDir);
            // The canonical path resolves relative segments such as "..". On IOException the
            // configured string is kept, but a null value fails earlier with NullPointerException.
            compileOutputDir = outputDir.getCanonicalPath();
        } catch (IOException e) {
            /* uses the configured path as given */
            compileOutputDir = outDir;
        }
        File outputDir = new File(compileOutputDir);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // Only write access is checked here. On fallback the string and the File both switch to
        // the work directory, so getCompileOutputDir and the context attribute agree.
        if (!outputDir.isDirectory() || !outputDir.canWrite()) {
            if (logger.isLoggable(JeusMessage_WebContainer5_4._5620_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5620_LEVEL, JeusMessage_WebContainer5_4._5620, context.getContextName(), outputDir, dir);
            }
            // fall back to the JSP work directory
            compileOutputDir = dir;
            outputDir = jspWorkDir;
        }

        // Only one separator is removed, e.g. "/work/out/" becomes "/work/out" on a system whose
        // separator is "/".
        if (compileOutputDir.endsWith(fs)) {
            compileOutputDir = compileOutputDir.substring(0, compileOutputDir.length()-1);
        }

        // Both attributes hold File objects, set after every fallback has been applied.
        context.setAttribute("jeus.servlet.jsp.JspWorkDir", jspWorkDir);
        context.setAttribute("jeus.servlet.jsp.CompileOutputDir", outputDir);

        String ieClassId = jspConf.get("ieClassId");
        if (ieClassId != null) {
            this.ieClassId = ieClassId;
        }

        String classpath = jspConf.get("classpath");
        if (classpath != null) {
            this.classpath = classpath;
        } else {
            // The suffix is appended without a separator, e.g. a real path "/apps/web/" gives
            // "/apps/web/WEB-INF/classes".
            this.classpath = context.getRealPath("/") + "WEB-INF/classes";
        }
        
        if (OS.hasCaseInsensitiveFileSystem() || contextProperties.USE_CASE_INSENSITIVE_FILE_SYSTEM.value) {
            filenameCaseIgnored = contextProperties.JSP_IGNORE_FILENAME_CASE.value;
        } else {
            filenameCaseIgnored = false;
        }
        // Built last because it takes the filename-case flag computed just above.
        jspPropertyMapper = new JspPropertyMapper(context.getJspConfigDescriptor(), isFilenameCaseIgnored());
    }

    public boolean isFilenameCaseIgnored() {
        return filenameCaseIgnored;
    }

    /**
     * Maps a taglib URI to its location through the mapper. Returns null when there is no mapper
     * or the URI is unknown.
     */
    public String getLocation(String _uri) {
        if (jspPropertyMapper == null) {
            return null;
        }
        return jspPropertyMapper.getTaglibs().get(_uri);
    }

    public boolean checkIncludedJspFile() {
        return this.checkIncludedJspFile;
    }

    public boolean isKeepGenerated() {
        return this.keepGenerated;
    }

    public String getCompileEncoding() {
        return this.compileEncoding;
    }

    public String getJavaCompiler() {
        return this.javaCompiler;
    }

    public String getCompileOutputDir() {
        return this.compileOutputDir;
    }

    public String getCompileOption() {
        return this.compileOption;
    }

    public String getForcedPageEncoding() {
        return this.forcedPageEncoding;
    }

    public String getDefaultPageEncoding() {
        return this.defaultPageEncoding;
    }

    public String ieClassId() {
        return this.ieClassId;
    }

    public File getJspWorkDir() {
        return this.jspWorkDir;
    }

    public String getClassPath() {
        return this.classpath;
    }

    public boolean isGracefulJspReloading() {
        return this.gracefulReloading;
    }

    public long getGracefulJspReloadingPeriod() {
        return this.gracefulReloadingPeriod;
    }

    public JspPropertyMapper getJspPropertyMapper() {
        return jspPropertyMapper;
    }

    public Map<String, String> getTagLocationToUri() {
        if (jspPropertyMapper == null) {
            return null;
        }
        return jspPropertyMapper.getTagLocationToUri();
    }

    /**
     * Replaces the canonicalized path without checking the directory or updating the context
     * attribute.
     */
    public void setCompileOutputDir(String compileOutputDir) {
        this.compileOutputDir = compileOutputDir;
    }

    @Deprecated
    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public void setCompileOption(String compileOption) {
        this.compileOption = compileOption;
    }

    public void setForcedPageEncoding(String forcedPageEncoding) {
        this.forcedPageEncoding = forcedPageEncoding;
    }

    public void setDefaultPageEncoding(String defaultPageEncoding) {
        this.defaultPageEncoding = defaultPageEncoding;
    }

    public void setCompileEncoding(String compileEncoding) {
        this.compileEncoding = compileEncoding;
    }

    public void setJavaCompiler(String javaCompiler) {
        this.javaCompiler = javaCompiler;
    }

    public void setInMemoryCompilation(boolean b) {
        inMemoryCompilation = b;
    }

    public boolean isInMemoryCompilation() {
        return inMemoryCompilation;
    }
}
