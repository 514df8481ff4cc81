/*
 * Declares an empty public class with no fields or methods.
 */
package jeus.servlet.connection.tcp;

public class TCPUnifiedConnectorContentReader {
}
