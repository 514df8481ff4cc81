// Stand-in for the host server's copy-on-write map: lock-free reads of an immutable snapshot, writes copy it.
package jeus.util.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteHashMap<K, V> extends AbstractMap<K, V> {
	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	/** A read-only view of the current snapshot. */
	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<>(map);
		V old = copy.put(key, value);
		map = Collections.unmodifiableMap(copy);
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		Map<K, V> copy = new HashMap<>(map);
		V old = copy.remove(key);
		map = Collections.unmodifiableMap(copy);
		return old;
	}

	@Override
	public synchronized void clear() {
		map = Collections.emptyMap();
	}
}
