// Stand-in for the host server's binding package of the server configuration and the vendor web descriptor: elements in no namespace, fields bound directly.
@XmlAccessorType(XmlAccessType.FIELD)
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
