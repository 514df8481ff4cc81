/*
 * Declares an empty protected reset hook that subclasses can override.
 */
package jeus.servlet.http;

public class BodyReader {
    protected void reset() {}
}
