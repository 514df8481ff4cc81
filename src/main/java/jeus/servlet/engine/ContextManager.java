/*
 * Keeps a map from context path to ContextHolder, each holder grouping the contexts deployed at
 * that path. Adds and removes hold the instance lock, so the get-then-put and remove-if-empty
 * steps run as one unit; lookups, listing and clear take no lock. getContextHolder resolves a
 * request path to the holder of its nearest registered path.
 */
package jeus.servlet.engine;

import java.util.Collection;
import java.util.Map;

import jeus.servlet.util.PathUtil;
import jeus.util.collections.CopyOnWriteHashMap;

public class ContextManager {
	private final Map<String, ContextHolder> contextHolderMap;

	public ContextManager() {
		contextHolderMap = new CopyOnWriteHashMap<String, ContextHolder>();
	}

	public synchronized void addContext(String contextPath, Context context) {
		ContextHolder holder = contextHolderMap.get(contextPath);
		if (holder == null) {
			holder = new ContextHolder();
			contextHolderMap.put(contextPath, holder);
		}
		holder.addContext(context);
	}

	public synchronized void removeContext(Context context) {
		String contextPath = context.getContextPath();

		// An empty context path is looked up under the key "/".
		if (contextPath.isEmpty()) {
			contextPath = "/";
		}

		ContextHolder holder = contextHolderMap.get(contextPath);
		holder.removeContext(context);

		if (holder.isEmpty()) {
			contextHolderMap.remove(contextPath);
		}
	}

	public synchronized void removeContextHolder(String contextPath) {
		contextHolderMap.remove(contextPath);
	}

	/**
	 * Steps down until it finds a context.
	 *
	 * @param path path
	 * @return ContextHolder
	 */
	public ContextHolder getContextHolder(String path) {
		if (contextHolderMap.isEmpty()) {
			return null;
		}

		// Each miss shortens the path with PathUtil.stepDown and tries again. Reaching "/" with no
		// match returns null, as does an empty map.
		for (;;) {
			ContextHolder holder = contextHolderMap.get(path);
			if (holder != null || "/".equals(path)) {
				return holder;
			}
			path = PathUtil.stepDown(path);
		}
	}

	public Collection<ContextHolder> getContextHolders() {
		return contextHolderMap.values();
	}

	public void clear() {
		contextHolderMap.clear();
	}
}
