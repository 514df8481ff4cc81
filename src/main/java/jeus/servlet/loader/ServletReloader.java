package jeus.servlet.loader;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

import jeus.servlet.engine.DummyInstancePool;
import jeus.servlet.engine.InstancePool;
import jeus.servlet.engine.SmartInstancePool;

/**
 * Loads and initializes the servlet instance of one servlet on first use and destroys it on
 * destroy(). A SingleThreadModel servlet gets an instance pool: each getServlet takes an instance
 * that putServlet gives back. The pool keeps up to the context's maximum instance pool size (a
 * negative size means no limit, 0 means a new instance for every request).
 */
public class ServletReloader extends ContainerManagedInstanceReloader {
	protected final ServletConfig servletConfig;
	private volatile Servlet servlet;
	private volatile InstancePool instancePool;

	public ServletReloader(ContextLoader contextLoader, String className, ServletConfig servletConfig) {
		super(contextLoader, className);
		this.servletConfig = servletConfig;
	}

	/**
	 * The servlet to run a request with; it must be handed back through putServlet.
	 */
	public Servlet getServlet() throws ServletException {
		Servlet current = servlet;
		if (current == null) {
			synchronized (this) {
				if (servlet == null) {
					servlet = load();
				}
				current = servlet;
			}
		}
		InstancePool pool = instancePool;
		return (pool != null) ? pool.getFreeInstance() : current;
	}

	@SuppressWarnings("deprecation")
	private Servlet load() throws ServletException {
		Object instance = getInstance();
		if (!(instance instanceof Servlet)) {
			super.destroy();
			throw new ServletException(className);
		}
		Servlet loaded = (Servlet) instance;
		try {
			loaded.init(servletConfig);
		} catch (ServletException | RuntimeException | Error e) {
			super.destroy();
			throw e;
		}
		if (loaded instanceof SingleThreadModel) {
			int maxPoolSize = contextLoader.getContext().getMaxInstancePoolSize();
			if (maxPoolSize == 0) {
				instancePool = new DummyInstancePool(loaded.getClass(), servletConfig);
			} else {
				instancePool = new SmartInstancePool(maxPoolSize, loaded.getClass(), servletConfig, loaded);
			}
		}
		return loaded;
	}

	public void putServlet(Servlet used) {
		InstancePool pool = instancePool;
		if (pool != null && used != null) {
			pool.putActiveInstance(used);
		}
	}

	@Override
	public void destroy() {
		Servlet current;
		InstancePool pool;
		synchronized (this) {
			current = servlet;
			pool = instancePool;
			servlet = null;
			instancePool = null;
		}
		if (pool != null) {
			// the pool destroys every instance it made, the first one included
			pool.release();
			if (pool instanceof DummyInstancePool) {
				current.destroy();
			}
		} else if (current != null) {
			current.destroy();
		}
		super.destroy();
	}
}
