package jeus.servlet.jsp.compiler.oldparser;

/** A jsp:attribute of an action, whose body FragmentClassGenerator may hold; this package has no jsp:attribute action. */
final class JspAttribute {
}
