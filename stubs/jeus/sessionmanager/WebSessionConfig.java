// Stand-in for the host session manager's configuration of web sessions: the servlet context and the listeners notified of session events.
package jeus.sessionmanager;

import javax.servlet.ServletContext;

/** A listener getter may return null: nobody is notified then. */
public interface WebSessionConfig {
    ServletContext getServletContext();

    SessionListener getPostCreationListenerSupport();

    SessionListener getPreDestructionListenerSupport();

    SessionActivationListener getPostActivationListenerSupport();

    SessionActivationListener getPrePassivationListenerSupport();

    SessionAttributeListener getAttributeListenerSupport();

    SessionIdListener getSessionIdListenerSupport();
}
