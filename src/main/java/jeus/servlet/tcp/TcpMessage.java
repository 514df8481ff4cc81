/*
 * Marker interface with no methods, implemented by TcpRequest and TcpBody, which the reader passes
 * back as parse results.
 */
package jeus.servlet.tcp;

public interface TcpMessage {
}
