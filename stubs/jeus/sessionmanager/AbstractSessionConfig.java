// Stand-in for the host session manager's base of session configurations: the router session ids are made with.
package jeus.sessionmanager;

public abstract class AbstractSessionConfig {
    private final Router router;

    protected AbstractSessionConfig(Router router) {
        this.router = router;
    }

    /** May be null: ids then carry no routing suffix. */
    public Router getRouter() {
        return router;
    }
}
