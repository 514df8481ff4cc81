// Stand-in for the host's management view of one web application listener.
package jeus.management.j2ee.servlet;

import java.io.Serializable;

public class ListenerInfo implements Serializable {
	private String listenerClass;
	private String listenerType;
	private RegistrationType registrationType;

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

	public String getListenerType() {
		return listenerType;
	}

	public void setListenerType(String listenerType) {
		this.listenerType = listenerType;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	public void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	@Override
	public String toString() {
		return listenerClass + "(" + listenerType + ", " + registrationType + ")";
	}
}
