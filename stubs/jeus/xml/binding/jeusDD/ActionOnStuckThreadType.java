// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ActionOnStuckThreadType {
    @XmlEnumValue("warning") WARNING("warning"),
    @XmlEnumValue("interrupt") INTERRUPT("interrupt"),
    @XmlEnumValue("ignore-and-replace") IGNORE_AND_REPLACE("ignore-and-replace"),
    @XmlEnumValue("none") NONE("none");

    private final String value;

    ActionOnStuckThreadType(String v) { value = v; }

    public String value() { return value; }

    /**
     * Matches ignoring case, so "WARNING" gives WARNING, while an xjc-generated enum's fromValue
     * compares exactly and refuses it.
     */
    public static ActionOnStuckThreadType fromValue(String v) {
        for (ActionOnStuckThreadType c : values()) {
            if (c.value.equalsIgnoreCase(v)) return c;
        }
        throw new IllegalArgumentException(v);
    }
}
