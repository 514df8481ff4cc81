// Stand-in for the host server's JAXB binding of persistence.xml (its persistence units by name).
package jeus.xml.binding.j2ee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlRootElement(name = "persistence", namespace = Persistence.NS)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = Persistence.NS)
public class Persistence {
    static final java.lang.String NS = "http://xmlns.jcp.org/xml/ns/persistence";

    @XmlElement(name = "persistence-unit", namespace = NS)
    protected List<PersistenceUnit> persistenceUnit;

    public List<PersistenceUnit> getPersistenceUnit() { if (persistenceUnit == null) persistenceUnit = new ArrayList<>(); return persistenceUnit; }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = NS)
    public static class PersistenceUnit {
        @XmlAttribute(name = "name", required = true)
        protected java.lang.String name;

        public java.lang.String getName() { return name; }
    }
}
