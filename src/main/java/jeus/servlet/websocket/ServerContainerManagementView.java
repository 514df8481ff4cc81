package jeus.servlet.websocket;

/**
 * The management view of the WebSocket server container of a context. A WebSocket implementation
 * serving the context hands one to Context.setWebSocketServerContainerManagementView, where
 * management reads it.
 */
public interface ServerContainerManagementView {
}
