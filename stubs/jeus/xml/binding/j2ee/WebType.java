// Stand-in for the host server's JAXB binding of an application.xml web module (web-uri, context-root).
package jeus.xml.binding.j2ee;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "webType", propOrder = {})
public class WebType {
    @XmlElement(name = "web-uri")
    protected PathType webUri;
    @XmlElement(name = "context-root")
    protected String contextRoot;

    public PathType getWebUri() { return webUri; }

    public String getContextRoot() { return contextRoot; }
}
