// Stand-in for the host session manager's listener of session passivation and activation.
package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

public interface SessionActivationListener {
    void notifySessionActivation(Session session);

    void notifySessionPassivation(Session session);
}
