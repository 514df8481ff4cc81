// Stand-in for the host's idle-timeout action of a stream handler.
package jeus.io.handler;

/** Run by the selector when a handler saw no traffic for its idle timeout. */
public interface TimeoutAction {
    void runTimeout(StreamHandler streamHandler);
}
