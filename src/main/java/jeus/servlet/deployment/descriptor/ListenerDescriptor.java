package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.management.j2ee.servlet.RegistrationType;

/**
 * One listener declared in web.xml, a web fragment, the container's common descriptor or by
 * {@code @WebListener}. The registration type tells where it came from.
 */
public class ListenerDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private String listenerClass;

	private RegistrationType registrationType = RegistrationType.WEB_XML;

	public ListenerDescriptor() {
	}

	public ListenerDescriptor(String listenerClass, RegistrationType registrationType) {
		this.listenerClass = listenerClass;
		this.registrationType = registrationType;
	}

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	@Override
	public String toString() {
		return listenerClass + "(" + registrationType + ")";
	}
}
