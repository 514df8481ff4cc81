/*
 * Defines an ordered chain of valves for a context or virtual host. Valves added one by one sit
 * alongside a basic valve set separately, and getFirst returns the valve where invocation starts.
 */
package jeus.servlet.valve;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.VirtualHost;

public interface Pipeline{

    public void addValve(Valve valve);
    public Valve[] getValves();
    public void removeValve(Valve valve);
    public Valve getFirst();
    public void setBasic(Valve valve);
    public Context getContext();
    public VirtualHost getVirtualHost();
    public void setContext(Context context);
    public void setVirtualHost(VirtualHost virtualHost);

}
