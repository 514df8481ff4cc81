/*
 * Marks a plain servlet request as an include by setting its dispatch type after wrapping.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;

public class IncludeRequest extends ApplicationRequest {
	
	public IncludeRequest(ServletRequest request) {
		super(request);
		setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.INCLUDE);
	}

}
