/*
 * Turns a numeric message id into an ELException and throws it, so every handle overload ends by
 * throwing rather than returning. The shorter overloads forward to a three-argument form with a
 * null cause. handle(int) passes a bare null, which Java binds to the more specific Object[]
 * overload.
 */
package jeus.servlet.jsp.el;

import javax.servlet.jsp.el.ELException;

import jeus.util.logging.message.ErrorMsgManager;

public class ExceptionHandler {
	public static void handle(int msgid) throws ELException {
		handle(msgid, null, null);
	}

	public static void handle(int msgid, Object[] args) throws ELException {
		handle(msgid, args, null);
	}

	public static void handle(int msgid, Object args) throws ELException {
		handle(msgid, args, null);
	}

	/**
	 * If no localized text comes back, the exception carries only the cause. With text but no
	 * cause, it carries only the text.
	 */
	public static void handle(int msgid, Object args, Throwable pRootCause) throws ELException {
		String pMessage;
		if (args == null)
			pMessage = ErrorMsgManager.getLocalizedString(msgid);
		else
			pMessage = ErrorMsgManager.getLocalizedString(msgid, args);
		
		if (pMessage == null)
			throw new ELException(pRootCause);

		if (pRootCause == null)
			throw new ELException(pMessage);
		throw new ELException(pMessage, pRootCause);
	}

	public static void handle(int msgid, Object[] args, Throwable pRootCause) throws ELException {
		String pMessage;
		if (args == null)
			pMessage = ErrorMsgManager.getLocalizedString(msgid);
		else
			pMessage = ErrorMsgManager.getLocalizedString(msgid, args);

		if (pMessage == null)
			throw new ELException(pRootCause);

		if (pRootCause == null)
			throw new ELException(pMessage);
		throw new ELException(pMessage, pRootCause);
	}
}
