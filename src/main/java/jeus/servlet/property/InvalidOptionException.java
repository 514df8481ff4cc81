/*
 * Unchecked exception whose message is a message-bundle entry filled with a property key and
 * value, and which keeps the underlying cause.
 */
package jeus.servlet.property;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.message.JeusMessageBundles;

public class InvalidOptionException extends RuntimeException {

    public InvalidOptionException(String key, String value, Throwable e) {
        super(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1801, new Object[]{key, value}), e);
    }
}
