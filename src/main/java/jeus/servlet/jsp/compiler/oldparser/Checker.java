package jeus.servlet.jsp.compiler.oldparser;

import java.util.Stack;

/**
 * Tracks the nesting of one kind of Java block in the generated code (scriptlet braces, custom tag
 * bodies), so a variable declared in a block counts as declared only while that block is open.
 */
final class Checker {
	private final Stack<Object> open = new Stack<>();

	void open() {
		open.push(new Object());
	}

	void close() {
		open.pop();
	}

	/** The innermost open block, null at the outermost level. */
	Object current() {
		return open.isEmpty() ? null : open.peek();
	}

	boolean isOpen(Object block) {
		return block == null || open.contains(block);
	}
}
