package jeus.servlet.loader;

import java.util.ArrayDeque;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.util.ExecutionContext;

/**
 * Switches the current thread into a web context and back. Every preContextSwitch must be paired
 * with one postContextSwitch, which restores the thread's previous context class loader, web
 * context and execution wrapper. Switches nest.
 */
public final class WebAppContextSwitch {
	private static final String REQUEST_INSTANCE = "jeus.servlet.engine.request_instance";
	private static final String RESPONSE_INSTANCE = "jeus.servlet.engine.response_instance";

	private static final ThreadLocal<ArrayDeque<Switch>> SWITCHES = ThreadLocal.withInitial(ArrayDeque::new);

	private static final class Switch {
		final ClassLoader previousLoader;
		final Context context;
		final ExecutionWrapper wrapper;
		final boolean executionContextPushed;

		Switch(ClassLoader previousLoader, Context context, ExecutionWrapper wrapper, boolean executionContextPushed) {
			this.previousLoader = previousLoader;
			this.context = context;
			this.wrapper = wrapper;
			this.executionContextPushed = executionContextPushed;
		}
	}

	private WebAppContextSwitch() {
	}

	/**
	 * Makes the loader the thread's context class loader and its context the current web
	 * context. The current execution wrapper stays as it is.
	 */
	public static void preContextSwitch(ContextLoader contextLoader) {
		Thread thread = Thread.currentThread();
		Switch current = SWITCHES.get().peek();
		Context context = (contextLoader != null) ? contextLoader.getContext() : (current != null ? current.context : null);
		SWITCHES.get().push(new Switch(thread.getContextClassLoader(), context,
				current != null ? current.wrapper : null, false));
		if (contextLoader != null) {
			thread.setContextClassLoader(contextLoader);
		}
	}

	/**
	 * Enters the context for running the wrapper on the request: the context's loader becomes the
	 * thread's context class loader, and a new execution context is started holding the context's
	 * execution parameters and the container's own request and response. It is returned so the
	 * caller can add to it.
	 */
	public static ExecutionContext preContextSwitch(Context context, HttpServletRequestImpl request,
			HttpServletResponseImpl response, ExecutionWrapper wrapper) {
		Thread thread = Thread.currentThread();
		SWITCHES.get().push(new Switch(thread.getContextClassLoader(), context, wrapper, true));
		ExecutionContext executionContext = ExecutionContext.pushExecutionContext();
		if (context != null) {
			executionContext.putAll(context.getExecutionContextMap());
			ContextLoader loader = context.getContextLoader();
			if (loader != null) {
				thread.setContextClassLoader(loader);
			}
		}
		if (request != null) {
			executionContext.put(REQUEST_INSTANCE, request);
		}
		if (response != null) {
			executionContext.put(RESPONSE_INSTANCE, response);
		}
		return executionContext;
	}

	/**
	 * Undoes the last preContextSwitch of this thread.
	 */
	public static void postContextSwitch() {
		ArrayDeque<Switch> switches = SWITCHES.get();
		Switch last = switches.poll();
		if (last == null) {
			return;
		}
		Thread.currentThread().setContextClassLoader(last.previousLoader);
		if (last.executionContextPushed) {
			ExecutionContext.popExecutionContext();
		}
		if (switches.isEmpty()) {
			SWITCHES.remove();
		}
	}

	/**
	 * The web context the thread is in, or null outside any.
	 */
	public static Context getCurrentWebContext() {
		Switch current = SWITCHES.get().peek();
		return (current != null) ? current.context : null;
	}

	/**
	 * The wrapper of the servlet the thread is running, or null.
	 */
	public static ExecutionWrapper getCurrentExecutionWrapper() {
		Switch current = SWITCHES.get().peek();
		return (current != null) ? current.wrapper : null;
	}
}
