package sci;

import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

/** Records the Marker and @WebServlet classes it is given and adds the servlet "sci". */
@HandlesTypes({ deploy.Marker.class, javax.servlet.annotation.WebServlet.class })
public class Init implements ServletContainerInitializer {
	@Override
	public void onStartup(Set<Class<?>> classes, ServletContext context) {
		Set<String> names = new TreeSet<>();
		for (Class<?> c : classes) {
			names.add(c.getSimpleName());
		}
		context.setAttribute("sci", String.join(",", names));
		context.addServlet("sci", deploy.Echo.class).addMapping("/sci");
	}
}
