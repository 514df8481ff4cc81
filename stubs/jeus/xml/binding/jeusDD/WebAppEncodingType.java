// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebAppEncodingType {
    @XmlElement(name = "request-encoding")
    protected WebAppRequestEncodingType requestEncoding;
    @XmlElement(name = "response-encoding")
    protected EncodingSubType responseEncoding;

    public WebAppRequestEncodingType getRequestEncoding() { return requestEncoding; }
    public EncodingSubType getResponseEncoding() { return responseEncoding; }
}
