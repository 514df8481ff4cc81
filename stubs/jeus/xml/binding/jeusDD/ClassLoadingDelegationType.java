// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ClassLoadingDelegationType {
    @XmlElement(name = "application-bundle")
    protected List<ApplicationBundleType> applicationBundle;

    public List<ApplicationBundleType> getApplicationBundle() { if (applicationBundle == null) applicationBundle = new ArrayList<>(); return applicationBundle; }
}
