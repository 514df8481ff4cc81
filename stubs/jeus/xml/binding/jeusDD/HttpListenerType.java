// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class HttpListenerType extends WebListenerType {
    @XmlElement(name = "http2")
    protected Http2Type http2;

    public Http2Type getHttp2() { return http2; }
    public boolean isSetHttp2() { return http2 != null; }
}
