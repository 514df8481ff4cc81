// Stand-in for the host's listener of a transport's events; no event of it is used in this tree.
package jeus.transport;

/** Set on a Transport to be told of its events. */
public interface TransportListener {
}
