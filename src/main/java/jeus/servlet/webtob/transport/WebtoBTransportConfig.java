/*
 * Holds the settings for one connection to a WebtoB server. Text, int, long and boolean values are
 * stored as properties under PROPERTY_PREFIX through the inherited TransportConfig accessors,
 * while objects with no text form (SSL context, selector, allocator, connection listener) are kept
 * in plain fields. The port, timeout, interval and SSL getters fall back to the DEFAULT_ constants
 * or false when their key is absent. WriteManager builds one of these per WebtoB target from a
 * socket's host and port and hands it to WebtoBTransportFactory.connect.
 */
package jeus.servlet.webtob.transport;

import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import jeus.io.Selector;
import jeus.servlet.webtob.WebtoBAllocator;
import jeus.transport.TransportConfig;
import jeus.util.HostInfo;

public class WebtoBTransportConfig extends TransportConfig {
	/**
	 * prefix property name
	 */
	public static final String PROPERTY_PREFIX = "jeus.servlet.webtob.transport.";

	public static final String NAME = PROPERTY_PREFIX + "name";
	public static final String HOST = PROPERTY_PREFIX + "host";
	public static final String PORT = PROPERTY_PREFIX + "port";
	public static final int DEFAULT_PORT = 9900;

	public static final long DEFAULT_CONNECT_TIMEOUT = 5000L;
	public static final String CONNECT_TIMEOUT = PROPERTY_PREFIX + "connect-timeout";

	public static final long DEFAULT_CONNECT_INTERVAL = 30000L;
	public static final String CONNECT_INTERVAL = PROPERTY_PREFIX + "connect-interval";

	public static final String ENABLE_SSL = PROPERTY_PREFIX + "enable-ssl";
	public static final String SERVER_NAME = PROPERTY_PREFIX + "server-name";
	public static final String SERVER_GROUP_NAME = PROPERTY_PREFIX + "server-group-name";
	public static final String ROUTING_ID = PROPERTY_PREFIX + "routing-id";
	public static final String ROUTING_NAME = PROPERTY_PREFIX + "routing-name";
	public static final String PUSH_TYPE = PROPERTY_PREFIX + "push-type";

	private SSLContext sslContext;
	private Selector selector;
	private ConnectionListener connectionListener;
	/**
	 * The counter belongs to each instance and starts at 0, so an unnamed config becomes
	 * "WebtoBTransport0" on its first getName call.
	 */
	private AtomicInteger idGenerator = new AtomicInteger(0);
	private WebtoBAllocator webtobAllocator;

	public WebtoBTransportConfig() {
	}

	/**
	 * The name embeds the raw address. DEFAULT_PORT is passed as the fallback port when the
	 * address is parsed into host and port.
	 */
	public WebtoBTransportConfig(String address) {
		setName("WebtoBTransport(" + address + ")");
		HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(address, DEFAULT_PORT);

		setHost(hostInfo.getHostname());
		setPort(hostInfo.getPort());
	}

	public void setName(String name) {
		setProperty(NAME, name);
	}

	public String getName() {
		// A generated name is stored as a property, so later calls return the same value instead
		// of drawing a new number.
		if (!containsKey(NAME)) {
			setProperty(NAME, "WebtoBTransport" + idGenerator.getAndIncrement());
		}

		return getProperty(NAME);
	}

	// Address
	public void setHost(String host) {
		setProperty(HOST, host);
	}

	public String getHost() {
		return getProperty(HOST);
	}

	public void setPort(int port) {
		setIntProperty(PORT, port);
	}

	public int getPort() {
		// An unset port reads as 9900.
		return getIntProperty(PORT, DEFAULT_PORT);
	}

	// connect timeout
	public void setConnectTimeout(int millis) {
		setIntProperty(CONNECT_TIMEOUT, millis);
	}

	public long getConnectTimeout() {
		// An unset timeout reads as 5000 ms. The setter stores an int, while the getter reads the
		// value back as a long.
		return getLongProperty(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
	}

	// connect interval
	public void setConnectInterval(long millis) {
		setLongProperty(CONNECT_INTERVAL, millis);
	}

	public long getConnectInterval() {
		// An unset interval reads as 30000 ms.
		return getLongProperty(CONNECT_INTERVAL, DEFAULT_CONNECT_INTERVAL);
	}

	// Server
	public void setServerName(String serverName) {
		setProperty(SERVER_NAME, serverName);
	}

	public String getServerName() {
		return getProperty(SERVER_NAME);
	}

	// Server Group
	public void setServerGroupName(String serverGroupName) {
		setProperty(SERVER_GROUP_NAME, serverGroupName);
	}

	public String getServerGroupName() {
		return getProperty(SERVER_GROUP_NAME);
	}

	public void setRoutingId(String routingId) {
		setProperty(ROUTING_ID, routingId);
	}

	public String getRoutingId() {
		return getProperty(ROUTING_ID);
	}

	public void setRoutingName(String routingName) {
		setProperty(ROUTING_NAME, routingName);
	}

	public String getRoutingName() {
		return getProperty(ROUTING_NAME);
	}

	public void setPushType(int pushType) {
		setIntProperty(PUSH_TYPE, pushType);
	}

	public int getPushType() {
		return getIntProperty(PUSH_TYPE);
	}

	public void setEnableSSL(boolean enable) {
		setBooleanProperty(ENABLE_SSL, enable);
	}

	public boolean isEnableSSL() {
		return getBooleanProperty(ENABLE_SSL, false);
	}

	public void setSSLContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		// The enable-ssl property follows whether a context was given, so passing null turns SSL
		// off. A later setEnableSSL call can override this.
		setEnableSSL(sslContext != null);
	}

	public SSLContext getSSLContext() {
		return sslContext;
	}

	public void setSelector(Selector selector) {
		this.selector = selector;
	}

	public Selector getSelector() {
		return this.selector;
	}

	public void setWebtoBAllocator(WebtoBAllocator webtoBAllocator) {
		this.webtobAllocator = webtoBAllocator;
	}

	public WebtoBAllocator getWebtoBAllocator() {
		return webtobAllocator;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	@Override
	protected boolean accept(String key) {
		// Returns true only for non-null keys that, after surrounding whitespace is trimmed, begin
		// with PROPERTY_PREFIX.
		return key != null && key.trim().startsWith(PROPERTY_PREFIX);
	}
}
