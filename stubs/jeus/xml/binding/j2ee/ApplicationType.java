// Stand-in for the host server's JAXB binding of application.xml (the part the web module deployer reads).
package jeus.xml.binding.j2ee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlRootElement(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "applicationType", propOrder = {})
public class ApplicationType {
    @XmlElement(name = "module")
    protected List<ModuleType> module;

    public List<ModuleType> getModule() { if (module == null) module = new ArrayList<>(); return module; }
}
