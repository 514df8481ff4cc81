package jeus.servlet.engine.io;

/**
 * The codes of the AJP13 protocol. Every packet starts with a 2-byte prefix and a 2-byte payload
 * length; the first payload byte of a message is its type. Integers are big-endian.
 */
public interface Ajp13Constants {
    /** Prefix of packets from the web server: 0x12 0x34. */
    byte[] SERVER_TO_CONTAINER_PREFIX = {0x12, 0x34};
    /** Prefix of packets from the container: "AB". */
    byte[] CONTAINER_TO_SERVER_PREFIX = {0x41, 0x42};

    /** Largest packet, prefix and length included. */
    int MAX_PACKET_SIZE = 8 * 1024;
    /** Prefix and length bytes in front of each payload. */
    int PACKET_HEADER_SIZE = 4;

    // message types from the web server
    byte JK_AJP13_FORWARD_REQUEST = 2;
    byte JK_AJP13_SHUTDOWN = 7;
    byte JK_AJP13_PING_REQUEST = 8;
    byte JK_AJP13_CPING_REQUEST = 10;

    // message types from the container
    byte JK_AJP13_SEND_BODY_CHUNK = 3;
    byte JK_AJP13_SEND_HEADERS = 4;
    byte JK_AJP13_END_RESPONSE = 5;
    byte JK_AJP13_GET_BODY_CHUNK = 6;
    byte JK_AJP13_CPONG_REPLY = 9;

    // method codes of a forward request; a method not in this list comes as SC_A_STORED_METHOD
    byte SC_M_OPTIONS = 1;
    byte SC_M_GET = 2;
    byte SC_M_HEAD = 3;
    byte SC_M_POST = 4;
    byte SC_M_PUT = 5;
    byte SC_M_DELETE = 6;
    byte SC_M_TRACE = 7;
    byte SC_M_PROPFIND = 8;
    byte SC_M_PROPPATCH = 9;
    byte SC_M_MKCOL = 10;
    byte SC_M_COPY = 11;
    byte SC_M_MOVE = 12;
    byte SC_M_LOCK = 13;
    byte SC_M_UNLOCK = 14;
    byte SC_M_ACL = 15;
    byte SC_M_REPORT = 16;
    byte SC_M_VERSION_CONTROL = 17;
    byte SC_M_CHECKIN = 18;
    byte SC_M_CHECKOUT = 19;
    byte SC_M_UNCHECKOUT = 20;
    byte SC_M_SEARCH = 21;
    byte SC_M_MKWORKSPACE = 22;
    byte SC_M_UPDATE = 23;
    byte SC_M_LABEL = 24;
    byte SC_M_MERGE = 25;
    byte SC_M_BASELINE_CONTROL = 26;
    byte SC_M_MKACTIVITY = 27;
    byte SC_M_JK_STORED = (byte) 0xFF;

    /** Request header names by code: 0xA001 is the first entry, 0xA00E the last. */
    int SC_REQ_HEADER_BASE = 0xA000;
    int SC_REQ_ACCEPT = 0xA001;
    int SC_REQ_ACCEPT_CHARSET = 0xA002;
    int SC_REQ_ACCEPT_ENCODING = 0xA003;
    int SC_REQ_ACCEPT_LANGUAGE = 0xA004;
    int SC_REQ_AUTHORIZATION = 0xA005;
    int SC_REQ_CONNECTION = 0xA006;
    int SC_REQ_CONTENT_TYPE = 0xA007;
    int SC_REQ_CONTENT_LENGTH = 0xA008;
    int SC_REQ_COOKIE = 0xA009;
    int SC_REQ_COOKIE2 = 0xA00A;
    int SC_REQ_HOST = 0xA00B;
    int SC_REQ_PRAGMA = 0xA00C;
    int SC_REQ_REFERER = 0xA00D;
    int SC_REQ_USER_AGENT = 0xA00E;

    // attribute codes that follow the headers of a forward request, ended by SC_A_ARE_DONE
    byte SC_A_CONTEXT = 0x01;
    byte SC_A_SERVLET_PATH = 0x02;
    byte SC_A_REMOTE_USER = 0x03;
    byte SC_A_AUTH_TYPE = 0x04;
    byte SC_A_QUERY_STRING = 0x05;
    byte SC_A_JVM_ROUTE = 0x06;
    byte SC_A_SSL_CERT = 0x07;
    byte SC_A_SSL_CIPHER = 0x08;
    byte SC_A_SSL_SESSION = 0x09;
    byte SC_A_REQ_ATTRIBUTE = 0x0A;
    byte SC_A_SSL_KEY_SIZE = 0x0B;
    byte SC_A_SECRET = 0x0C;
    byte SC_A_STORED_METHOD = 0x0D;
    byte SC_A_ARE_DONE = (byte) 0xFF;

    // response header codes of a send-headers message
    int SC_RESP_CONTENT_TYPE = 0xA001;
    int SC_RESP_CONTENT_LANGUAGE = 0xA002;
    int SC_RESP_CONTENT_LENGTH = 0xA003;
    int SC_RESP_DATE = 0xA004;
    int SC_RESP_LAST_MODIFIED = 0xA005;
    int SC_RESP_LOCATION = 0xA006;
    int SC_RESP_SET_COOKIE = 0xA007;
    int SC_RESP_SET_COOKIE2 = 0xA008;
    int SC_RESP_SERVLET_ENGINE = 0xA009;
    int SC_RESP_STATUS = 0xA00A;
    int SC_RESP_WWW_AUTHENTICATE = 0xA00B;
}
