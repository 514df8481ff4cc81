// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class FileCachingType {
    @XmlElement(name = "max-cache-memory")
    protected Integer maxCacheMemory;
    @XmlElement(name = "max-idle-time")
    protected Long maxIdleTime;
    @XmlElement(name = "directory")
    protected List<String> directory;

    public Integer getMaxCacheMemory() { return maxCacheMemory; }
    public Long getMaxIdleTime() { return maxIdleTime; }
    public List<String> getDirectory() { if (directory == null) directory = new ArrayList<>(); return directory; }
}
