/*
 * Opens connections to WebtoB servers picked per connection by a WebtoBAllocator, rather than
 * always to one configured address. start loads the server list for this server's group from the
 * WebServerAware holder before delegating to the base start. addWebtoBAddress and
 * removeWebtoBAddress change that list later. getSocket asks the allocator for an address,
 * connects with the given timeout, and returns null when no address is available or the connection
 * fails.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.servlet.connection.WebServerAware;
import jeus.servlet.connection.WebServerAwareHolder;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBAllocator;
import jeus.util.HostInfo;

public class WebtoBCloudConnectionManager extends WebtoBConnectionManager {
    /**
     * Read from a system property, with a default of 3000.
     */
    private static final long SCALE_NOTIFY_WAIT_TIMEOUT = Long.getLong("jeus.servlet.connection.webtob.scaleNotifyWaitTimeout", 3000);
    
    private WebtoBAllocator webtobAllocator;
    
    public WebtoBCloudConnectionManager(WebtoBConnector connector, WebtoBConnectionDescriptor primaryDesc, 
    		WebtoBConnectionDescriptor secondaryDesc, int hthId, WebtoBSecureClientSocketFactory ssf) {
        super(connector, primaryDesc, secondaryDesc, hthId, ssf);
        // The allocator is built from the primary descriptor's minimum thread count and the hth
        // id.
        webtobAllocator = new WebtoBAllocator(primaryDesc.getThreadPoolDescriptor().getMinThreadNum(), hthId);
    }

    @Override
    public Socket getSocket(int hthId, HostInfo hostInfo, boolean hasShutdownReason, int timeout) {
        Socket socket = null;
        // The allocator receives the previous host and the shutdown flag to choose the next
        // address; null means no address can be handed out, and the caller gets null.
        HostInfo newHostInfo = webtobAllocator.allocate(hasShutdownReason, hostInfo);
        if (newHostInfo == null) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3384_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3384_LEVEL, JeusMessage_WebContainer2._3384);
            }
            return null;
        }
        
        try {
            // A TLS socket comes from the factory when one is configured; otherwise a plain socket
            // is used.
            if (secureClientSocketFactory != null) {
                socket = secureClientSocketFactory.getSocket();
            } else {
                socket = new Socket();
            }
            // The timeout is the connect timeout in milliseconds, and by the Socket contract 0
            // waits without limit.
            socket.connect(new InetSocketAddress(newHostInfo.getHostname(), newHostInfo.getPort()), timeout);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3347_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3347_LEVEL, JeusMessage_WebContainer2._3347, newHostInfo, e.toString());
            }
            return null;
        }
        return socket;
    }

    @Override
    public void addWebtoBAddress(String host, int port) {
        webtobAllocator.addWebtoB(host, port);
    }

    @Override
    public void removeWebtoBAddress(String host, int port) {
        webtobAllocator.removeWebtoB(host, port);
    }

    @Override
    public void start(int connNum) {
        String cwdpGroupId = getCWDPGroupId();

		WebServerAware webServerAware = WebServerAwareHolder.getInstance().getWebServerAware();
		// The list is filled before super.start, so any getSocket call made during start can
		// allocate from it.
		List<AbstractMap.SimpleEntry<String, Integer>> webtobHosts = webServerAware.getWebServers(cwdpGroupId);
		webtobAllocator.setAddressPort(webtobHosts);
        super.start(connNum);
    }

    private String getCWDPGroupId() {
		// The group id comes from the server descriptor of the global configuration root.
		JEUSConfigurationRoot configRoot = JEUSConfigurationRoot.getInstance();
		JEUSServerDescriptor server = configRoot.getServerDescriptor();
		return server.getCwdpGroupId();
    }
}
