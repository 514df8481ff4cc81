package jeus.servlet.jsp.compiler.oldparser;

/** Holds the page's scripting variable group and the block checkers the tag generators keep up to date. */
final class ScriptingVariableChecker {
	final Checker braceCheck = new Checker();
	final Checker customTagCheck = new Checker();
	private final ScriptingVariableGroup group = new ScriptingVariableGroup();

	ScriptingVariableGroup getMyGroup() {
		return group;
	}
}
