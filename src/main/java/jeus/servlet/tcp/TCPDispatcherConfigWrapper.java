/*
 * Forwards the header-length, body-length, path, session-id and persistence queries, plus init, to
 * the wrapped config. It adds the useBodyLengthLong flag, which TcpRequestReader checks to choose
 * between the int and long body-length getters.
 */
package jeus.servlet.tcp;

/**
 * Delegates to a wrapped TCPDispatcherConfig and records whether the long body length is used.
 */
public class TCPDispatcherConfigWrapper extends TCPDispatcherConfig {
    private final TCPDispatcherConfig config;
    /**
     * Defaults to false. TcpRequestReader uses the int body length unless
     * setUseBodyLengthLong(true) is called before parsing.
     */
    private boolean useBodyLengthLong = false;

    public TCPDispatcherConfigWrapper(TCPDispatcherConfig config) {
        this.config = config;
    }

    @Override
    public void init() {
        config.init();
    }

    @Override
    public int getHeaderLength() {
        return config.getHeaderLength();
    }

    @Override
    public int getBodyLength(byte[] header) {
        return config.getBodyLength(header);
    }

    @Override
    public long getBodyLengthLong(byte[] header) {
        // Consulted by TcpRequestReader only when the flag is true, so bodies beyond int range can
        // be declared.
        return config.getBodyLengthLong(header);
    }

    @Override
    public String getContextPath(byte[] header) {
        return config.getContextPath(header);
    }

    @Override
    public String getServletPath(byte[] header) {
        return config.getServletPath(header);
    }

    @Override
    public String getPathInfo(byte[] header) {
        return config.getPathInfo(header);
    }

    @Override
    public String getSessionId(byte[] header) {
        return config.getSessionId(header);
    }

    @Override
    public boolean isPersistentConnection() {
        return config.isPersistentConnection();
    }

    public void setUseBodyLengthLong(boolean useBodyLengthLong) {
        this.useBodyLengthLong = useBodyLengthLong;
    }

    public boolean useBodyLengthLong() {
        return this.useBodyLengthLong;
    }
}
