/*
 * Running records start and end times around a single change of state to PREPARE; the processor
 * reports zero room and does nothing when its thread exits.
 */
package jeus.servlet.engine;

public class ServletProcessor extends Processor {

    protected enum State {
        IDLE, CONNECT, READ_REQUEST, PREPARE, FIND_SERVICE, SERVICE, CLEANUP
    }

    /**
     * The field is volatile so that a state set by the running thread is visible to other threads
     * reading it.
     */
    protected volatile State state;

    protected long startTime;
    protected long endTime;

    public void _run() {
        this.startTime = System.currentTimeMillis();
        this.state = State.PREPARE;
        this.endTime = System.currentTimeMillis();
    }

    public int roomSize() {
        return 0;
    }

    public void threadExitCallback() {
    }
}
