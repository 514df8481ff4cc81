// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class RequestURLMappingEncodingType {
    @XmlElement(name = "servlet-path")
    protected String servletPath;
    @XmlElement(name = "encoding")
    protected String encoding;

    public String getServletPath() { return servletPath; }
    public String getEncoding() { return encoding; }
}
