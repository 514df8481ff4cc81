/*
 * Settings for an AJP13 listener: on top of the inherited connection and access-control values it
 * adds a server-listener reference name and a thread pool descriptor, both stored as given.
 */
package jeus.servlet.descriptor;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

public class Ajp13ListenerDescriptor extends ListenerDescriptor {

    private String serverListenerRefName;

    private ThreadPoolDescriptor tpd;

    public void setServerListenerRefName(String name) {
        serverListenerRefName = name;
    }

    public String getServerListenerRefName() {
        return serverListenerRefName;
    }

    public void setThreadPoolDescriptor(ThreadPoolDescriptor threadPoolDescriptor) {
        tpd = threadPoolDescriptor;
    }

    public ThreadPoolDescriptor getThreadPoolDescriptor() {
        return tpd;
    }
}
