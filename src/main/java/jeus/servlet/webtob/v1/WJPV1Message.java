/*
 * Models decoded version-1 frames as subclasses of WJPV1Message, each tagged with protocol version
 * 1 and its message type. WJPV1MessageReader creates them from header fields. Ping, ClientClosed,
 * Unregister and UnregisterError carry nothing beyond their type. Down keeps a shutdown reason,
 * and Registration keeps the header's return code, client id and service fields. Request is the
 * only mutable one: it holds the payload and body sizes, and the reader later adds the parsed HTTP
 * request and environment entries.
 */
package jeus.servlet.webtob.v1;

import java.util.HashMap;

import jeus.servlet.http.HttpRequest;
import jeus.servlet.webtob.WJPMessage;

public class WJPV1Message extends WJPMessage {
    public WJPV1Message(int type) {
        super((byte) 1, type);
    }

    public static class Ping extends WJPV1Message {
        public Ping() {
            super(WJPV1Constants.TM_PING_REQUEST);
        }
    }

    public static class Down extends WJPV1Message {
        /**
         * The reader takes this from the low byte of the header's svciFlag field.
         */
        private final byte shutdownReason;

        public Down(byte shutdownReason) {
            super(WJPV1Constants.TM_DOWN_REQUEST);
            this.shutdownReason = shutdownReason;
        }

        public byte getShutdownReason() {
            return shutdownReason;
        }
    }

    public static class Registration extends WJPV1Message {
        private final int rcode;
        private final int clientId;
        private final int svciFlag;
        private final int svciCd;

        public Registration(int rcode, int clientId, int svciFlag, int svciCd) {
            super(WJPV1Constants.TM_HTTP_REG_REPLY);
            this.rcode = rcode;
            this.clientId = clientId;
            this.svciFlag = svciFlag;
            this.svciCd = svciCd;
        }

        public int getRcode() {
            return rcode;
        }

        public int getClientId() {
            return clientId;
        }

        public int getSvciFlag() {
            return svciFlag;
        }

        public int getSvciCd() {
            return svciCd;
        }
    }

    public static class ClientClosed extends WJPV1Message {
        public ClientClosed() {
            super(WJPV1Constants.TM_CLIENT_CLOSED);
        }
    }

    public static class Unregister extends WJPV1Message {
        public Unregister() {
            super(WJPV1Constants.TM_TPROC_UNREG_REPLY);
        }
    }

    public static class UnregisterError extends WJPV1Message {
        public UnregisterError() {
            super(WJPV1Constants.TM_TPROC_UNREG_EREPLY);
        }
    }

    public static class Request extends WJPV1Message {
        /**
         * messageSize is the whole payload length and contentLength is the body part. Their
         * difference is the number of bytes of encoded HTTP fields that the reader parses.
         */
        private final long messageSize;
        private final long contentLength;
        private HttpRequest httpRequest;
        private final HashMap<String, String> envs;

        public Request(long messageSize, long contentLength) {
            super(WJPV1Constants.TM_HTTP_REQUEST);
            this.messageSize = messageSize;
            this.contentLength = contentLength;
            this.envs = new HashMap<>();
        }

        public long getMessageSize() {
            return messageSize;
        }

        public long getContentLength() {
            return contentLength;
        }

        /**
         * Package-private, so only the reader sets it, once the payload fields are parsed. Until
         * then getHttpRequest returns null.
         */
        void setHttpRequest(HttpRequest httpRequest) {
            this.httpRequest = httpRequest;
        }

        public HttpRequest getHttpRequest() {
            return httpRequest;
        }

        /**
         * A repeated name replaces the earlier value, as HashMap.put does.
         */
        void addEnv(String name, String value) {
            this.envs.put(name, value);
        }

        String getEnv(String name) {
            return this.envs.get(name);
        }
    }
}
