// Stand-in for the host's JMX helpers: MBean names and object name keys.
package jeus.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.ObjectName;

public final class JMXUtility {
	/** Object name key that holds the host's own type of a JeusService MBean. */
	public static final String JEUS_TYPE = "jeusType";

	private JMXUtility() {
	}

	public static String getJeusType(ObjectName name) {
		String type = name.getKeyProperty(JEUS_TYPE);
		return type == null ? "" : type;
	}

	public static String[] getAsStringArray(Collection<ObjectName> names) {
		List<String> list = new ArrayList<>();
		for (ObjectName name : new ArrayList<>(names)) {
			list.add(name.getCanonicalName());
		}
		return list.toArray(new String[0]);
	}

	/** Makes a name usable as an unquoted object name value. */
	public static String toMbeanName(String name) {
		return name == null ? null : name.replaceAll("[,=:\"*?\\n]", "_");
	}
}
