/*
 * Empty abstract base type with no fields or methods of its own.
 */
package jeus.servlet.webtob;

public abstract class WJPRequest {

}
