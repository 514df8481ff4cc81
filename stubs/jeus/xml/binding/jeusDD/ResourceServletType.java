// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ResourceServletType {
    @XmlElement(name = "sendfile-size-threshold", defaultValue = "1048576")
    protected Long sendfileSizeThreshold;

    public Long getSendfileSizeThreshold() { return sendfileSizeThreshold == null ? 1048576L : sendfileSizeThreshold; }
    public boolean isSetSendfileSizeThreshold() { return sendfileSizeThreshold != null; }
}
