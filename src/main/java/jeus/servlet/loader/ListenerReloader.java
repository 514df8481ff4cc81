package jeus.servlet.loader;

/**
 * Holds the instance of one application listener, made from its class name through the context
 * loader, or the instance the application registered.
 */
public class ListenerReloader extends ContainerManagedInstanceReloader {
	public ListenerReloader(ContextLoader contextLoader, String className) {
		super(contextLoader, className);
	}
}
