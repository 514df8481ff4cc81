// Stand-in for the host session manager's session figures of one manager.
package jeus.sessionmanager.session.monitor;

import java.io.Serializable;

public class SessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int localSessionSize;

    public int getLocalSessionSize() {
        return localSessionSize;
    }

    public void setLocalSessionSize(int localSessionSize) {
        this.localSessionSize = localSessionSize;
    }
}
