/*
 * Marks an HTTP request as a forward, except that an error dispatch keeps ERROR as its type. It is
 * cross-context when the target context path differs from the request's.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.engine.Context;

public class ForwardHttpRequest extends ApplicationHttpRequest {

	public ForwardHttpRequest(HttpServletRequest request, Context context, String path) {
		super(request, context, path, !context.getContextPath().equals(request.getContextPath()));

		if (request.getDispatcherType() != DispatcherType.ERROR) {
			setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.FORWARD);
		}
	}

}
