// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class EncodingType {
    @XmlElement(name = "request-url-encoding")
    protected EncodingSubType requestUrlEncoding;
    @XmlElement(name = "request-encoding")
    protected RequestEncodingType requestEncoding;
    @XmlElement(name = "response-encoding")
    protected EncodingSubType responseEncoding;

    public EncodingSubType getRequestUrlEncoding() { return requestUrlEncoding; }
    public RequestEncodingType getRequestEncoding() { return requestEncoding; }
    public EncodingSubType getResponseEncoding() { return responseEncoding; }
}
