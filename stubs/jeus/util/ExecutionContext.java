// Stand-in for the host server's per-thread execution context: a stack of key/value maps per thread.
package jeus.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionContext extends java.util.HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	private static final ThreadLocal<ArrayDeque<ExecutionContext>> STACKS = ThreadLocal.withInitial(ArrayDeque::new);

	/** The innermost context of the current thread; one is made when the thread has none. */
	public static ExecutionContext getExecutionContext() {
		ArrayDeque<ExecutionContext> stack = STACKS.get();
		if (stack.isEmpty()) {
			stack.push(new ExecutionContext());
		}
		return stack.peek();
	}

	/** Starts a new innermost context on the current thread and returns it. */
	public static ExecutionContext pushExecutionContext() {
		ExecutionContext context = new ExecutionContext();
		STACKS.get().push(context);
		return context;
	}

	/** Ends the innermost context of the current thread and returns it (null when none). */
	public static ExecutionContext popExecutionContext() {
		ArrayDeque<ExecutionContext> stack = STACKS.get();
		ExecutionContext context = stack.poll();
		if (stack.isEmpty()) {
			STACKS.remove();
		}
		return context;
	}

	/** The value of the innermost context that holds the key, or null. */
	public static Object getFromContextStacks(String key) {
		for (ExecutionContext context : STACKS.get()) {
			if (context.containsKey(key)) {
				return context.get(key);
			}
		}
		return null;
	}

	/** The values of every context that holds the key, outermost first. */
	public static List<Object> getValuesInContextStacks(String key) {
		List<Object> values = new ArrayList<>();
		for (Iterator<ExecutionContext> it = STACKS.get().descendingIterator(); it.hasNext();) {
			ExecutionContext context = it.next();
			if (context.containsKey(key)) {
				values.add(context.get(key));
			}
		}
		return values;
	}
}
