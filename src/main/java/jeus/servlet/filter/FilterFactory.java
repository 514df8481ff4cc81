package jeus.servlet.filter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;

import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.filter.FilterManager.FilterHolder;

/**
 * Builds the filter chain of a dispatch from the filters of the target's context that are mapped
 * to the dispatch type, the dispatch path and the target servlet.
 */
public final class FilterFactory {
	private static final FilterFactory INSTANCE = new FilterFactory();

	private static final String DISPATCHER_TYPE = "jeus.servlet.filter.DISPATCHER_TYPE";
	private static final String DISPATCHER_REQUEST_PATH = "jeus.servlet.filter.DISPATCHER_REQUEST_PATH";

	private FilterFactory() {
	}

	public static FilterFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The chain for running the wrapper on the request, or null when no filter applies. The type
	 * and path of the dispatch are read from the request's dispatcher attributes.
	 */
	public FilterChainImpl createFilterChain(ExecutionWrapper wrapper, ServletRequest request) {
		if (wrapper == null || wrapper.getContext() == null) {
			return null;
		}
		// the target's requirements hold for its filters too, so they are recorded first
		wrapper.prepareExecutionContext();
		Object type = request.getAttribute(DISPATCHER_TYPE);
		DispatcherType dispatcherType = (type instanceof DispatcherType) ? (DispatcherType) type : request.getDispatcherType();
		String path = (String) request.getAttribute(DISPATCHER_REQUEST_PATH);
		List<FilterHolder> filters = wrapper.getContext().getServletManager().getFilterManager()
				.getMatchingFilters(dispatcherType, path, wrapper.getName());
		return filters.isEmpty() ? null : new FilterChainImpl(filters, wrapper);
	}

	/**
	 * The names of the filters a request for the path would pass through before the wrapper.
	 */
	public List<String> getRequestFilterFlow(String path, ExecutionWrapper wrapper) {
		List<String> names = new ArrayList<>();
		for (FilterHolder holder : wrapper.getContext().getServletManager().getFilterManager()
				.getMatchingFilters(DispatcherType.REQUEST, path, wrapper.getName())) {
			names.add(holder.getFilterName());
		}
		return names;
	}
}
