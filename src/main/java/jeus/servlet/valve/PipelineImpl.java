package jeus.servlet.valve;

import java.util.ArrayList;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.VirtualHost;

/**
 * A pipeline as a list of valves linked in the order they were added, with the basic valve at
 * the end: every valve's next is the valve after it, and the last one's next is the basic valve.
 */
public class PipelineImpl implements Pipeline {
    private final List<Valve> valves = new ArrayList<Valve>();
    private Valve basic;
    private Context context;
    private VirtualHost virtualHost;

    public synchronized void addValve(Valve valve) {
        valves.add(valve);
        link();
    }

    /**
     * The added valves in order, followed by the basic valve when set.
     */
    public synchronized Valve[] getValves() {
        List<Valve> all = new ArrayList<Valve>(valves);
        if (basic != null) {
            all.add(basic);
        }
        return all.toArray(new Valve[all.size()]);
    }

    public synchronized void removeValve(Valve valve) {
        if (valves.remove(valve)) {
            valve.setNext(null);
            link();
        }
    }

    /**
     * Where a request enters: the first added valve, or the basic valve when none was added.
     */
    public synchronized Valve getFirst() {
        return valves.isEmpty() ? basic : valves.get(0);
    }

    public synchronized void setBasic(Valve valve) {
        this.basic = valve;
        link();
    }

    private void link() {
        for (int i = 0; i < valves.size(); i++) {
            valves.get(i).setNext(i + 1 < valves.size() ? valves.get(i + 1) : basic);
        }
    }

    public Context getContext() {
        return context;
    }

    public VirtualHost getVirtualHost() {
        return virtualHost;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setVirtualHost(VirtualHost virtualHost) {
        this.virtualHost = virtualHost;
    }
}
