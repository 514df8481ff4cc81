package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

/**
 * One target of a filter-mapping: a url-pattern or a servlet name, with the dispatcher types it
 * applies to (REQUEST when none is given).
 */
public class FilterMappingDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String filterName;
	private final String target;
	private final boolean urlPattern;
	private final EnumSet<DispatcherType> dispatcherTypes;

	public FilterMappingDescriptor(String filterName, String target, boolean urlPattern,
			Collection<DispatcherType> dispatcherTypes) {
		this.filterName = filterName;
		this.target = target;
		this.urlPattern = urlPattern;
		this.dispatcherTypes = dispatcherTypes == null || dispatcherTypes.isEmpty() ? EnumSet.of(DispatcherType.REQUEST)
				: EnumSet.copyOf(dispatcherTypes);
	}

	public String getFilterName() {
		return filterName;
	}

	/** The url-pattern, or null when this maps a servlet name. */
	public String getUrlPattern() {
		return urlPattern ? target : null;
	}

	/** The servlet name, or null when this maps a url-pattern. */
	public String getServletName() {
		return urlPattern ? null : target;
	}

	public boolean isUrlPattern() {
		return urlPattern;
	}

	public EnumSet<DispatcherType> getDispatcherTypes() {
		return dispatcherTypes;
	}

	@Override
	public String toString() {
		return filterName + "->" + target + dispatcherTypes;
	}
}
