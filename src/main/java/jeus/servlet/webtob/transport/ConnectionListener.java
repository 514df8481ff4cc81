/*
 * Callbacks a WebtoBTransport uses to report registration, closure with its cause, and each
 * received message.
 */
package jeus.servlet.webtob.transport;

/**
 * @see WebtoBTransport
 */
public interface ConnectionListener {
    void connectionRegistered(WebtoBTransport transport);
    void connectionClosed(Exception reason, WebtoBTransport transport);
    void contentReceived(Object content, WebtoBTransport transport);
}
