/*
 * Marker type shared by request and body messages.
 */
package jeus.servlet.http;

public interface HttpMessage {
}
