package jeus.servlet.engine;

/*
 * Connecting to WebtoB runs on a dedicated thread.
 * A WebtoBProcessor is always in the connecting state.
 */
public class WebtoBProcessor extends ServletProcessor implements Dedicated {

    @Override
    public boolean isConnecting() {
        return state == State.CONNECT;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void _run() {
        // Set before super._run() so isConnecting() holds while it runs.
        state = State.CONNECT;
        super._run();
    }
}
