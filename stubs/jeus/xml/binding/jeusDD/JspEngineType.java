// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class JspEngineType {
    @XmlElement(name = "keep-generated")
    protected Boolean keepGenerated;
    @XmlElement(name = "compile-encoding")
    protected String compileEncoding;
    @XmlElement(name = "compile-option")
    protected String compileOption;
    @XmlElement(name = "compile-output-dir")
    protected String compileOutputDir;
    @XmlElement(name = "java-compiler")
    protected String javaCompiler;
    @XmlElement(name = "jsp-work-dir")
    protected String jspWorkDir;
    @XmlElement(name = "check-included-jspfile")
    protected Boolean checkIncludedJspfile;
    @XmlElement(name = "use-in-memory-compilation")
    protected Boolean useInMemoryCompilation;
    @XmlElement(name = "graceful-jsp-reloading")
    protected Boolean gracefulJspReloading;
    @XmlElement(name = "graceful-jsp-reloading-period")
    protected Long gracefulJspReloadingPeriod;

    public Boolean getKeepGenerated() { return keepGenerated; }
    public boolean isSetKeepGenerated() { return keepGenerated != null; }
    public String getCompileEncoding() { return compileEncoding; }
    public boolean isSetCompileEncoding() { return compileEncoding != null; }
    public String getCompileOption() { return compileOption; }
    public boolean isSetCompileOption() { return compileOption != null; }
    public String getCompileOutputDir() { return compileOutputDir; }
    public boolean isSetCompileOutputDir() { return compileOutputDir != null; }
    public String getJavaCompiler() { return javaCompiler; }
    public boolean isSetJavaCompiler() { return javaCompiler != null; }
    public String getJspWorkDir() { return jspWorkDir; }
    public boolean isSetJspWorkDir() { return jspWorkDir != null; }
    public Boolean getCheckIncludedJspfile() { return checkIncludedJspfile; }
    public boolean isSetCheckIncludedJspfile() { return checkIncludedJspfile != null; }
    public Boolean getUseInMemoryCompilation() { return useInMemoryCompilation; }
    public boolean isSetUseInMemoryCompilation() { return useInMemoryCompilation != null; }
    public Boolean getGracefulJspReloading() { return gracefulJspReloading; }
    public boolean isSetGracefulJspReloading() { return gracefulJspReloading != null; }
    public Long getGracefulJspReloadingPeriod() { return gracefulJspReloadingPeriod; }
    public boolean isSetGracefulJspReloadingPeriod() { return gracefulJspReloadingPeriod != null; }
}
