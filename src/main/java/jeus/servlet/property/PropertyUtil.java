/*
 * Picks the property set for the calling thread. When a web context is bound to the thread, that
 * context's own properties are used; otherwise the shared container set is used. The container set
 * is created and initialised with init(null) once, at class load. setContainerProperties replaces
 * the set without calling init on the new one.
 */
package jeus.servlet.property;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;

public class PropertyUtil {
	private static ContainerProperties containerProperties = new ContainerProperties();
	static {
		containerProperties.init(null);
	}
	
	private static Context getContextFromCurrentThread() {
            return WebAppContextSwitch.getCurrentWebContext();
	}
	
	public static WebProperties getContextPropertiesFromCurrentThread() {
		Context context = getContextFromCurrentThread();
		if (context != null) {
			return context.getContextProperties();
		}
		return containerProperties;
	}
	
	public static void setContainerProperties(ContainerProperties properties) {
		containerProperties = properties;
	}
	
	public static WebProperties getContainerProperties() {
		return containerProperties;
	}
}
