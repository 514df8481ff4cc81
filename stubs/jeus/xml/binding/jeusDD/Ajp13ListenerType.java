// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class Ajp13ListenerType extends WebListenerType {
}
