/*
 * Settings for a Tmax connector, adding the server group, type and name, a backup address and
 * port, a version, an XA resource class name, a dispatcher config class and a thread pool to the
 * inherited web server address, port and reconnect settings. A separate TmaxConnectorDescriptor
 * can be linked as the backup server, so the backup carries its own complete set of the same
 * settings. Apart from the version, every setter stores its value as given.
 */
package jeus.servlet.descriptor;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

public class TmaxConnectorDescriptor extends ConnectorDescriptor {

    private String serverGroupName;
    private String serverType;
    private String serverName;
    private String tmaxBackupAddress;
    private int tmaxBackupPort;
    /**
     * Stays "3X" unless a non-null value is set.
     */
    private String tmaxVersion = "3X";
    private String XAResourceClass;

    private String dispatcherConfigClass;

    private TmaxConnectorDescriptor backupDescriptor;

    private ThreadPoolDescriptor tpd;

    public String getServerGroupName() {
        return serverGroupName;
    }

    public void setServerGroupName(String serverGroupName) {
        this.serverGroupName = serverGroupName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getTmaxBackupAddress() {
        return tmaxBackupAddress;
    }

    public void setTmaxBackupAddress(String tmaxBackupAddress) {
        this.tmaxBackupAddress = tmaxBackupAddress;
    }

    public int getTmaxBackupPort() {
        return tmaxBackupPort;
    }

    public void setTmaxBackupPort(int tmaxBackupPort) {
        this.tmaxBackupPort = tmaxBackupPort;
    }

    public void setTmaxVersion(String tmaxVersion) {

        // A null argument is ignored, so the version is never null.
        if (tmaxVersion != null) {
            this.tmaxVersion = tmaxVersion;
        }
    }

    public String getTmaxVersion() {
        return tmaxVersion;
    }

    public String getXAResourceClass() {
        return XAResourceClass;
    }

    public void setXAResourceClass(String s) {
        XAResourceClass = s;
    }

    public void setDispatcherConfigClass(String value) {
        dispatcherConfigClass = value;
    }

    public String getDispatcherConfigClass() {
        return dispatcherConfigClass;
    }

    /**
     * Stored as given, with no check that it differs from this descriptor.
     */
    public void setBackupServerDescriptor(TmaxConnectorDescriptor backupDiscriptor) {
        backupDescriptor = backupDiscriptor;
    }

    public TmaxConnectorDescriptor getBackupServerDescriptor() {
        return backupDescriptor;
    }

    public void setThreadPoolDescriptor(ThreadPoolDescriptor threadPoolDescriptor) {
        tpd = threadPoolDescriptor;
    }

    public ThreadPoolDescriptor getThreadPoolDescriptor() {
        return tpd;
    }

}
