// Stand-in for the host session manager's listener of session attribute changes. The event is the servlet API's HttpSessionBindingEvent.
package jeus.sessionmanager;

public interface SessionAttributeListener {
    void notifyAttibuteAddition(Object event);

    /** The event carries the replaced value. */
    void notifyAttibuteReplacement(Object event);

    void notifyAttibuteRemoval(Object event);
}
