/*
 * Settings for a connector that connects out to a web server address and port, adding a reconnect
 * count and interval. The defaults are the loopback address, port -1, a count of Integer.MAX_VALUE
 * and an interval of 5000. The access-control methods are overridden so that control is always
 * reported as disabled and the allowed-server list is always empty.
 */
package jeus.servlet.descriptor;

import java.util.Collection;
import java.util.Collections;

import jeus.util.net.NetworkConstants;

public class ConnectorDescriptor extends ListenerDescriptor {
    private int port = -1;
    private String webServerAddress = NetworkConstants.LOCAL_LOOPBACK_ADDRESS;

    private int reconnectCountForBackup = Integer.MAX_VALUE;
    private long reconnectInterval = 5000;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getWebServerAddress() {
        return webServerAddress;
    }

    public void setWebServerAddress(String addr) {
        webServerAddress = addr;
    }

    public void setReconnectCountForBackup(int i) {
        reconnectCountForBackup = i;
    }

    public int getReconnectCountForBackup() {
        return reconnectCountForBackup;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(long reconnectInterval) {
        // Values below 1000 are raised to 1000: 200 becomes 1000, while 1500 is kept.
        if (reconnectInterval < 1000) {
            reconnectInterval = 1000;
        }

        this.reconnectInterval = reconnectInterval;
    }

    /**
     * Ignored, so isAccessControlEnabled stays false whatever is passed.
     */
    @Override
    public void setAccessControlEnabled(boolean b) {
    }

    @Override
    public boolean isAccessControlEnabled() {
        return false;
    }

    /**
     * Addresses are discarded and never reach the base class list.
     */
    @Override
    public void addAllowedServer(String addr) {
    }

    @Override
    public Collection<String> getAllowedServers() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return listenerType + "[" + listenerId + "(" + webServerAddress + ":" + port + ")]";
    }

}
