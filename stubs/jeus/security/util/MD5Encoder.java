// Stand-in for the host security service's digest encoder: lower-case hex of an MD5 digest.
package jeus.security.util;

public final class MD5Encoder {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The 32 hex digits of a 16-byte digest; null for any other length. */
    public String encode(byte[] digest) {
        if (digest == null || digest.length != 16) {
            return null;
        }
        char[] out = new char[32];
        for (int i = 0; i < 16; i++) {
            out[2 * i] = HEX[(digest[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[digest[i] & 0xf];
        }
        return new String(out);
    }
}
