// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class HttpCookiePolicyType {
    @XmlElement(name = "write-value-on-header-policy")
    protected WriteValueOnHeaderPolicyType writeValueOnHeaderPolicy;

    public WriteValueOnHeaderPolicyType getWriteValueOnHeaderPolicy() { return writeValueOnHeaderPolicy; }
    public boolean isSetWriteValueOnHeaderPolicy() { return writeValueOnHeaderPolicy != null; }
}
