// Stand-in for the host server's security message codes: codes only.
package jeus.util.message;

public final class JeusMessage_Security {
	public static final int _13 = 13;
}
