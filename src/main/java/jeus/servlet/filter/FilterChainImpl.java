package jeus.servlet.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.filter.FilterManager.FilterHolder;
import jeus.util.ExecutionContext;

/**
 * One pass through the filters that apply to a dispatch: each doFilter call runs the next filter,
 * and the call after the last filter runs the servlet. A filter that does not support async
 * processing turns it off for the rest of the dispatch.
 */
public class FilterChainImpl implements FilterChain {
	private final List<FilterHolder> filters;
	private final ExecutionWrapper wrapper;
	private int position;

	FilterChainImpl(List<FilterHolder> filters, ExecutionWrapper wrapper) {
		this.filters = filters;
		this.wrapper = wrapper;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (position < filters.size()) {
			FilterHolder holder = filters.get(position++);
			ExecutionContext executionContext = ExecutionContext.getExecutionContext();
			if (!holder.isAsyncSupported()) {
				executionContext.put(ExecutionWrapper.ASYNC_SUPPORTED_CONTEXT_NAME, Boolean.FALSE);
			} else if (!executionContext.containsKey(ExecutionWrapper.ASYNC_SUPPORTED_CONTEXT_NAME)) {
				executionContext.put(ExecutionWrapper.ASYNC_SUPPORTED_CONTEXT_NAME, Boolean.TRUE);
			}
			holder.getFilter().doFilter(request, response, this);
		} else {
			wrapper.executeServlet(request, response);
		}
	}
}
