/*
 * Holds the settings of one connection listener: its identity, address and port, access control,
 * thread pool and backup descriptor, timeouts, data about the web server, request limits and
 * compression. Most setters store values as given, but a few normalise input. setReadTimeout and
 * setReconnectInterval raise small values to 1000. setTmaxVersion ignores null, addAllowedServer
 * drops null and the "*.*.*.*" wildcard, and setCompressMimeTypeList lowercases entries. getScheme
 * works out its value from isSecure on first use and caches it.
 */
package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.util.StringUtil;
import jeus.util.net.NetworkConstants;

public class ConnectionDescriptor implements Serializable {
  public static final int DEFAULT_POSTDATA_READ_TIMEOUT = 30000; // 30sec
  public final static String PLAIN_SCHEME = "http";
  public final static String SSL_SCHEME = "https";
  private String listenerId;
  private String serverListenerRefName;
  private String listenerType;
  /**
   * Stays -1 until setPort is called; toString then prints it as ":-1".
   */
  private int port = -1;
  private boolean accessControlEnabled;
  private String webServerAddress = NetworkConstants.LOCAL_LOOPBACK_ADDRESS;
  /**
   * Final and returned directly by getAllowedServers, so callers add to or read the same list that
   * addAllowedServer fills.
   */
  private final List<String> allowedServers = new ArrayList<>();
  private ThreadPoolDescriptor tpoolDesc;
  private ConnectionDescriptor backupServerDesc;
  private int outputBufferSize;
  private boolean requestPrefetch = true;
  private String XAResourceClass;
  private boolean isSecure;
  private boolean isClientAuth;

  // timeout
  private int readTimeout;
  private int postdataReadTimeout = DEFAULT_POSTDATA_READ_TIMEOUT;

  // dispatch listener
  private String dispatcherConfigClass;
  /**
   * Starts at Integer.MAX_VALUE and stays there unless setReconnectCountForBackup is called.
   */
  private int reconnectCountForBackup = Integer.MAX_VALUE;
  private long reconnectInterval = 5000;

  // To Info for WebServer
  private String scheme;
  private String serverGroupName;
  private String serverType;
  private String serverName;
  private String tmaxBackupAddress;
  private int tmaxBackupPort;
  private String tmaxVersion = "3X";
  private int selectorCount = 1;

  // admin http handler
  private boolean isAdminHttp;
  // request limitation values
  private long maxPostSize;
  private int maxParameterCount;
  private int maxHeaderCount;
  private int maxHeaderSize;
  private int maxQueryStringSize;
  /**
   * A Boolean rather than a boolean, so null means no value was configured, as opposed to true or
   * false.
   */
  private Boolean keepAlive;

  //Compression
  private int maxNonChunkedCompressSize;
  /**
   * Null until setCompressMimeTypeList is called.
   */
  private List<String> compressMimeTypeList;

  public ConnectionDescriptor() {
  }

  @Override
  public String toString() {
    return listenerType + "[" + listenerId + "(" + webServerAddress + ":" + port + ")]";
  }

  public void setListenerId(String id) {
    listenerId = id;
  }

  public String getListenerId() {
    return listenerId;
  }

  public void setServerListenerRefName(String serverListenerRefName) {
    this.serverListenerRefName = serverListenerRefName;
  }

  public String getServerListenerRefName() {
    return serverListenerRefName;
  }

  public void setListenerType(String type) {
    listenerType = type;
  }

