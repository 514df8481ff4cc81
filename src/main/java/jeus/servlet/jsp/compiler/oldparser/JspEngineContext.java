package jeus.servlet.jsp.compiler.oldparser;

/** The compilation context a tag library may be tied to (TagLibraryInfoImpl.ctxt); nothing in this package sets one. */
final class JspEngineContext {
}
