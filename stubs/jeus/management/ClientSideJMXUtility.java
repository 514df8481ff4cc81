// Stand-in for the host's client-side JMX helpers: MBean proxies.
package jeus.management;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class ClientSideJMXUtility {
	private ClientSideJMXUtility() {
	}

	public static Object getProxy(MBeanServerConnection connection, ObjectName name, Class<?> mbeanInterface,
			boolean notificationBroadcaster) {
		return JMX.newMBeanProxy(connection, name, mbeanInterface, notificationBroadcaster);
	}
}
