package jeus.servlet.connection.unified.http2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds the header list of a HEADERS or PUSH_PROMISE block for the hpack Encoder: name and value
 * octets, alternating. As RFC 7540 (8.1.2) asks, names are lower case, pseudo-header fields come
 * before all others, and connection-specific fields are left out.
 */
public class HeaderListBuilder {
    private static final Set<String> CONNECTION_SPECIFIC_FIELDS = new HashSet<String>(Arrays.asList(
            "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"));

    private final List<byte[]> headers = new ArrayList<byte[]>();
    private int pseudoHeaderCount;
    private String encoding;
    private StringBuilder debugString;

    /**
     * The charset of the values given as strings; null means the platform default.
     */
    public HeaderListBuilder encoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Records the fields added from now on, for the log.
     */
    public HeaderListBuilder debug() {
        debugString = new StringBuilder();
        return this;
    }

    public HeaderListBuilder header(String name, String value) {
        String lowerCaseName = name.toLowerCase(Locale.ENGLISH);
        if (CONNECTION_SPECIFIC_FIELDS.contains(lowerCaseName)) {
            return this;
        }
        return header(lowerCaseName.getBytes(StandardCharsets.ISO_8859_1), value);
    }

    public HeaderListBuilder header(byte[] name, String value) {
        if (value == null) {
            return this;
        }
        byte[] bytes;
        try {
            bytes = encoding == null ? value.getBytes() : value.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        return header(name, bytes);
    }

    public HeaderListBuilder header(byte[] name, byte[] value) {
        if (name.length > 0 && name[0] == ':') {
            headers.add(pseudoHeaderCount * 2, name);
            headers.add(pseudoHeaderCount * 2 + 1, value);
            pseudoHeaderCount++;
        } else {
            headers.add(name);
            headers.add(value);
        }
        if (debugString != null) {
            debugString.append(new String(name, StandardCharsets.ISO_8859_1)).append(": ")
                    .append(new String(value, StandardCharsets.ISO_8859_1)).append('\n');
        }
        return this;
    }

    /**
     * The recorded fields, or null when debug() was not called.
     */
    public StringBuilder getDebugString() {
        return debugString;
    }

    public List<byte[]> build() {
        return headers;
    }
}
