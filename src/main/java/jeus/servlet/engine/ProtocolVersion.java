package jeus.servlet.engine;

/**
 * HTTP protocol versions of a request line. The value orders the versions, so a lower value means
 * an older protocol; EMPTY (no protocol) and UNKNOWN sort below every real version.
 */
public enum ProtocolVersion {
    UNKNOWN(null, -1),
    EMPTY("", 0),
    HTTP09("HTTP/0.9", 9),
    HTTP10("HTTP/1.0", 10),
    HTTP11("HTTP/1.1", 11),
    HTTP20("HTTP/2.0", 20);

    private final String string;
    private final int value;

    ProtocolVersion(String string, int value) {
        this.string = string;
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public int getValue() {
        return value;
    }
}
