/*
 * Classifies chars by plain range tests on their codes, so letters and digits outside US-ASCII
 * never match.
 */
package jeus.servlet.util;

/**
 * US-ASCII character classes.
 */
public final class Ascii {

    private Ascii() {
    }

    public static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isAlphaDigit(char c) {
        return isAlpha(c) || isDigit(c);
    }

    /**
     * The control characters 0x00-0x1F and DEL.
     */
    public static boolean isControl(char c) {
        // Tab (0x09) is below 0x20 and counts as a control; 0x80-0x9F do not.
        return c < 0x20 || c == 0x7f;
    }
}
