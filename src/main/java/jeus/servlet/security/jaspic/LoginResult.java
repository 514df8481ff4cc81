package jeus.servlet.security.jaspic;

import javax.security.auth.message.MessageInfo;

/**
 * Outcome of a JASPIC login: whether the request may go on to the servlet and, when an auth
 * module validated it, the message info holding the (possibly wrapped) request and response.
 */
public final class LoginResult {
    private final boolean success;
    private final MessageInfo messageInfo;

    public LoginResult(boolean success) {
        this(success, null);
    }

    public LoginResult(boolean success, MessageInfo messageInfo) {
        this.success = success;
        this.messageInfo = messageInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
}
