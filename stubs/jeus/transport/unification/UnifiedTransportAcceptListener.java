// Stand-in for the host's listener of connections accepted on a shared listening port.
package jeus.transport.unification;

import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.transport.unification.protocol.NetworkProtocol;

/** Registered on a UnifiedTransportServer; gets the connections its protocol recognises. */
public interface UnifiedTransportAcceptListener {
    /** The protocol this listener serves; null: none (it gets connections only when alone). */
    NetworkProtocol getProtocol();

    /** The ALPN name offered for this listener on TLS ports (for example "h2"); null: none. */
    String getNameForALPN();

    /** transport is an UnifiedServerTransport, not started yet. */
    void onAccept(TransportServer transportServer, Transport transport);
}
