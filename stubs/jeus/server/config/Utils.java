// Stand-in for the host's configuration helpers: reading a query path from a configuration object, and comparing values.
package jeus.server.config;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

public final class Utils {
	private Utils() {
	}

	/**
	 * Follows a query from the given object: each dot-separated step reads a property (getX or
	 * isX); a step "x[f=v]" picks from list x the entry whose property f is v. Returns null when
	 * a step finds nothing.
	 */
	public static Object read(Object root, String query) {
		Object current = root;
		if (query == null) {
			return current;
		}
		for (String step : query.split("\\.(?![^\\[]*\\])")) {
			if (current == null) {
				return null;
			}
			if (step.isEmpty()) {
				continue;
			}
			int bracket = step.indexOf('[');
			current = readProperty(current, bracket < 0 ? step : step.substring(0, bracket));
			if (bracket >= 0 && current instanceof List) {
				String[] selector = step.substring(bracket + 1, step.length() - 1).split("=", 2);
				Object found = null;
				for (Object entry : (List<?>) current) {
					if (selector[1].equals(String.valueOf(readProperty(entry, selector[0])))) {
						found = entry;
						break;
					}
				}
				current = found;
			}
		}
		return current;
	}

	public static Object readProperty(Object target, String property) {
		Method getter = getter(target.getClass(), property);
		if (getter == null) {
			return null;
		}
		try {
			return getter.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(property + " of " + target.getClass().getName(), e);
		}
	}

	private static Method getter(Class<?> type, String property) {
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return type.getMethod(prefix + suffix);
			} catch (NoSuchMethodException ignored) {
			}
		}
		return null;
	}

	/** Value equality; configuration objects, which have no equals of their own, are compared property by property. */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.getClass() != b.getClass()) {
			return false;
		}
		if (a instanceof List) {
			List<?> la = (List<?>) a, lb = (List<?>) b;
			if (la.size() != lb.size()) {
				return false;
			}
			for (int i = 0; i < la.size(); i++) {
				if (!equals(la.get(i), lb.get(i))) {
					return false;
				}
			}
			return true;
		}
		if (a.getClass().getName().startsWith("java") || a instanceof Enum) {
			return Objects.equals(a, b);
		}
		for (Method m : a.getClass().getMethods()) {
			boolean getter = m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
					&& (m.getName().startsWith("get") || m.getName().startsWith("is"));
			if (getter) {
				try {
					if (!equals(m.invoke(a), m.invoke(b))) {
						return false;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(m.toString(), e);
				}
			}
		}
		return true;
	}

	/** A deep copy of a configuration binding made through JAXB, or the object itself if it cannot be copied. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T copy(T value) {
		if (value == null) {
			return null;
		}
		try {
			Class type = value.getClass();
			JAXBContext context = JAXBContext.newInstance(type);
			StringWriter out = new StringWriter();
			Marshaller marshaller = context.createMarshaller();
			marshaller.marshal(new JAXBElement(new QName("copy"), type, value), out);
			return (T) context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(out.toString())), type).getValue();
		} catch (Exception e) {
			return value;
		}
	}
}
