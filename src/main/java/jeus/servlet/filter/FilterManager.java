/*
 * Keeps one context's filters: declared and programmatically added filters share one name-keyed
 * map kept in insertion order, their mappings share one ordered list, and each holder creates and
 * initializes its instance on first use through a reloader. start walks a snapshot of the holders
 * to initialize each one, destroy walks another snapshot to tear them down, and getMatchingFilters
 * reads the mapping list on each dispatch to build the chain. A holder's setters and mapping
 * methods throw IllegalStateException once the context reports itself initialized.
 */
package jeus.servlet.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.FilterMappingDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The filters of one context: their declarations, their mappings in order, and their instances,
 * which are made and initialized when the context starts and destroyed with it.
 */
public class FilterManager {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.filter");

	private final Context context;
	/**
	 * Insertion order decides the order in which start initializes filters. Iterating a
	 * synchronized map needs its lock, which is why snapshot and getFilterRegistrations copy it
	 * inside synchronized (filters).
	 */
	private final Map<String, FilterHolder> filters = Collections.synchronizedMap(new LinkedHashMap<String, FilterHolder>());
	/**
	 * Copy-on-write lets getMatchingFilters and getTargets iterate without locking while mappings
	 * are being added.
	 */
	private final List<FilterMappingDescriptor> mappings = new CopyOnWriteArrayList<>();
	/** Mappings added programmatically before the declared ones, at the head of the list. */
	private int leadingMappings;

	public FilterManager(Context context) {
		this.context = context;
	}

	/**
	 * Adds the declared filters; a declaration replaces an earlier one of the same name.
	 */
	public void addFilterDefs(Map<String, FilterDef> defs) {
		if (defs == null) {
			return;
		}
		for (FilterDef def : defs.values()) {
			// A null instance means the reloader builds the filter from its class name when
			// getFilter first runs.
			FilterHolder holder = new FilterHolder(def.getFilterName(), def.getFilterClass(), null);
			holder.asyncSupported = def.isAsyncSupported();
			holder.initParameters.putAll(def.getInitParameters());
			// Replaces any holder already stored under that name, whether it was declared or added
			// through addFilter.
			filters.put(def.getFilterName(), holder);
		}
	}

	public void addFilterMappings(List<FilterMappingDescriptor> declared) {
		if (declared != null) {
			mappings.addAll(declared);
		}
	}

	/**
	 * Registers a filter through the servlet API; null when the name is taken.
	 */
	public FilterRegistration.Dynamic addFilter(String filterName, String className, Filter filter) {
		synchronized (filters) {
			// The check and the put share one lock, so two concurrent registrations of the same
			// name cannot both succeed.
			if (filters.containsKey(filterName)) {
				return null;
			}
			FilterHolder holder = new FilterHolder(filterName, className, filter);
			filters.put(filterName, holder);
			return holder;
		}
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return filters.get(filterName);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		synchronized (filters) {
			return new LinkedHashMap<>(filters);
		}
	}

	/**
	 * Makes and initializes every filter. A filter that fails stops the start of the context.
	 */
	public void start() throws ServletException {
		// A failure in getFilter propagates out of start, so holders later in the snapshot stay
		// uninitialized while earlier ones stay initialized.
		for (FilterHolder holder : snapshot()) {
			holder.getFilter();
		}
	}

	public void destroy() {
		// FilterHolder.destroy logs a failing Filter.destroy instead of throwing, so the remaining
		// holders are still destroyed; holders never initialized are skipped.
		for (FilterHolder holder : snapshot()) {
			holder.destroy();
		}
	}

	private List<FilterHolder> snapshot() {
		// Copying under the lock lets getFilter and destroy run without holding the map's monitor.
		synchronized (filters) {
			return new ArrayList<>(filters.values());
		}
	}

