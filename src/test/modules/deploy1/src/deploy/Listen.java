package deploy;

import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Adds its class name to the context attribute "listeners" (sorted: the order of annotated ones is not specified). */
public class Listen implements ServletContextListener {
	@Override
	@SuppressWarnings("unchecked")
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		if (context.getAttribute("listeners") == null) {
			context.setAttribute("listeners", new TreeSet<String>());
		}
		((Set<String>) context.getAttribute("listeners")).add(getClass().getSimpleName());
	}
}
