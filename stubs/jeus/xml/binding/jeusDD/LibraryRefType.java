// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class LibraryRefType {
    @XmlElement(name = "library-name")
    protected String libraryName;
    @XmlElement(name = "specification-version")
    protected String specificationVersion;
    @XmlElement(name = "implementation-version")
    protected String implementationVersion;

    public String getLibraryName() { return libraryName; }
    public String getSpecificationVersion() { return specificationVersion; }
    public String getImplementationVersion() { return implementationVersion; }
}
