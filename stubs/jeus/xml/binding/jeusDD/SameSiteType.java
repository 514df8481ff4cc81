// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum SameSiteType {
    @XmlEnumValue("Lax") LAX("Lax"),
    @XmlEnumValue("Strict") STRICT("Strict"),
    @XmlEnumValue("None") NONE("None"),
    @XmlEnumValue("Disable") DISABLE("Disable");

    private final String value;

    SameSiteType(String v) { value = v; }

    public String value() { return value; }

    public static SameSiteType fromValue(String v) {
        for (SameSiteType c : values()) {
            if (c.value.equalsIgnoreCase(v)) return c;
        }
        throw new IllegalArgumentException(v);
    }
}
