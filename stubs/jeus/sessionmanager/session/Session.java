// Stand-in for the host session manager's session.
package jeus.sessionmanager.session;

public interface Session {
    String getId();
}
