// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ClientAuthType {
    @XmlEnumValue("unnecessary") UNNECESSARY("unnecessary"),
    @XmlEnumValue("optional") OPTIONAL("optional"),
    @XmlEnumValue("required") REQUIRED("required");

    private final String value;

    ClientAuthType(String v) { value = v; }

    public String value() { return value; }

    /**
     * Matches ignoring case, so "Required" gives REQUIRED, while an xjc-generated enum's fromValue
     * compares exactly and refuses it.
     */
    public static ClientAuthType fromValue(String v) {
        for (ClientAuthType c : values()) {
            if (c.value.equalsIgnoreCase(v)) return c;
        }
        throw new IllegalArgumentException(v);
    }
}
