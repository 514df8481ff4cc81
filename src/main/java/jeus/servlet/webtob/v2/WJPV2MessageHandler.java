/*
 * Dispatches incoming version 2 messages on a servlet socket. A ping is answered with a pong.
 * Websocket data and close messages go to the socket's upgrade handler, followed by a done reply
 * that carries the client id. Other types are ignored, and handle always returns null.
 */
package jeus.servlet.webtob.v2;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.webtob.WJPMessage;
import jeus.servlet.webtob.WebtoBSocket;

public class WJPV2MessageHandler {
    public Object handle(ServletSocket socket, WJPMessage message) throws IOException {
        // The cast requires a version 2 message; the websocket branches further require the socket
        // to be a WebtoBSocket.
        WJPV2Message msg = (WJPV2Message) message;

        switch (msg.getType()) {
            case WJPV2Constants.MESSAGE_TYPE_PING: {
                ByteBuffer pong = WJPV2Response.PONG;
                // Writes the remaining pong bytes starting at the backing array offset; this path
                // does not flush.
                socket.getOutputStream().write(pong.array(), pong.arrayOffset(), pong.remaining());
                break;
            }
            case WJPV2Constants.MESSAGE_TYPE_WEBSOCKET_REQUEST: {
                handleWebsocketMessage((WebtoBSocket) socket, (WJPV2Message.WebSocketMessage) msg);
                break;
            }
            case WJPV2Constants.MESSAGE_TYPE_WEBSOCKET_CLOSE: {
                handleWebsocketMessage((WebtoBSocket) socket, (WJPV2Message.WebSocketMessage) msg);
                break;
            }
        }

        return null;
    }

    private void handleWebsocketMessage(WebtoBSocket socket, WJPV2Message.WebSocketMessage msg) throws IOException {
        // The client id is read first, so a missing id attribute fails before the handler
        // processes any data.
        int clientId = msg.getClientId();
        UpgradeHandler handler = socket.getUpgradeHandler();
        handler.process(msg.getMessage());

        ByteBuffer websocketDone = WJPV2Response.writeWebSocketRequestDone(clientId);
        socket.getOutputStream().write(websocketDone.array(), websocketDone.arrayOffset(), websocketDone.remaining());
        // Flushed so the done reply goes out at once.
        socket.getOutputStream().flush();
    }
}
