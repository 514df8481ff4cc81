// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AddedClasspathType {
    @XmlElement(name = "class-path")
    protected List<String> classPath;

    public List<String> getClassPath() { if (classPath == null) classPath = new ArrayList<>(); return classPath; }
}
