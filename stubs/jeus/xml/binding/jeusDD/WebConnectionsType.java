// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebConnectionsType {
    @XmlElement(name = "http-listener")
    protected List<HttpListenerType> httpListener;
    @XmlElement(name = "ajp13-listener")
    protected List<Ajp13ListenerType> ajp13Listener;
    @XmlElement(name = "tcp-listener")
    protected List<TcpListenerType> tcpListener;
    @XmlElement(name = "composite-listener")
    protected List<CompositeListenerType> compositeListener;
    @XmlElement(name = "webtob-connector")
    protected List<WebtobConnectorType> webtobConnector;
    @XmlElement(name = "tmax-connector")
    protected List<TmaxConnectorType> tmaxConnector;

    public List<HttpListenerType> getHttpListener() { if (httpListener == null) httpListener = new ArrayList<>(); return httpListener; }
    public List<Ajp13ListenerType> getAjp13Listener() { if (ajp13Listener == null) ajp13Listener = new ArrayList<>(); return ajp13Listener; }
    public List<TcpListenerType> getTcpListener() { if (tcpListener == null) tcpListener = new ArrayList<>(); return tcpListener; }
    public List<CompositeListenerType> getCompositeListener() { if (compositeListener == null) compositeListener = new ArrayList<>(); return compositeListener; }
    public List<WebtobConnectorType> getWebtobConnector() { if (webtobConnector == null) webtobConnector = new ArrayList<>(); return webtobConnector; }
    public List<TmaxConnectorType> getTmaxConnector() { if (tmaxConnector == null) tmaxConnector = new ArrayList<>(); return tmaxConnector; }
}
