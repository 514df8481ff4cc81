// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class FileHandlerType {
    @XmlElement(name = "file-name")
    protected String fileName;
    @XmlElement(name = "append", defaultValue = "true")
    protected Boolean append;
    @XmlElement(name = "encoding")
    protected String encoding;

    public String getFileName() { return fileName; }
    public Boolean getAppend() { return append == null ? true : append; }
    public String getEncoding() { return encoding; }
}
