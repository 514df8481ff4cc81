/*
 * Empty interface that declares no methods and is usable only as a type marker.
 */
package jeus.servlet.webtob;

public interface WJPResponse {

}