	/**
	 * The filters that apply to a dispatch of the given type to the path and servlet, in the order
	 * the specification gives: first those mapped by URL pattern, then those mapped by servlet
	 * name, each in mapping order and each filter once.
	 */
	public List<FilterHolder> getMatchingFilters(DispatcherType type, String path, String servletName) {
		List<FilterHolder> matched = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			for (FilterMappingDescriptor mapping : mappings) {
				if (!mapping.getDispatcherTypes().contains(type)) {
					continue;
				}
				boolean matches = (pass == 0)
						? mapping.isUrlPattern() && path != null && matchUrlPattern(mapping.getUrlPattern(), path)
						: !mapping.isUrlPattern() && servletName != null
								&& ("*".equals(mapping.getServletName()) || servletName.equals(mapping.getServletName()));
				// A mapping that names a filter with no holder contributes nothing.
				FilterHolder holder = matches ? filters.get(mapping.getFilterName()) : null;
				// A filter matched by several mappings is kept only at its first position.
				if (holder != null && !matched.contains(holder)) {
					matched.add(holder);
				}
			}
		}
		return matched;
	}

	/**
	 * Servlet-specification URL pattern match for filters: exact, "/path/*" prefix, "/*" and
	 * "*.ext" extension patterns.
	 */
	static boolean matchUrlPattern(String pattern, String path) {
		if (pattern.equals(path) || pattern.equals("/*")) {
			return true;
		}
		if (pattern.endsWith("/*")) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			return path.startsWith(prefix) && (path.length() == prefix.length() || path.charAt(prefix.length()) == '/');
		}
		if (pattern.startsWith("*.")) {
			int slash = path.lastIndexOf('/');
			int period = path.lastIndexOf('.');
			// The last dot must come after the last slash. "*.jsp" matches "/x/p.jsp", but not
			// "/x.jsp/p" (period 2, slash 3). A path with neither character gives -1 > -1, which
			// is false. The extension is compared case-sensitively.
			return period > slash && path.substring(period + 1).equals(pattern.substring(2));
		}
		return false;
	}

	private void checkNotInitialized() {
		if (context.isContextInitialized()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3004,
					new Object[]{context.getContextName()}));
		}
	}

	/**
	 * A filter of the context: its configuration, its registration view and its instance.
	 */
	public final class FilterHolder implements FilterConfig, FilterRegistration.Dynamic {
		private final String filterName;
		private final String className;
		/**
		 * ConcurrentHashMap makes putIfAbsent atomic and allows no null names or values.
		 */
		private final Map<String, String> initParameters = new ConcurrentHashMap<>();
		private volatile boolean asyncSupported;
		private final ContainerManagedInstanceReloader reloader;

		FilterHolder(String filterName, String className, Filter filter) {
			this.filterName = filterName;
			this.className = className;
			this.reloader = new ContainerManagedInstanceReloader(context.getContextLoader(), className);
			if (filter != null) {
				reloader.setInstanceCandidate(filter);
			}
		}

		/**
		 * Volatile, so the unlocked read in getFilter sees only an instance published after its
		 * init has returned.
		 */
		private volatile Filter filter;

		/**
		 * The initialized instance, made on first use.
		 */
		public Filter getFilter() throws ServletException {
			// Double-checked locking: only callers that find no instance take the lock, and the
			// second check stops two threads from both creating one.
			Filter current = filter;
			if (current == null) {
				synchronized (this) {
					if (filter == null) {
						Object instance = reloader.getInstance();
						// Any object that is not a Filter, including null, releases the reloader
						// and fails the call.
						if (!(instance instanceof Filter)) {
							reloader.destroy();
							throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3233, className));
						}
						try {
							((Filter) instance).init(this);
						} catch (ServletException | RuntimeException | Error e) {
							// On a failed init the field stays null, so a later getFilter call
							// tries again.
							reloader.destroy();
							throw e;
						}
						filter = (Filter) instance;
					}
					current = filter;
				}
			}
			return current;
		}

		void destroy() {
			Filter current;
			// The field is cleared under the lock so getFilter stops returning this instance, and
			// a second destroy finds null and does nothing. Filter.destroy itself runs outside the
			// lock.
			synchronized (this) {
				current = filter;
				filter = null;
			}
			if (current != null) {
				try {
					current.destroy();
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3233_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3233_LEVEL, JeusMessage_WebContainer2._3233, className, t);
					}
				}
				reloader.destroy();
			}
		}

		public boolean isAsyncSupported() {
			return asyncSupported;
		}

		@Override
		public String getFilterName() {
			return filterName;
		}

		@Override
		public ServletContext getServletContext() {
			return context;
		}

		@Override
		public String getInitParameter(String name) {
			return initParameters.get(name);
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			// Enumerates the live key set, so names added during the walk may or may not appear.
			return Collections.enumeration(initParameters.keySet());
		}

		@Override
		public String getName() {
			return filterName;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public boolean setInitParameter(String name, String value) {
			if (name == null || value == null) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
			}
			checkNotInitialized();
			// Returns false and keeps the existing value when the name is already set.
			return initParameters.putIfAbsent(name, value) == null;
		}

		@Override
		public Set<String> setInitParameters(Map<String, String> parameters) {
			// The update is all or nothing. For example, with "a" already set, passing {a, b}
			// returns {a} and leaves "b" unset.
			Set<String> conflicts = new HashSet<>();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
				}
				if (initParameters.containsKey(entry.getKey())) {
					conflicts.add(entry.getKey());
				}
			}
			if (!conflicts.isEmpty()) {
				// The initialized check still runs here, so after initialization the call throws
				// instead of reporting the conflicts.
				checkNotInitialized();
				return conflicts;
			}
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				// A name that another thread sets between the two passes ends up in the returned
				// conflicts.
				if (!setInitParameter(entry.getKey(), entry.getValue())) {
					conflicts.add(entry.getKey());
				}
			}
			return conflicts;
		}

		@Override
		public Map<String, String> getInitParameters() {
			// The result is a copy, so later parameter changes do not show in it.
			return Collections.unmodifiableMap(new LinkedHashMap<>(initParameters));
		}

		@Override
		public void setAsyncSupported(boolean isAsyncSupported) {
			checkNotInitialized();
			this.asyncSupported = isAsyncSupported;
		}

		@Override
		public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... servletNames) {
			addMappings(dispatcherTypes, isMatchAfter, false, servletNames);
		}

		@Override
		public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns) {
			addMappings(dispatcherTypes, isMatchAfter, true, urlPatterns);
		}

		private void addMappings(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, boolean urlPattern, String... targets) {
			// A null or empty target array is rejected before the initialized check runs.
			if (targets == null || targets.length == 0) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
			}
			checkNotInitialized();
			// The lock makes the leadingMappings++ and the indexed insert one step.
			synchronized (mappings) {
				for (String target : targets) {
					FilterMappingDescriptor mapping = new FilterMappingDescriptor(filterName, target, urlPattern, dispatcherTypes);
					if (isMatchAfter) {
						mappings.add(mapping);
					} else {
						// Mappings not marked match-after go after earlier such mappings and
						// before the declared ones, keeping call order. For example, calls for F1
						// and then F2 give [F1, F2, declared...].
						mappings.add(leadingMappings++, mapping);
					}
				}
			}
		}

		@Override
		public Collection<String> getServletNameMappings() {
			return getTargets(false);
		}

		@Override
		public Collection<String> getUrlPatternMappings() {
			return getTargets(true);
		}

		private Collection<String> getTargets(boolean urlPattern) {
			List<String> targets = new ArrayList<>();
			for (FilterMappingDescriptor mapping : mappings) {
				// Targets come back in mapping order, in a new list on each call.
				if (mapping.getFilterName().equals(filterName) && mapping.isUrlPattern() == urlPattern) {
					targets.add(urlPattern ? mapping.getUrlPattern() : mapping.getServletName());
				}
			}
			return targets;
		}

		@Override
		public String toString() {
			return filterName + "(" + className + ")";
		}
	}
}
