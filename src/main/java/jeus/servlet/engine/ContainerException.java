package jeus.servlet.engine;

import jeus.util.message.JeusMessageBundles;

/**
 * Failure of the web container or one of its parts (listeners, connectors, thread pools, virtual
 * hosts) while being created, started or reconfigured. A message code is formatted with its
 * argument through JeusMessageBundles.
 */
public class ContainerException extends Exception {
    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(Throwable cause) {
        super(cause);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerException(int messageCode, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode), cause);
    }

    public ContainerException(int messageCode, Object argument) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{argument}));
    }

    public ContainerException(int messageCode, Object argument, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageCode, new Object[]{argument}), cause);
    }
}
