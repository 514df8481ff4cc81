/*
 * Marks a plain servlet request as a forward, except that an error dispatch keeps ERROR as its
 * dispatch type.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;

public class ForwardRequest extends ApplicationRequest {

	public ForwardRequest(ServletRequest request) {
		super(request);
		if (request.getDispatcherType() != DispatcherType.ERROR) {
			setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.FORWARD);
		}
	}

}
