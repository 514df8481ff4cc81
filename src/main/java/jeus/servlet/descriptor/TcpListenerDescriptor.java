/*
 * Settings for a TCP listener: a server-listener reference name, a dispatcher config class name
 * and a thread pool descriptor, all stored as given on top of the inherited listener settings.
 */
package jeus.servlet.descriptor;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

public class TcpListenerDescriptor extends ListenerDescriptor {

    private String serverListenerRefName;
    private String dispatcherConfigClass;
    private ThreadPoolDescriptor tpd;

    public void setServerListenerRefName(String name) {
        serverListenerRefName = name;
    }

    public String getServerListenerRefName() {
        return serverListenerRefName;
    }

    public void setDispatcherConfigClass(String value) {
        dispatcherConfigClass = value;
    }

    public String getDispatcherConfigClass() {
        return dispatcherConfigClass;
    }

    public void setThreadPoolDescriptor(ThreadPoolDescriptor threadPoolDescriptor) {
        tpd = threadPoolDescriptor;
    }

    public ThreadPoolDescriptor getThreadPoolDescriptor() {
        return tpd;
    }

}
