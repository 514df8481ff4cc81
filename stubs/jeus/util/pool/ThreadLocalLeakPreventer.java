// Stand-in for the host server's remover of thread locals left behind by applications on pooled threads.
package jeus.util.pool;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ThreadLocalLeakPreventer {
	private static volatile boolean unavailable;

	private ThreadLocalLeakPreventer() {
	}

	/**
	 * Removes the thread's thread-local entries whose ThreadLocal class or value class is not under
	 * one of the kept prefixes (arrays count as their element class, primitives are kept). It needs
	 * the JDK internals opened (--add-opens java.base/java.lang=ALL-UNNAMED); without that it does
	 * nothing.
	 */
	public static void clearThreadLocal(Thread thread, String[] keptPrefixes) {
		if (unavailable) {
			return;
		}
		try {
			for (String mapField : new String[] { "threadLocals", "inheritableThreadLocals" }) {
				Field field = Thread.class.getDeclaredField(mapField);
				field.setAccessible(true);
				Object map = field.get(thread);
				if (map == null) {
					continue;
				}
				Field tableField = map.getClass().getDeclaredField("table");
				tableField.setAccessible(true);
				Method remove = map.getClass().getDeclaredMethod("remove", ThreadLocal.class);
				remove.setAccessible(true);
				Object[] table = (Object[]) tableField.get(map);
				for (Object entry : table) {
					if (entry == null) {
						continue;
					}
					Object key = ((Reference<?>) entry).get();
					if (key == null) {
						continue;
					}
					Field valueField = entry.getClass().getDeclaredField("value");
					valueField.setAccessible(true);
					Object value = valueField.get(entry);
					if (!isKept(key.getClass(), keptPrefixes) || (value != null && !isKept(value.getClass(), keptPrefixes))) {
						remove.invoke(map, key);
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			unavailable = true;
		}
	}

	private static boolean isKept(Class<?> c, String[] prefixes) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive()) {
			return true;
		}
		for (String prefix : prefixes) {
			if (c.getName().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
