// Stand-in for the host session manager's router: how session ids carry and check a routing suffix.
package jeus.sessionmanager;

public interface Router {
    /** The id with this server's routing suffix. */
    String augment(String id);

    boolean isStickyRoutingEnabled();

    /** The routing name as configured, then its encoded form as it appears in ids. */
    String[] getRoutingInfo();

    boolean isRoutingIdMatched(String id);

    /** The id to send back when a requested id routes elsewhere; null when it already routes here. */
    String rerouteCookie(String requestedId);
}
