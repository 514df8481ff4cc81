// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WriteValueOnHeaderPolicyType {
    @XmlElement(name = "apply-url-encoding-rule")
    protected Boolean applyUrlEncodingRule;
    @XmlElement(name = "charset-encoding")
    protected String charsetEncoding;

    public Boolean getApplyUrlEncodingRule() { return applyUrlEncodingRule; }
    public boolean isSetApplyUrlEncodingRule() { return applyUrlEncodingRule != null; }
    public String getCharsetEncoding() { return charsetEncoding; }
}
