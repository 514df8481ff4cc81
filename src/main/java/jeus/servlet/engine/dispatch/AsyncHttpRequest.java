/*
 * Marks an HTTP request as an async dispatch, treating it as cross-context when the target context
 * path differs from the request's, such as /shop against /admin.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.engine.Context;

public class AsyncHttpRequest extends ApplicationHttpRequest {

	public AsyncHttpRequest(HttpServletRequest request, Context context, String path) {
		super(request, context, path, !context.getContextPath().equals(request.getContextPath()));

		setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ASYNC);
	}

}
