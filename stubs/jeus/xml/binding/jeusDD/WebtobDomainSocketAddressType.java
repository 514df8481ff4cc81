// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobDomainSocketAddressType {
    @XmlElement(name = "webtob-home")
    protected String webtobHome;
    @XmlElement(name = "webtob-ipcbaseport", defaultValue = "9999")
    protected Integer webtobIpcbaseport;

    public String getWebtobHome() { return webtobHome; }
    public Integer getWebtobIpcbaseport() { return webtobIpcbaseport == null ? 9999 : webtobIpcbaseport; }
    public boolean isSetWebtobIpcbaseport() { return webtobIpcbaseport != null; }
}
