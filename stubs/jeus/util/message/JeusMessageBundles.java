// Stand-in for the host server's message bundles: formats a message code with its arguments (the texts are not here).
package jeus.util.message;

public final class JeusMessageBundles {
	private JeusMessageBundles() {
	}

	/** Formats a message as its code followed by its arguments, e.g. "3180: a, b". */
	public static String getMessage(int code, Object... args) {
		if (args != null && args.length == 1 && args[0] instanceof Object[]) {
			args = (Object[]) args[0];
		}
		StringBuilder sb = new StringBuilder().append(code);
		if (args != null && args.length > 0) {
			sb.append(':');
			for (int i = 0; i < args.length; i++) {
				sb.append(i == 0 ? " " : ", ");
				sb.append(args[i] instanceof Object[] ? java.util.Arrays.deepToString((Object[]) args[i]) : String.valueOf(args[i]));
			}
		}
		return sb.toString();
	}
}
