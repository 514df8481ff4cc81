package jeus.servlet.jsp.compiler.oldparser;

/**
 * Lets template-text generators strip leading or trailing whitespace.
 */
public interface TrimEnable {
	public void forwardTrim();

	public void backwardTrim();
}
