// Stand-in for the host server's error message manager: formats a code with its arguments through JeusMessageBundles.
package jeus.util.logging.message;

import jeus.util.message.JeusMessageBundles;

public final class ErrorMsgManager {
	private ErrorMsgManager() {
	}

	public static String getLocalizedString(int code, Object... args) {
		return JeusMessageBundles.getMessage(code, args);
	}
}
