// Stand-in for the host's stream-handler message receiver contract.
package jeus.io.handler;

/**
 * Gets the messages a stream handler's reader produced, and the failure that closed the handler.
 * With requireSequentialProcess the handler reads no further message until
 * notifyMessageProcessDone.
 */
public interface StreamContentReceiver {
    boolean requireSequentialProcess();

    void receiveContent(Object content, StreamHandler streamHandler, byte[] lastProcessed);

    void receiveException(Exception exception, StreamHandler streamHandler);
}
