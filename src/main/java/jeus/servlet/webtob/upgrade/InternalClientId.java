package jeus.servlet.webtob.upgrade;

/**
 * Names an upgraded client behind a front web server: the web server (host and port of the
 * connection to it) and the client id that web server gave. Equal ids name the same client.
 */
public class InternalClientId {
    private final WebtoB webtob;
    private final int clientId;

    public InternalClientId(String host, int port, int clientId) {
        this.webtob = new WebtoB(host, port);
        this.clientId = clientId;
    }

    public WebtoB getWebtoB() {
        return webtob;
    }

    public int getClientId() {
        return clientId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InternalClientId)) {
            return false;
        }
        InternalClientId other = (InternalClientId) o;
        return clientId == other.clientId && webtob.equals(other.webtob);
    }

    @Override
    public int hashCode() {
        return webtob.hashCode() * 31 + clientId;
    }

    @Override
    public String toString() {
        return webtob + "#" + clientId;
    }

    /**
     * A front web server, by host and port.
     */
    public static class WebtoB {
        private final String host;
        private final int port;

        public WebtoB(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WebtoB)) {
                return false;
            }
            WebtoB other = (WebtoB) o;
            return port == other.port && (host == null ? other.host == null : host.equals(other.host));
        }

        @Override
        public int hashCode() {
            return (host == null ? 0 : host.hashCode()) * 31 + port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }
}
