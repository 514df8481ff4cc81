// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class DenyDownloadType {
    @XmlElement(name = "file")
    protected List<String> file;
    @XmlElement(name = "extension")
    protected List<String> extension;
    @XmlElement(name = "directory")
    protected List<String> directory;

    public List<String> getFile() { if (file == null) file = new ArrayList<>(); return file; }
    public List<String> getExtension() { if (extension == null) extension = new ArrayList<>(); return extension; }
    public List<String> getDirectory() { if (directory == null) directory = new ArrayList<>(); return directory; }
}