  public String getListenerType() {
    return listenerType;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setAccessControlEnabled(boolean b) {
    accessControlEnabled = b;
  }

  public void setWebServerAddress(String addr) {
    webServerAddress = addr;
  }

  /**
   * Null and the all-wildcard pattern are skipped, so an "allow everything" entry never appears in
   * the list. Duplicates are not checked and are kept.
   */
  public void addAllowedServer(String addr) {
    if (addr == null || "*.*.*.*".equals(addr)) {
      return;
    }
    allowedServers.add(addr);
  }

  public void setThreadPoolDescriptor(ThreadPoolDescriptor desc) {
    tpoolDesc = desc;
  }

  public void setBackupServerDescriptor(ConnectionDescriptor desc) {
    backupServerDesc = desc;
  }

  public void setRequestPrefetch(boolean value) {
    requestPrefetch = value;
  }

  public void setDispatcherConfigClass(String value) {
    dispatcherConfigClass = value;
  }

  public int getPort() {
    return port;
  }

  public boolean isAccessControlEnabled() {
    return accessControlEnabled;
  }

  public String getWebServerAddress() {
    return webServerAddress;
  }

  public List<String> getAllowedServers() {
    return allowedServers;
  }

  public ThreadPoolDescriptor getThreadPoolDescriptor() {
    return tpoolDesc;
  }

  public ConnectionDescriptor getBackupServerDescriptor() {
    return backupServerDesc;
  }

  public int getOutputBufferSize() {
    return outputBufferSize;
  }

  public void setOutputBufferSize(int size) {
    outputBufferSize = size;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int timeout) {
    // Positive values under 1000 are raised to 1000, so 500 becomes 1000 while 1500 stays 1500.
    // Zero and negative values pass through unchanged.
    if (timeout > 0 && timeout < 1000) { // 1sec
      timeout = 1000;
    }
    readTimeout = timeout;
  }

  public int getPostdataReadTimeout() {
    return postdataReadTimeout;
  }

  public void setPostdataReadTimeout(int timeout) {
    postdataReadTimeout = timeout;
  }

  public boolean getRequestPrefetch() {
    return requestPrefetch;
  }

  public String getDispatcherConfigClass() {
    return dispatcherConfigClass;
  }

  /**
   * The first call fixes the scheme from isSecure and stores it. A later setSecure call does not
   * change what this returns, so setSecure must come before any getScheme call.
   */
  public String getScheme() {
    if (scheme == null) {
      if (isSecure) {
        scheme = SSL_SCHEME;
      } else {
        scheme = PLAIN_SCHEME;
      }
    }
    return scheme;
  }

  public boolean isSecure() {
    return isSecure;
  }

  public void setSecure(boolean secure) {
    isSecure = secure;
  }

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

  /**
   * The comparison ignores case, and a null server type gives false. isHttpGW follows the same
   * rule.
   */
  public boolean isTms() {
    return serverType != null && serverType.equalsIgnoreCase("tms");
  }

  public boolean isHttpGW() {
    return serverType != null && serverType.equalsIgnoreCase("httpGW");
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
    // Null is ignored, so the value stays "3X" or whatever was last set.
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
    this.XAResourceClass = s;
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
    // Values below 1000, including zero and negatives, are raised to 1000. For example, 200
    // becomes 1000.
    if (reconnectInterval < 1000) {
      reconnectInterval = 1000;
    }
    this.reconnectInterval = reconnectInterval;
  }

  public void setAdminHttp(boolean b) {
    isAdminHttp = b;
  }

  public boolean isAdminHttp() {
    return isAdminHttp;
  }

  public long getMaxPostSize() {
    return maxPostSize;
  }

  public void setMaxPostSize(long maxPostSize) {
    this.maxPostSize = maxPostSize;
  }

  public int getMaxParameterCount() {
    return maxParameterCount;
  }

  public void setMaxParameterCount(int maxParameterCount) {
    this.maxParameterCount = maxParameterCount;
  }

  public int getMaxHeaderCount() {
    return maxHeaderCount;
  }

  public void setMaxHeaderCount(int maxHeaderCount) {
    this.maxHeaderCount = maxHeaderCount;
  }

  public int getMaxHeaderSize() {
    return maxHeaderSize;
  }

  public void setMaxHeaderSize(int maxHeaderSize) {
    this.maxHeaderSize = maxHeaderSize;
  }

  public int getMaxQueryStringSize() {
    return maxQueryStringSize;
  }

  public void setMaxQueryStringSize(int maxQueryStringSize) {
    this.maxQueryStringSize = maxQueryStringSize;
  }

  public boolean isUpgradeSupported() {
    // The match is exact and case-sensitive against the type that makeHttpConnectionDescriptor
    // assigns; any other type, or null, gives false.
    if ("HttpListener".equals(listenerType)) {
      return true;
    }
    return false;
  }

  public boolean isClientAuth() {
    return isClientAuth;
  }

  public void setClientAuth(boolean isClientAuth) {
    this.isClientAuth = isClientAuth;
  }

  public void setKeepAlive(Boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  public Boolean getKeepAlive() {
    return keepAlive;
  }

  public void setCompressMimeTypeList(List<String> compressMimeTypeList) {
    // Builds a new list rather than keeping the caller's, so later changes to the argument have no
    // effect here. A null argument fails with NullPointerException in the loop.
    List<String> toLowerCaseCompressMimeTypeList = new ArrayList<>();
    for (String compressMimeType : compressMimeTypeList) {
      toLowerCaseCompressMimeTypeList.add(StringUtil.toLowerCase(compressMimeType));
    }
    this.compressMimeTypeList = toLowerCaseCompressMimeTypeList;
  }

  public List<String> getCompressMimeTypeList() {
    return compressMimeTypeList;
  }

  public int getMaxNonChunkedCompressSize() {
    return maxNonChunkedCompressSize;
  }

  public void setMaxNonChunkedCompressSize(int maxNonChunkedCompressSize) {
    this.maxNonChunkedCompressSize = maxNonChunkedCompressSize;
  }
}
