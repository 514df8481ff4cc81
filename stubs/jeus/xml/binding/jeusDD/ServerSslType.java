// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ServerSslType extends WebtobSecureType {
    @XmlElement(name = "client-auth", defaultValue = "unnecessary")
    protected ClientAuthType clientAuth;

    public ClientAuthType getClientAuth() { return clientAuth == null ? ClientAuthType.UNNECESSARY : clientAuth; }
}
