package jeus.servlet.jsp.compiler.oldparser;

/**
 * The bean declarations of a page as its CodeGenerator keeps them for jsp:getProperty. The
 * generated code finds a bean by name at request time, so nothing is read from it, and this
 * package has no jsp:useBean to fill it.
 */
final class BeanCache {
}
