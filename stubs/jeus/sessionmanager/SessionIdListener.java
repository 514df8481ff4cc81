// Stand-in for the host session manager's listener of session id changes. The event is the servlet API's HttpSessionEvent.
package jeus.sessionmanager;

public interface SessionIdListener {
    void notifySessionIdChanged(Object event, String originalId);
}
