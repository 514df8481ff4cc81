// Stand-in for the host session manager's listener of session creation and destruction.
package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

public interface SessionListener {
    void notifySessionCreation(Session session);

    /** Called before the session's attributes are removed. */
    void notifySessionDestruction(Session session);
}
