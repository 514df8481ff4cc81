// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AliasingType {
    @XmlElement(name = "alias")
    protected List<AliasType> alias;

    public List<AliasType> getAlias() { if (alias == null) alias = new ArrayList<>(); return alias; }
}
