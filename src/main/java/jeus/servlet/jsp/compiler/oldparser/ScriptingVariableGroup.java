package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

/** The scripting variables declared in one Java scope of a generated page, with the blocks they were declared in. */
final class ScriptingVariableGroup {
	private final Hashtable<String, Object[]> declared = new Hashtable<>();

	/**
	 * Whether name may be declared now: not while an earlier declaration's blocks are still open.
	 * A true answer records the declaration in the current blocks.
	 */
	boolean isDeclarable(String name, int scope, Checker braceCheck, Checker customTagCheck) {
		Object[] blocks = declared.get(name);
		if (blocks != null && braceCheck.isOpen(blocks[0]) && customTagCheck.isOpen(blocks[1]))
			return false;
		declared.put(name, new Object[] { braceCheck.current(), customTagCheck.current() });
		return true;
	}
}
