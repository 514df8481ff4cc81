// Stand-in for the host server's XML binding helpers: the schema defaults of JAXB binding objects.
package jeus.util.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

public final class XMLUtils {
	/** What @XmlElement(defaultValue) holds when no default is given. */
	private static final String NO_DEFAULT = "\u0000";

	private XMLUtils() {
	}

	/**
	 * Sets every null field of a binding object whose @XmlElement names a default to that default,
	 * converted to the field type, and does the same in nested binding objects (classes annotated
	 * with @XmlType) and lists of them.
	 */
	public static <T> T fillDefault(T obj) {
		if (obj == null) {
			return null;
		}
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(obj);
					if (value == null) {
						String def = defaultOf(field);
						if (def != null) {
							field.set(obj, convert(def, field.getType()));
						}
					} else if (value instanceof Collection) {
						for (Object item : (Collection<?>) value) {
							if (item != null && item.getClass().isAnnotationPresent(XmlType.class)) {
								fillDefault(item);
							}
						}
					} else if (value.getClass().isAnnotationPresent(XmlType.class) && !value.getClass().isEnum()) {
						fillDefault(value);
					}
				} catch (ReflectiveOperationException | RuntimeException e) {
					throw new IllegalStateException("cannot fill the default of " + c.getName() + "." + field.getName(), e);
				}
			}
		}
		return obj;
	}

	/** The schema default of a field of a binding class (or its superclasses), converted to type; null when none. */
	public static <T> T getDefaultValue(Class<?> bindingClass, String fieldName, Class<T> type) {
		for (Class<?> c = bindingClass; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				String def = defaultOf(c.getDeclaredField(fieldName));
				return def == null ? null : type.cast(convert(def, type));
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot convert the default of " + c.getName() + "." + fieldName, e);
			}
		}
		return null;
	}

	private static String defaultOf(Field field) {
		XmlElement element = field.getAnnotation(XmlElement.class);
		return element == null || NO_DEFAULT.equals(element.defaultValue()) ? null : element.defaultValue();
	}

	private static Object convert(String s, Class<?> type) throws ReflectiveOperationException {
		s = s.trim();
		if (type == String.class || type == Object.class) {
			return s;
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(s);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(s);
		} else if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(s);
		} else if (type == Short.class || type == short.class) {
			return Short.valueOf(s);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(s);
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(s);
		} else if (type == java.math.BigInteger.class) {
			return new java.math.BigInteger(s);
		} else if (type.isEnum()) {
			try {
				Method fromValue = type.getMethod("fromValue", String.class);
				return fromValue.invoke(null, s);
			} catch (NoSuchMethodException e) {
				for (Object constant : type.getEnumConstants()) {
					if (((Enum<?>) constant).name().equalsIgnoreCase(s.replace('-', '_'))) {
						return constant;
					}
				}
				throw new IllegalArgumentException(s + " is no constant of " + type.getName());
			}
		}
		throw new IllegalArgumentException("no conversion of a default to " + type.getName());
	}
}
