/*
 * Extends an HTTP request with the connection and security details an AJP13 web server forwards
 * alongside it, plus free-form named attributes. Instances come only from the nested Builder,
 * whose setters collect the values and whose build copies them onto a new request wrapped around
 * an already parsed HttpRequest.
 */
package jeus.servlet.ajp13;

import java.util.HashMap;
import java.util.Map;

import jeus.servlet.http.HttpRequest;

public class Ajp13Request extends HttpRequest {
    private String remoteAddr;
    private String remoteHost;
    private String serverName;
    /**
     * The -1 default is overwritten in build by the builder's value, which is 0 when serverPort
     * was never called.
     */
    private int serverPort = -1;
    private boolean isSSL;
    private String remoteUser;
    private String authType;
    private byte[] sslCert;
    private String sslCipher;
    private String sslSession;
    /**
     * As with serverPort, build replaces -1 with the builder's value, 0 if never set.
     */
    private int sslKeySize = -1;
    /**
     * build assigns the builder's own map here, not a copy, so attributes added to that builder
     * afterwards also appear on this request.
     */
    private Map<String, String> attributes = new HashMap<>();

    /**
     * Private so that Builder.build is the only way to create one.
     */
    private Ajp13Request(HttpRequest request) {
        super(request);
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * Returns the stored array itself, as it was set on the builder.
     */
    public byte[] getSSLCert() {
        return sslCert;
    }

    public String getSSLCipher() {
        return sslCipher;
    }

    public String getSSLSession() {
        return sslSession;
    }

    public int getSSLKeySize() {
        return sslKeySize;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Returns the live map, raw-typed, so a caller's changes affect later getAttribute lookups.
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * Collects forwarded values with chainable setters; fields left unset stay null, false or 0
     * when build copies them.
     */
    public static class Builder {
        private String remoteAddr;
        private String remoteHost;
        private String serverName;
        private int serverPort;
        private boolean isSSL;
        private String remoteUser;
        private String authType;
        private byte[] sslCert;
        private String sslCipher;
        private String sslSession;
        private int sslKeySize;
        private Map<String, String> attributes = new HashMap<>();

        public Builder remoteAddr(String remoteAddr) {
            this.remoteAddr = remoteAddr;
            return this;
        }

        public Builder remoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
            return this;
        }

        public Builder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder serverPort(int serverPort) {
            this.serverPort = serverPort;
            return this;
        }

        public Builder ssl(boolean isSSL) {
            this.isSSL = isSSL;
            return this;
        }

        public Builder remoteUser(String remoteUser) {
            this.remoteUser = remoteUser;
            return this;
        }

        public Builder authType(String authType) {
            this.authType = authType;
            return this;
        }

        public Builder sslCert(byte[] sslCert) {
            this.sslCert = sslCert;
            return this;
        }

        public Builder sslCipher(String sslCipher) {
            this.sslCipher = sslCipher;
            return this;
        }

        public Builder sslSession(String sslSession) {
            this.sslSession = sslSession;
            return this;
        }

        public Builder sslKeySize(int sslKeySize) {
            this.sslKeySize = sslKeySize;
            return this;
        }

        /**
         * A repeated name replaces the earlier value, since the map is a HashMap.
         */
        public Builder attribute(String name, String value) {
            this.attributes.put(name, value);
            return this;
        }

        /**
         * Wraps the given request and copies every collected field onto it; calling build twice
         * gives two requests sharing one attribute map.
         */
        public Ajp13Request build(HttpRequest request) {
            Ajp13Request ajpRequest = new Ajp13Request(request);
            ajpRequest.remoteAddr = this.remoteAddr;
            ajpRequest.remoteHost = this.remoteHost;
            ajpRequest.serverName = this.serverName;
            ajpRequest.serverPort = this.serverPort;
            ajpRequest.isSSL = this.isSSL;
            ajpRequest.remoteUser = this.remoteUser;
            ajpRequest.authType = this.authType;
            ajpRequest.sslCert = this.sslCert;
            ajpRequest.sslCipher = this.sslCipher;
            ajpRequest.sslSession = this.sslSession;
            ajpRequest.sslKeySize = this.sslKeySize;
            ajpRequest.attributes = this.attributes;

            return ajpRequest;
        }
    }
}
