/*
 * Base bean of per-connection settings shared by the listener and connector descriptors: identity,
 * output buffer, timeouts, request size limits, keep-alive and security flags. Subclasses add
 * their own fields and may override isUpgradeSupported and toString.
 */
package jeus.servlet.descriptor;

public class ConnectionDescriptor {

    /**
     * Applies until setPostdataReadTimeout is called.
     */
    public static final int DEFAULT_POSTDATA_READ_TIMEOUT = 30000;

    /**
     * Protected so subclass toString methods can read the id and type directly.
     */
    protected String listenerId;

    protected String listenerType;

    private int outputBufferSize;

    private int readTimeout;

    private int postdataReadTimeout = DEFAULT_POSTDATA_READ_TIMEOUT;

    private long maxPostSize;

    private int maxParameterCount;

    private int maxHeaderCount;

    private int maxHeaderSize;

    private int maxQueryStringSize;

    /**
     * Boxed, so it can be null, which is distinct from false; getKeepAlive returns it unchanged,
     * so callers must check for null before unboxing.
     */
    private Boolean keepAlive;

    private boolean isSecure;

    private boolean isClientAuth;

    private boolean isAdminHttp;

    public void setListenerId(String id) {
        listenerId = id;
    }

    public String getListenerId() {
        return listenerId;
    }

    public void setListenerType(String type) {
        listenerType = type;
    }

    public String getListenerType() {
        return listenerType;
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
        // Positive values below 1000 are raised to 1000, while 0 and negatives are kept: 500
        // becomes 1000, 0 stays 0, and 2500 stays 2500.
        if (timeout > 0 && timeout < 1000) {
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

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Boolean getKeepAlive() {
        return keepAlive;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    public boolean isClientAuth() {
        return isClientAuth;
    }

    public void setClientAuth(boolean isClientAuth) {
        this.isClientAuth = isClientAuth;
    }

    public boolean isAdminHttp() {
        return isAdminHttp;
    }

    public void setAdminHttp(boolean isAdminHttp) {
        this.isAdminHttp = isAdminHttp;
    }

    /**
     * HttpListenerDescriptor overrides this to return true.
     */
    public boolean isUpgradeSupported() {
        return false;
    }

    @Override
    public String toString() {
        // For example, type "http" and id "L1" give "http[L1]"; unset fields print as "null".
        return listenerType + "[" + listenerId + "]";
    }
}
