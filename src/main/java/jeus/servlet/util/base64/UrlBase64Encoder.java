package jeus.servlet.util.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * The URL and file name safe Base64 alphabet (RFC 4648), with or without padding, as in the
 * HTTP2-Settings header.
 */
public class UrlBase64Encoder {

    /**
     * Decodes data into out and returns the number of bytes written; an IOException when data is
     * not URL-safe Base64.
     */
    public int decode(String data, OutputStream out) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getUrlDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        out.write(bytes);
        return bytes.length;
    }
}
