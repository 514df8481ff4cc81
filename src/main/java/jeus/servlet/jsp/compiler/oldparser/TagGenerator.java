/*
 * Emits Java source for custom tags, sharing state with the other tag generators: two stacks of
 * output-writer and body-content variable names, a table that numbers tag handler variables, and a
 * scripting-variable group that decides which variables may still be declared. Subclasses push a
 * name before emitting nested code and pop it afterwards, so while pushes and pops pair up, the
 * top of each stack names the innermost tag's variable. getParentTag walks the generator parent
 * chain to find the enclosing tag start. declareVariables writes declarations and pageContext
 * lookups for the variables of one scope.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.loader.JspReloader;

abstract class TagGenerator extends Generator {

	/**
	 * Keyed by "prefix:shortName", holding the next number to append for that tag; shared between
	 * generators, so getTagVarNumbers locks on it.
	 */
	private Hashtable tagVarNumbers;

	private ScriptingVariableChecker svChecker;

	/**
	 * Taken from the checker once at construction and consulted by declareVariables.
	 */
	private ScriptingVariableGroup group;

	private Stack tagOutStack;

	private Stack tagContentStack;

	static class TagVariableData {
		String tagHandlerInstanceName;

		String tagEvalVarName;

		boolean isImplementsSimpleTag;

		TagVariableData(String tagHandlerInstanceName, String tagEvalVarName, boolean isImplementsSimpleTag) {
			this.tagHandlerInstanceName = tagHandlerInstanceName;
			this.tagEvalVarName = tagEvalVarName;
			this.isImplementsSimpleTag = isImplementsSimpleTag;
		}
	}

	protected TagGenerator(Stack outputStack, Stack contentStack, Hashtable table,
						   ScriptingVariableChecker svChecker) {
		tagOutStack = outputStack;
		tagContentStack = contentStack;
		tagVarNumbers = table;
		this.svChecker = svChecker;
		group = svChecker.getMyGroup();
	}

	/**
	 * Stack.peek throws EmptyStackException if no name was pushed.
	 */
	protected String getOutName() {
		return (String) tagOutStack.peek();
	}

	protected void pushOutName(String out) {
		tagOutStack.push(out);
	}

	protected void popOutName() {
		tagOutStack.pop();
	}

	protected String getContentName() {
		return (String) tagContentStack.peek();
	}

	protected void pushContentName(String content) {
		tagContentStack.push(content);
	}

	protected void popContentName() {
		tagContentStack.pop();
	}

	/**
	 * Skips non-tag generators up the parent links and returns the nearest TagBeginGenerator, or
	 * null once the root is passed.
	 */
	protected CustomTagParser.TagBeginGenerator getParentTag() {
		Generator gen = parent;
		while (gen != null) {
			if (gen instanceof CustomTagParser.TagBeginGenerator) {
				return (CustomTagParser.TagBeginGenerator) gen;
			}
			gen = gen.parent;
		}
		return null;
	}

	/**
	 * Example: the first call for prefix "c" and tag "forEach" stores 1 and returns "c_forEach_0";
	 * the next call returns "c_forEach_1" and stores 2. The key uses the raw names, while the
	 * variable name uses the converted ones.
	 */
	protected String getTagVarName(String prefix, String shortTagName) {
		synchronized (tagVarNumbers) {
			String tag = prefix + ':' + shortTagName;
			prefix = JspReloader.convertSpecialCharacter(prefix);
			shortTagName = JspReloader.convertSpecialCharacter(shortTagName);
			String varName = prefix + "_" + shortTagName + "_";
			if (tagVarNumbers.get(tag) != null) {
				Integer count = (Integer) tagVarNumbers.get(tag);
				varName = varName + count.intValue();
				tagVarNumbers.put(tag, new Integer(count.intValue() + 1));
				return varName;
			} else {
				tagVarNumbers.put(tag, new Integer(1));
				return varName + "0";
			}
		}
	}

	/**
	 * Uses tvi when it is non-empty, otherwise vi, and handles only entries whose scope equals the
	 * given scope. A declaration needs the entry's declare flag, the declare argument and the
	 * group's approval. An update assigns the pageContext.findAttribute result, cast to the
	 * entry's class name.
	 */
	protected void declareVariables(ServletWriter writer, VariableInfo[] vi, TagVariableInfo[] tvi, boolean declare,
									boolean update, int scope, Checker braceCheck, Checker customTagCheck) {
		if (tvi != null && tvi.length > 0) {
			for (int i = 0; i < tvi.length; i++) {
				if (tvi[i].getScope() == scope) {
					String varName = tvi[i].getNameGiven();
					// Falls back to the name held in an attribute when no fixed name is given,
					// whether it is null or empty.
					if (varName == null || varName.length() == 0) {
						varName = tvi[i].getNameFromAttribute();
					}

					if (tvi[i].getDeclare() && declare && group.isDeclarable(varName, tvi[i].getScope(), braceCheck, customTagCheck)) {
						writer.println(tvi[i].getClassName() + " " + varName + " = null;");
					}

					if (update) {
						writer.println(varName + " = (" + tvi[i].getClassName() + ") pageContext.findAttribute(" + ServletWriter.quoteString(varName) + ");");
					}
				}
			}
		} else if (vi != null && vi.length > 0) {
			for (int i = 0; i < vi.length; i++) {
				if (vi[i].getScope() == scope) {
					if (vi[i].getDeclare() && declare && group.isDeclarable(vi[i].getVarName(), vi[i].getScope(), braceCheck, customTagCheck)) {
						writer.println(vi[i].getClassName() + " " + vi[i].getVarName() + " = null;");
					}

					if (update) {
						writer.println(vi[i].getVarName() + " = (" + vi[i].getClassName() + ") pageContext.findAttribute(" + ServletWriter.quoteString(vi[i].getVarName()) + ");");
					}
				}
			}
		}
	}
}
