// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class CompositeListenerType extends WebListenerType {
    @XmlElement(name = "http-listener")
    protected HttpListenerSpecificType httpListener;
    @XmlElement(name = "webtob-connector")
    protected WebtobConnectorSpecificType webtobConnector;

    public HttpListenerSpecificType getHttpListener() { return httpListener; }
    public boolean isSetHttpListener() { return httpListener != null; }
    public WebtobConnectorSpecificType getWebtobConnector() { return webtobConnector; }
    public boolean isSetWebtobConnector() { return webtobConnector != null; }
}
