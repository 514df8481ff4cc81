// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum WebConnectionType {
    @XmlEnumValue("keep-alive") KEEP_ALIVE("keep-alive"),
    @XmlEnumValue("close") CLOSE("close");

    private final String value;

    WebConnectionType(String v) { value = v; }

    public String value() { return value; }

    public static WebConnectionType fromValue(String v) {
        for (WebConnectionType c : values()) {
            if (c.value.equalsIgnoreCase(v)) return c;
        }
        throw new IllegalArgumentException(v);
    }
}
