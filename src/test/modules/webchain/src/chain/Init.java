package chain;

import java.util.Set;
import javax.servlet.*;

/** Adds a filter after the declared ones and a request listener. */
public class Init implements ServletContainerInitializer {
	public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
		ctx.addFilter("sci", Trace.class).addMappingForUrlPatterns(null, true, "/echo/*");
		ctx.addListener(Events.Sci.class);
	}
}
