/*
 * Marks an HTTP request as an include. Cross-context is decided against the given context path, or
 * against the request's own path when that is null.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.engine.Context;

public class IncludeHttpRequest extends ApplicationHttpRequest {

	public IncludeHttpRequest(HttpServletRequest request, Context context, String path, String contextPath) {
		super(request, context, path, !context.getContextPath().equals(contextPath != null ? contextPath : request.getContextPath()));

		setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.INCLUDE);
	}
}
